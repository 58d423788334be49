/*
 * Stand-in for Google Play services' geofencing service, which is not on this host. It keeps the
 * geofences registered per PendingIntent. Given the device position (setDevicePosition), it sends
 * each PendingIntent the geofences whose circle the position entered or left, in the intent extras
 * that GeofencingEvent.fromIntent reads; on adding, it sends the initial triggers the request asks
 * for. Registrations belong to the running application and are dropped when it changes.
 */
package gmshost;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public class StandInGeofencingClient implements GeofencingClient {
	private static final class Fence {
		final Geofence geofence;
		boolean inside;

		Fence(Geofence geofence, boolean inside) {
			this.geofence = geofence;
			this.inside = inside;
		}
	}

	private static Application sApplication;
	private static final Map<PendingIntent, List<Fence>> sFences = new LinkedHashMap<>();
	private static Location sPosition;

	/** The device is now at the given position: the geofences it entered or left fire. */
	public static void setDevicePosition(double latitude, double longitude) {
		Location position = new Location("fused");
		position.setLatitude(latitude);
		position.setLongitude(longitude);
		position.setTime(System.currentTimeMillis());
		for (Map.Entry<PendingIntent, List<Fence>> entry : fences().entrySet()) {
			List<Geofence> entered = new ArrayList<>();
			List<Geofence> exited = new ArrayList<>();
			for (Fence fence : entry.getValue()) {
				boolean inside = contains(fence.geofence, position);
				if (inside != fence.inside) {
					(inside ? entered : exited).add(fence.geofence);
					fence.inside = inside;
				}
			}
			send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, entered, position);
			send(entry.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, exited, position);
		}
		sPosition = position;
	}

	@Override
	public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
		List<Fence> fences = fences().computeIfAbsent(pendingIntent, k -> new ArrayList<>());
		List<Geofence> inside = new ArrayList<>();
		List<Geofence> outside = new ArrayList<>();
		for (Geofence geofence : request.getGeofences()) {
			// A geofence with the request id of a registered one replaces it.
			for (List<Fence> registered : fences().values()) {
				registered.removeIf(fence -> fence.geofence.getRequestId().equals(geofence.getRequestId()));
			}
			boolean in = sPosition != null && contains(geofence, sPosition);
			fences.add(new Fence(geofence, in));
			if (sPosition != null) {
				(in ? inside : outside).add(geofence);
			}
		}
		if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
			send(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, inside, sPosition);
		}
		if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
			send(pendingIntent, Geofence.GEOFENCE_TRANSITION_EXIT, outside, sPosition);
		}
		return Tasks.forResult(null);
	}

	@Override
	public Task<Void> removeGeofences(PendingIntent pendingIntent) {
		fences().remove(pendingIntent);
		return Tasks.forResult(null);
	}

	@Override
	public Task<Void> removeGeofences(List<String> requestIds) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
		throw new UnsupportedOperationException();
	}

	private static Map<PendingIntent, List<Fence>> fences() {
		if (sApplication != RuntimeEnvironment.getApplication()) {
			sApplication = RuntimeEnvironment.getApplication();
			sFences.clear();
			sPosition = null;
		}
		return sFences;
	}

	private static boolean contains(Geofence geofence, Location position) {
		float[] distance = new float[1];
		Location.distanceBetween(geofence.getLatitude(), geofence.getLongitude(), position.getLatitude(), position.getLongitude(), distance);
		return distance[0] <= geofence.getRadius();
	}

	/** Sends the transition of the geofences that watch it, as Play services fills the intent. */
	private static void send(PendingIntent pendingIntent, int transition, List<Geofence> geofences, Location position) {
		ArrayList<byte[]> list = new ArrayList<>();
		for (Geofence geofence : geofences) {
			if ((geofence.getTransitionTypes() & transition) != 0) {
				Parcel parcel = Parcel.obtain();
				((Parcelable) geofence).writeToParcel(parcel, 0);
				list.add(parcel.marshall());
				parcel.recycle();
			}
		}
		if (list.isEmpty()) {
			return;
		}
		Intent event = new Intent();
		event.putExtra("com.google.android.location.intent.extra.transition", transition);
		event.putExtra("com.google.android.location.intent.extra.geofence_list", list);
		event.putExtra("com.google.android.location.intent.extra.triggering_location", position);
		try {
			pendingIntent.send(sApplication, 0, event);
		} catch (PendingIntent.CanceledException e) {
			// a cancelled PendingIntent is not called
		}
	}
}
