/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps 17.0.0), a
 * final class around a renderer delegate: a marker that the GoogleMap stand-in placed from its
 * options, until it is removed from that map.
 */
package mapshost;

import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Marker.class)
public class ShadowMarker {
	@RealObject
	private Marker mMarker;
	ShadowGoogleMap mMap;
	MarkerOptions mOptions;

	/** zzt is the renderer's marker delegate, which is not there. */
	@Implementation
	protected void __constructor__(zzt delegate) {
	}

	@Implementation
	protected void remove() {
		mMap.mMarkers.removeIf(marker -> marker == mMarker);
	}

	@Implementation
	protected LatLng getPosition() {
		return mOptions.getPosition();
	}
}
