/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Play services maps 17.0.0), whose map
 * renderer is not on this host. It hands its one map, later on the main looper as the real view
 * does, to every callback given to getMapAsync. Its lifecycle calls do nothing but mark the view
 * destroyed; a destroyed view hands out no map.
 */
package mapshost;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
	private final GoogleMap mMap = new GoogleMap(null);
	private boolean mDestroyed;

	@Implementation
	protected void getMapAsync(OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!mDestroyed) {
				callback.onMapReady(mMap);
			}
		});
	}

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
	}

	@Implementation
	protected void onStart() {
	}

	@Implementation
	protected void onResume() {
	}

	@Implementation
	protected void onPause() {
	}

	@Implementation
	protected void onStop() {
	}

	@Implementation
	protected void onDestroy() {
		mDestroyed = true;
	}

	/** The map that getMapAsync hands out. */
	public GoogleMap getMap() {
		return mMap;
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}
}
