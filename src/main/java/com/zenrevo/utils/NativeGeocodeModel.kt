/*
 * Connects a native object, identified by a Long handle, to the Google Places SDK. The native side
 * calls search with a query to get autocomplete predictions, and fetchPlace with a place ID to get
 * place details. Each asynchronous result goes back through the external report functions, with
 * strings carried as byte arrays converted by Utils. The handle is the state every request and
 * callback checks: once invalidate clears it, new requests return early and pending callbacks send
 * nothing to native code.
 */
package com.zenrevo.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.PlacesClient
import calritec.MyLog

/**
 * Construction fails by throwing when the manifest has no meta-data, when the API key entry is
 * missing, or when the Places SDK cannot be set up.
 */
class NativeGeocodeModel(cppObject: Long, context: Context) {

    /**
     * Handle of the native peer passed to every report call; null means the peer was invalidated
     * and must not be called.
     */
    private var mCppObject: Long? = null
    private val mPlacesClient: PlacesClient
    /**
     * Created on the first search and reused by every later search, since nothing in this class
     * clears it.
     */
    private var mCurrentSessionToken: AutocompleteSessionToken? = null

    init {
        mCppObject = cppObject
        // The API key is read from the application's manifest meta-data, which getApplicationInfo
        // returns only when GET_META_DATA is requested.
        val metaData: Bundle = (context.packageManager
            .getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            .metaData
            ?: run {
                MyLog.i("NativeGeocodeModel: Have null metaData")
                throw Exception("Unexpected null metaData")
            })
        val apiKey: String = metaData.getString("com.google.android.geo.API_KEY") ?: run {
            MyLog.e("Unexpected null metaData")
            throw Exception("Unexpected null metaData")
        }
        // Places.initialize must run before createClient; any failure is logged and rethrown, so
        // no half-built instance exists.
        mPlacesClient = try {
            // Initialize the SDK
            Places.initialize(context, apiKey)
            // Create a new PlacesClient instance
            Places.createClient(context)
        } catch (e: Exception) {
            MyLog.e("Unexpected exception while trying to create NativeGeocodeModel: $e")
            throw e
        }
    }

    /**
     * Returns at once, before any request is built, if the peer was invalidated; predictions or an
     * error arrive later on the success or failure listener.
     */
    fun search(queryByteArray: ByteArray) {
        mCppObject ?: return
        // A query that cannot be decoded is sent as an empty string rather than aborting the
        // request.
        val queryString = Utils.byteArrayToString(queryByteArray) ?: ""
        // Reusing one token groups successive queries into the same autocomplete session.
        var token = mCurrentSessionToken
        if (token == null) {
            token = AutocompleteSessionToken.newInstance()
            mCurrentSessionToken = token
        }
        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(token)
            .setQuery(queryString)
            .build()
        mPlacesClient.findAutocompletePredictions(request).addOnSuccessListener { response: FindAutocompletePredictionsResponse ->
            val ids = Array(response.autocompletePredictions.size) { "" }
            // The four arrays are parallel: with 3 predictions each has length 3, and index i of
            // every array describes prediction i.
            val primaryTexts = Array(response.autocompletePredictions.size) { "" }
            val secondaryTexts = Array(response.autocompletePredictions.size) { "" }
            val fullTexts = Array(response.autocompletePredictions.size) { "" }
            for (i in response.autocompletePredictions.indices) {
                val prediction: AutocompletePrediction = response.autocompletePredictions[i]
                ids[i] = prediction.placeId
                // Passing null as the style span yields plain text without highlighting.
                primaryTexts[i] = prediction.getPrimaryText(null).toString()
                secondaryTexts[i] = prediction.getSecondaryText(null).toString()
                fullTexts[i] = prediction.getFullText(null).toString()
            }
            // Rechecked here because invalidate may have run while the request was in flight.
            mCppObject?.let {
                reportPredictions(
                    it,
                    Utils.stringArrayToByteArray(ids),
                    Utils.stringArrayToByteArray(primaryTexts),
                    Utils.stringArrayToByteArray(secondaryTexts),
                    Utils.stringArrayToByteArray(fullTexts)
                )
            }
        }.addOnFailureListener { exception: Exception? ->
            if (exception is ApiException) {
                // Only ApiException failures reach native code, with their status code and
                // message; any other failure is only logged, so the native side gets no result for
                // that query.
                val cppObject1: Long? = mCppObject
                MyLog.i("NativeGeocodeModel: Have failure exception for quering predictions: $exception")
                if (cppObject1 != null) {
                    reportError(
                        cppObject1,
                        exception.statusCode,
                        Utils.stringToByteArray(exception.message)
                    )
                }
            } else {
                MyLog.e("NativeGeocodeModel: Unexpected failure exception when querying predictions: $exception")
            }
        }
    }

