/*
 * Stand-in for com.google.android.gms.maps.model.Circle (Google Play services maps 17.0.0), a
 * final class around a renderer delegate: a circle that the GoogleMap stand-in drew from its
 * options, until it is removed from that map.
 */
package mapshost;

import com.google.android.gms.internal.maps.zzh;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Circle.class)
public class ShadowCircle {
	@RealObject
	private Circle mCircle;
	ShadowGoogleMap mMap;
	CircleOptions mOptions;

	/** zzh is the renderer's circle delegate, which is not there. */
	@Implementation
	protected void __constructor__(zzh delegate) {
	}

	@Implementation
	protected void remove() {
		mMap.mCircles.removeIf(circle -> circle == mCircle);
	}

	@Implementation
	protected LatLng getCenter() {
		return mOptions.getCenter();
	}

	@Implementation
	protected double getRadius() {
		return mOptions.getRadius();
	}
}
