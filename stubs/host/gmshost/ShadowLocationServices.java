/*
 * Stand-in for Google Play services' location service, which is not on this host: a Robolectric
 * shadow of LocationServices that hands out the plain clients of StandInGeofencingClient and
 * StandInFusedLocationProviderClient.
 */
package gmshost;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {
	@Implementation
	protected static GeofencingClient getGeofencingClient(Context context) {
		return new StandInGeofencingClient();
	}

	@Implementation
	protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new StandInFusedLocationProviderClient(activity);
	}
}
