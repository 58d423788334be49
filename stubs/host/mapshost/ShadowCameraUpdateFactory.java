/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps 17.0.0),
 * which needs the map renderer. Each CameraUpdate it makes wraps a plain Move (a new target, a new
 * zoom, or both), which the GoogleMap stand-in applies to its camera.
 */
package mapshost;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {
	/** A camera change; a null part leaves that part of the camera as it is. */
	static final class Move {
		final LatLng target;
		final Float zoom;

		Move(LatLng target, Float zoom) {
			this.target = target;
			this.zoom = zoom;
		}
	}

	@Implementation
	protected static CameraUpdate newLatLng(LatLng latLng) {
		return update(new Move(latLng, null));
	}

	@Implementation
	protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return update(new Move(latLng, zoom));
	}

	@Implementation
	protected static CameraUpdate zoomTo(float zoom) {
		return update(new Move(null, zoom));
	}

	private static CameraUpdate update(Move move) {
		return ReflectionHelpers.callConstructor(CameraUpdate.class,
				ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(move)));
	}
}