    /**
     * Asks for just five fields. Reports one place, or an error through reportError, to the native
     * peer; returns early without a request if the peer was invalidated.
     */
    fun fetchPlace(placeIdByteArray: ByteArray) {
        mCppObject ?: return
        val placeIdString = Utils.byteArrayToString(placeIdByteArray) ?: ""
        MyLog.d("Requesting place details from google places for: $placeIdString")

        // Specify the fields to return.
        val placeFields: List<Place.Field> = listOf(
            Place.Field.ID,
            Place.Field.NAME,
            Place.Field.LAT_LNG,
            Place.Field.VIEWPORT,
            Place.Field.ADDRESS_COMPONENTS
        )

        // Construct a request object, passing the place ID and field list.
        val request = FetchPlaceRequest.newInstance(placeIdString, placeFields)
        // Send request
        mPlacesClient.fetchPlace(request).addOnSuccessListener { response: FetchPlaceResponse ->
            val place = response.place
            MyLog.d("Received place details from google places for: ${place.id}")
            // Rechecked because the callback runs after the request, possibly after invalidate.
            mCppObject?.let { cppObject ->
                val latLng = place.latLng
                // Without coordinates the place is unusable, so an error with
                // CommonStatusCodes.ERROR is reported instead and the listener returns.
                if (latLng == null) {
                    MyLog.e("Have valid place ${place.id} (${place.name}), but latLng is null")
                    reportError(
                        cppObject,
                        CommonStatusCodes.ERROR,
                        Utils.stringToByteArray("Unexpected null latLng")
                    )
                    return@addOnSuccessListener
                }
                val viewport: LatLngBounds? = place.viewport
                // Bounds default to 0.0; the isBoundsValid flag passed to reportPlace tells native
                // code whether they came from a viewport. A viewport with a missing corner still
                // sends 0.0 for that corner while the flag is true.
                var bndNELat = 0.0
                var bndNELng = 0.0
                var bndSWLat = 0.0
                var bndSWLng = 0.0
                if (viewport != null) {
                    bndNELat = viewport.northeast?.latitude ?: 0.0
                    bndNELng = viewport.northeast?.longitude ?: 0.0
                    bndSWLat = viewport.southwest?.latitude ?: 0.0
                    bndSWLng = viewport.southwest?.longitude ?: 0.0
                }
                // Fields stay empty strings when no component carries the matching type.
                var country = ""
                var postalCode = ""
                var streetAddress = ""
                val components = place.addressComponents
                if (components != null) {
                    // Every type of every component is checked, so a later component with the same
                    // type overwrites an earlier one; a component typed "postal_code" sets
                    // postalCode to its name.
                    for (component: AddressComponent in components.asList()) {
                        for (t in component.types) {
                            when (t) {
                                "country" -> country = component.name
                                "postal_code" -> postalCode = component.name
                                "street_address" -> streetAddress =
                                    component.name
                            }
                        }
                    }
                }
                reportPlace(
                    cppObject,
                    Utils.stringToByteArray(place.id),
                    latLng.latitude,
                    latLng.longitude,
                    Utils.stringToByteArray(place.name),
                    Utils.stringToByteArray(country),
                    Utils.stringToByteArray(postalCode),
                    Utils.stringToByteArray(streetAddress),
                    viewport != null,
                    bndNELat,
                    bndNELng,
                    bndSWLat,
                    bndSWLng
                )
            }
        }.addOnFailureListener { exception: Exception? ->
            if (exception is ApiException) {
                val cppObject1: Long? = mCppObject
                MyLog.i("NativeGeocodeModel: Have failure exception for fetching place: $exception")
                if (cppObject1 != null) {
                    reportError(
                        cppObject1,
                        exception.statusCode,
                        Utils.stringToByteArray(exception.message)
                    )
                }
            } else {
                MyLog.e("NativeGeocodeModel: Unexpected failure exception when fetching place: $exception")
            }
        }
    }

    /**
     * Detaches the native peer; after this no report function is called, even for requests already
     * sent.
     */
    fun invalidate() {
        mCppObject = null
    }

    /**
     * Implemented in native code; the handle must name a live native object, which the null checks
     * on mCppObject guard.
     */
    private external fun reportPredictions(
        cppObject: Long,
        idsByteArray: ByteArray,
        primaryTextsByteArray: ByteArray,
        secondaryTextsByteArray: ByteArray,
        fullTextsByteArray: ByteArray
    )

    private external fun reportPlace(
        cppObject: Long,
        idByteArray: ByteArray,
        lat: Double,
        lng: Double,
        nameByteArray: ByteArray,
        countryByteArray: ByteArray,
        postalCodeByteArray: ByteArray,
        streetAddressByteArray: ByteArray,
        isBoundsValid: Boolean,
        bndNELat: Double,
        bndNELng: Double,
        bndSWLat: Double,
        bndSWLng: Double
    )

    /**
     * Shared by both request types for SDK failures and for places returned without coordinates.
     */
    private external fun reportError(cppObject: Long, code: Int, messageByteArray: ByteArray)
}
