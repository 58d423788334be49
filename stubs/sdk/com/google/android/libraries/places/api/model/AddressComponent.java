// Stand-in for com.google.android.libraries.places.api.model.AddressComponent (Google Places SDK
// for Android): one named part of a place's address with its types ("country", "postal_code",
// "street_address", "route", ...). Built by the Places stand-in from its place data file.
package com.google.android.libraries.places.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AddressComponent {
    private final String mName;
    private final List<String> mTypes;

    private AddressComponent(String name, List<String> types) {
        mName = name;
        mTypes = Collections.unmodifiableList(new ArrayList<>(types));
    }

    public static AddressComponent newInstance(String name, List<String> types) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Name must not be null or empty.");
        }
        if (types == null) {
            throw new NullPointerException("Types must not be null.");
        }
        return new AddressComponent(name, types);
    }

    public String getName() {
        return mName;
    }

    public List<String> getTypes() {
        return mTypes;
    }

    @Override
    public String toString() {
        return "AddressComponent{name=" + mName + ", types=" + mTypes + "}";
    }
}
