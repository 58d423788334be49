/*
 * Stand-in for Google Play services' fused location provider, which is not on this host. A request
 * for location updates is answered on the caller's looper with one batch: the last known locations
 * of the platform LocationManager's enabled providers, oldest first.
 */
package gmshost;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Only the callback-and-looper form of requestLocationUpdates answers, and only once per call,
 * ignoring every setting of the LocationRequest, such as interval and priority. Every other method
 * throws UnsupportedOperationException where the Play services client would work. Because
 * removeLocationUpdates also throws, a request made here cannot be removed.
 */
public class StandInFusedLocationProviderClient implements FusedLocationProviderClient {
	private final Context mContext;

	StandInFusedLocationProviderClient(Context context) {
		mContext = context;
	}

	@Override
	public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		List<Location> locations = new ArrayList<>();
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				locations.add(location);
			}
		}
		locations.sort(Comparator.comparingLong(Location::getTime));
		new Handler(looper).post(() -> callback.onLocationResult(LocationResult.create(locations)));
		return Tasks.forResult(null);
	}

	@Override
	public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Void> removeLocationUpdates(LocationListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Void> flushLocations() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken cancellationToken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Location> getLastLocation() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Location> getLastLocation(LastLocationRequest request) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<LocationAvailability> getLocationAvailability() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Void> setMockLocation(Location location) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Task<Void> setMockMode(boolean mockMode) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
		throw new UnsupportedOperationException();
	}
}
