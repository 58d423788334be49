/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps 17.0.0), a final
 * class around the map renderer, which is not on this host. It keeps the camera, circles and
 * markers it is given, hands back the camera position and calls the listeners that were set: on
 * every camera move, and when a test moves the camera, clicks or long-clicks as a person would.
 */
package mapshost;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
	private LatLng mTarget = new LatLng(0, 0);
	private float mZoom;
	private boolean mMyLocationEnabled;
	final List<Circle> mCircles = new ArrayList<>();
	final List<Marker> mMarkers = new ArrayList<>();
	private GoogleMap.OnCameraMoveListener mCameraMoveListener;
	private GoogleMap.OnMapClickListener mMapClickListener;
	private GoogleMap.OnMapLongClickListener mMapLongClickListener;

	/** The renderer's delegate is not there: the map is made with none. */
	@Implementation
	protected void __constructor__(IGoogleMapDelegate delegate) {
	}

	@Implementation
	protected CameraPosition getCameraPosition() {
		return new CameraPosition(mTarget, mZoom, 0, 0);
	}

	@Implementation
	protected void moveCamera(CameraUpdate update) {
		ShadowCameraUpdateFactory.Move move = (ShadowCameraUpdateFactory.Move) ObjectWrapper.unwrap(update.zzb());
		moveCameraTo(move.target != null ? move.target : mTarget, move.zoom != null ? move.zoom : mZoom);
	}

	@Implementation
	protected Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(null);
		ShadowCircle shadow = Shadow.extract(circle);
		shadow.mMap = this;
		shadow.mOptions = options;
		mCircles.add(circle);
		return circle;
	}

	@Implementation
	protected Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(null);
		ShadowMarker shadow = Shadow.extract(marker);
		shadow.mMap = this;
		shadow.mOptions = options;
		mMarkers.add(marker);
		return marker;
	}

	@Implementation
	protected boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	@Implementation
	protected void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	@Implementation
	protected void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
		mCameraMoveListener = listener;
	}

	@Implementation
	protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	@Implementation
	protected void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
		mMapLongClickListener = listener;
	}

	/** Moves the camera, as a person dragging or pinching the map would. */
	public void moveCameraTo(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
		if (mCameraMoveListener != null) {
			mCameraMoveListener.onCameraMove();
		}
	}

	/** A tap on the map at the given point. */
	public void click(LatLng point) {
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(point);
		}
	}

	/** A long press on the map at the given point. */
	public void longClick(LatLng point) {
		if (mMapLongClickListener != null) {
			mMapLongClickListener.onMapLongClick(point);
		}
	}

	/** The circles on the map, oldest first. */
	public List<Circle> getCircles() {
		return new ArrayList<>(mCircles);
	}

	/** The markers on the map, oldest first. */
	public List<Marker> getMarkers() {
		return new ArrayList<>(mMarkers);
	}
}
