// Stand-in for com.google.android.libraries.places.api.model.Place (Google Places SDK for
// Android): a place's details. Only the fields that were requested (Place.Field) are set; the
// others are null. Built by the Places stand-in through Place.builder().
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Place.Field here has only five values, while the Places SDK's enum has many more, such as
 * ADDRESS and PHONE_NUMBER, so code that asks for any other field does not compile against this
 * stub.
 */
public final class Place {

    /** The place fields a FetchPlaceRequest can ask for. */
    public enum Field {
        ID,
        NAME,
        LAT_LNG,
        VIEWPORT,
        ADDRESS_COMPONENTS
    }

    private final String mId;
    private final String mName;
    private final LatLng mLatLng;
    private final LatLngBounds mViewport;
    private final AddressComponents mAddressComponents;

    private Place(Builder b) {
        mId = b.mId;
        mName = b.mName;
        mLatLng = b.mLatLng;
        mViewport = b.mViewport;
        mAddressComponents = b.mAddressComponents;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public LatLngBounds getViewport() {
        return mViewport;
    }

    public AddressComponents getAddressComponents() {
        return mAddressComponents;
    }

    public static final class Builder {
        private String mId;
        private String mName;
        private LatLng mLatLng;
        private LatLngBounds mViewport;
        private AddressComponents mAddressComponents;

        private Builder() {
        }

        public Builder setId(String id) {
            mId = id;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            mLatLng = latLng;
            return this;
        }

        public Builder setViewport(LatLngBounds viewport) {
            mViewport = viewport;
            return this;
        }

        public Builder setAddressComponents(AddressComponents addressComponents) {
            mAddressComponents = addressComponents;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
