/*
 * Wraps a Google Maps MapView in a FrameLayout and links it to a native object, identified by a
 * Long handle, through JNI external functions. Center, zoom and marker requests made before the
 * map is ready are stored in pending fields and applied in onMapReady. Process lifecycle events
 * from ProcessLifecycleOwner drive the MapView until the owning container is removed, which tears
 * the map down and unregisters the observer. Camera moves, clicks and long clicks are forwarded to
 * native code. Reverse geocoding runs off the calling thread and reports the address as bytes, or
 * an empty string on any failure.
 */
package com.zenrevo.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.zenrevo.freeathomeflex.R

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import calritec.MyLog

import org.qtproject.qt5.android.QtNative

/**
 * Built through this primary constructor alone, mCppObject stays 0 and no container removal
 * callback is registered.
 */
class NativeMap constructor( context: Context, attrs: AttributeSet? = null ):
    FrameLayout(context, attrs), LifecycleObserver, OnMapReadyCallback {

    /**
     * Handle passed as the first argument of every external call, so native code can route each
     * callback to its own object.
     */
    private var mCppObject: Long = 0
    private val mMap: MapView
    /**
     * Pending camera values, written only while mGoogleMap is null and read in onMapReady.
     */
    private var mNewCenter: LatLng? = null
    private var mNewZoom: Float? = null
    /**
     * Null until onMapReady and again after onContainerRemoved; the public setters use it to
     * decide between applying now and storing for later.
     */
    private var mGoogleMap: GoogleMap? = null
    private var mNewMarker: MyMarker? = null
    /**
     * The circle and marker currently on the map, removed before replacements are added so at most
     * one of each is shown.
     */
    private var mMapCircle: com.google.android.gms.maps.model.Circle? = null
    private var mMarker: com.google.android.gms.maps.model.Marker? = null
    /**
     * Tinted marker icon, built on first use in replaceMarkerImpl and reused for later markers.
     */
    private var mMarkerIconBitmap: Bitmap? = null

    /**
     * Sent to native code by cameraPositionUpdated; the move listener always sets isValid to true,
     * so a default instance is distinguishable as invalid.
     */
    data class MyCameraPosition(
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val zoom: Float = 0f,
        val bearing: Float = 0f,
        val tilt: Float = 0f,
        val isValid: Boolean = false)

    /**
     * A marker request held until the map is ready; only the latest one is kept.
     */
    private data class MyMarker(
        val latitude: Double,
        val longitude: Double,
        val radius: Double)

    /**
     * Delegates to the primary constructor first, so the init block has already created the
     * MapView when the handle and removal callback are set.
     */
    constructor(container: NativeContainer, cppObject: Long, context: Context, attrs: AttributeSet? = null)
        : this(context, attrs) {
        mCppObject = cppObject
        container.addOnRemoveCallback({ this.onContainerRemoved() })
    }

    /**
     * When an observer is added, the lifecycle registry replays events up to the current state, so
     * onCreate, onStart and onResume may run on the MapView right away if the process is already
     * resumed.
     */
    init {
        val options = GoogleMapOptions()
        mMap = MapView( context, options )
        mMap.getMapAsync(this)
        addView(mMap, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    fun setCenterCoordinate(latitude: Double, longitude: Double) {
        MyLog.d("NativeMap.setCenterCoordinate(), lat=" + latitude + ", lon=" + longitude)
        if (mGoogleMap == null) {
            MyLog.d("NativeMap.setCenterCoordinate(), lat=" + latitude + ", lon=" + longitude + ": " +
                "Map not ready yet, saving for later.")
            mNewCenter = LatLng(latitude, longitude)
            return
        }
        // Unlike the deferred path in onMapReady, an immediate center also forces zoom 15.
        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15f))
    }

    fun setZoomLevel(zoom: Float) {
        MyLog.d("NativeMap.setZoomLevel(), zoom=" + zoom)
        if (mGoogleMap == null) {
            MyLog.d("NativeMap.setZoomLevel(), zoom=" + zoom + ": " +
                "Map not ready yet, saving for later.")
            mNewZoom = zoom
            return
        }
        mGoogleMap?.moveCamera(CameraUpdateFactory.zoomTo(zoom))
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // A fresh Bundle means no saved map state is restored.
        mMap.onCreate(Bundle())
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        mMap.onStart()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        mMap.onResume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        mMap.onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        mMap.onStop()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        mMap.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        MyLog.d("NativeMap.onMapReady()")
        mGoogleMap = googleMap

        if (googleMap == null) {
            return
        }

        // Either fine or coarse location is enough to enable the my-location layer.
        if (QtNative.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            QtNative.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission already granted
            onLocationPermissionGranted()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(QtNative.activity(), Manifest.permission.ACCESS_COARSE_LOCATION) ||
                   ActivityCompat.shouldShowRequestPermissionRationale(QtNative.activity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Native code is asked to request permission; the flag tells it whether a rationale
            // should be shown first.
            requestLocationPermissions(mCppObject, true)
        } else {
            requestLocationPermissions(mCppObject, false)
        }

        if (mNewCenter != null) {
            MyLog.d("NativeMap.onMapReady(), apply center " +
                "lat=" + mNewCenter!!.latitude + ", lon=" + mNewCenter!!.longitude)
            // newLatLng keeps the current zoom, and the zoom below is applied second. Example:
            // setCenterCoordinate(47.0, 8.0) and setZoomLevel(10f) before readiness end at that
            // center with zoom 10, while the center alone would keep the default zoom rather than
            // 15.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(mNewCenter!!))
        }

        if (mNewZoom != null) {
            MyLog.d("NativeMap.onMapReady(), apply zoom=" + mNewZoom)
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(mNewZoom!!))
        }

        // mGoogleMap is already set above, so replaceMarkerImpl will not return early here.
        mNewMarker?.run {
            replaceMarkerImpl(latitude, longitude, radius)
        }

        // The listener fires repeatedly while the camera moves, so native code receives a stream
        // of positions, not just the final one.
        googleMap.setOnCameraMoveListener {
            val cameraPosition = googleMap.cameraPosition
            val myCameraPosition: MyCameraPosition = MyCameraPosition(
                cameraPosition.target.latitude,
                cameraPosition.target.longitude,
                cameraPosition.zoom,
                cameraPosition.bearing,
                cameraPosition.tilt,
                true)
            cameraPositionUpdated(mCppObject, myCameraPosition)
        }

        googleMap.setOnMapClickListener { latLng: LatLng ->
            onLocationClicked(mCppObject, latLng.latitude, latLng.longitude)
        }

        googleMap.setOnMapLongClickListener { latLng: LatLng ->
            onLocationLongClicked(mCppObject, latLng.latitude, latLng.longitude)
        }
    }

    /**
     * Checks the permission again because it is public and does nothing to the map when mGoogleMap
     * is null.
     */
    fun onLocationPermissionGranted() {
        // Check the permission before enabling the my-location layer.
        if (QtNative.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            QtNative.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap?.isMyLocationEnabled = true
        } else {
            MyLog.e("NativeMap.onLocationPermissionGranted called, but permissions " +
                "not granted")
        }
    }

    /**
     * Implemented in native code; each receives mCppObject so the call reaches the matching native
     * object.
     */
    private external fun onLocationClicked(cppObject: Long, latitude: Double, longitude: Double)
    private external fun onLocationLongClicked(cppObject: Long, latitude: Double, longitude: Double)
    private external fun cameraPositionUpdated(cppObject: Long, myCameraPosition: MyCameraPosition)
    private external fun requestLocationPermissions(cppObject: Long, showPermissionRationale: Boolean)
    private external fun onFriendlyNameChanged(cppObject: Long, friendlyName: ByteArray)

    /**
     * mGoogleMap is cleared first so later setter calls are stored as pending values instead of
     * touching the torn-down map, and removing the observer stops further process events from
     * reaching the destroyed MapView.
     */
    private fun onContainerRemoved() {
        mGoogleMap = null
        mMap.onPause()
        mMap.onStop()
        mMap.onDestroy()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    /**
     * Before the map is ready, the request is stored and replayed in onMapReady; a later call
     * overwrites an earlier pending one.
     */
    fun replaceMarker(latitude: Double, longitude: Double, radius: Double) {
        if (mGoogleMap == null) {
            mNewMarker = MyMarker(latitude, longitude, radius)
            return
        }
        replaceMarkerImpl(latitude, longitude, radius)
    }

    private fun replaceMarkerImpl(latitude: Double, longitude: Double, radius: Double) {
        val blue: Int = Color.rgb(0, 172, 236)
        val googleMap = mGoogleMap ?: return

        // Alpha 32 of 255 gives the fill about 12.5% opacity, in the same blue as the stroke.
        val blue32: Int = Color.argb(32, 0, 172, 236)
        mMapCircle?.run { remove() }
        mMapCircle = googleMap.addCircle(CircleOptions()
            .center(LatLng(latitude, longitude))
            .radius(radius)
            .fillColor(blue32)
            .strokeColor(blue)
            .strokeWidth(2f))

        if (mMarkerIconBitmap == null) {
            val paint = Paint()
            // SRC_IN keeps the drawable's alpha but replaces its color, so the icon is drawn as a
            // solid blue silhouette.
            paint.setColorFilter(PorterDuffColorFilter(blue, PorterDuff.Mode.SRC_IN))
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.img_15_302_geofencing)
            mMarkerIconBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            Canvas(mMarkerIconBitmap!!).drawBitmap(bitmap, 0f, 0f, paint)
        }

        mMarker?.run { remove() }
        // Anchor (0.5, 0.7) places the coordinate at the horizontal center, 70% down the icon,
        // rather than at its bottom edge.
        mMarker = googleMap.addMarker(MarkerOptions()
            .icon(BitmapDescriptorFactory.fromBitmap(mMarkerIconBitmap!!))
            .position(LatLng(latitude, longitude))
            .anchor(0.5f, 0.7f))
    }

    /**
     * AsyncTask.execute(Runnable) uses the default serial executor, so lookups run one at a time
     * in call order, and the native callback arrives on a background thread.
     */
    fun lookupFriendlyName(latitude: Double, longitude: Double) {
        // The Geocoder lookup blocks, so it runs off the calling thread.
        AsyncTask.execute({ lookupFriendlyNameImpl(latitude, longitude) })
    }

    /**
     * Every failure path (no backend, null or empty list, null first entry, null address line, or
     * an exception) reports an empty friendly name and returns, so native code gets a result in
     * each outcome.
     */
    private fun lookupFriendlyNameImpl(latitude: Double, longitude: Double) {
        var addressString : String?

        try {
            if (!Geocoder.isPresent()) {
                // We have no Geocoder available. Just pass empty string as friendlyName.
                MyLog.i("Have no Geocoder backend. Not performing reverse geo lookup for " +
                    "friendlyName.")
                onFriendlyNameChanged(mCppObject, Utils.stringToByteArray(""))
                return
            }

            val geocoder = Geocoder(context)
            // Only the single nearest address is requested, and only its first address line is
            // used.
            val addresses: List<Address>? = geocoder.getFromLocation(latitude, longitude, /* maxResults */ 1)
            if (addresses == null) {
                // Geocoder backend can return null here.
                MyLog.i("Geocoder returned null list for reverse geo lookup. Using empty friendlyName.")
                onFriendlyNameChanged(mCppObject, Utils.stringToByteArray(""))
                return
            }

            if (addresses.size == 0) {
                MyLog.i("Geocoder returned empty list for reverse geo lookup. Using empty friendlyName.")
                onFriendlyNameChanged(mCppObject, Utils.stringToByteArray(""))
                return
            }

            val firstAddress: Address? = addresses[0]
            if (firstAddress == null) {
                MyLog.i("Geocoder returned null result for reverse geo lookup. Using empty friendlyName.")
                onFriendlyNameChanged(mCppObject, Utils.stringToByteArray(""))
                return
            }

            addressString = firstAddress.getAddressLine(0)
            if (addressString == null) {
                MyLog.i("Geocoder returned null getAdressLine(). Using empty friendlyName.")
                onFriendlyNameChanged(mCppObject, Utils.stringToByteArray(""))
                return
            }

        } catch (e: Exception) {
            // Geocoder can throw unexpectedly.
            MyLog.e("Caught unexpected exception in Geocode lookup for friendlyName $e")
            onFriendlyNameChanged(mCppObject, Utils.stringToByteArray(""))
            return
        }

        // addressString is non-null here because the null case returned earlier; the elvis
        // fallback only satisfies the nullable type.
        onFriendlyNameChanged(mCppObject, Utils.stringToByteArray(addressString ?: ""))
    }
}
