// Stand-in for com.google.android.libraries.places.api.model.AddressComponent (Google Places SDK
// for Android): one named part of a place's address with its types ("country", "postal_code",
// "street_address", "route", ...). Built by the Places stand-in from its place data file.
package com.google.android.libraries.places.api.model;

import java.util.List;

public final class AddressComponent {
    private final String mName;
    private final List<String> mTypes;

    private AddressComponent(String name, List<String> types) {
        mName = name;
        mTypes = types;
    }

    public static AddressComponent newInstance(String name, List<String> types) {
        return new AddressComponent(name, types);
    }

    public String getName() {
        return mName;
    }

    public List<String> getTypes() {
        return mTypes;
    }
}
