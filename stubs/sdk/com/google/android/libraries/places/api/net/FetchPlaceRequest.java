// Stand-in for com.google.android.libraries.places.api.net.FetchPlaceRequest (Google Places SDK
// for Android): asks for the given fields of the place with the given id.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FetchPlaceRequest {
    private final String mPlaceId;
    private final List<Place.Field> mPlaceFields;

    private FetchPlaceRequest(String placeId, List<Place.Field> placeFields) {
        mPlaceId = placeId;
        mPlaceFields = Collections.unmodifiableList(new ArrayList<>(placeFields));
    }

    public static FetchPlaceRequest newInstance(String placeId, List<Place.Field> placeFields) {
        if (placeId == null) {
            throw new NullPointerException("Place ID must not be null.");
        }
        if (placeFields == null) {
            throw new NullPointerException("Place fields must not be null.");
        }
        return new FetchPlaceRequest(placeId, placeFields);
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public List<Place.Field> getPlaceFields() {
        return mPlaceFields;
    }
}
