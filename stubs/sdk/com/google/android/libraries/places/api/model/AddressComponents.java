// Stand-in for com.google.android.libraries.places.api.model.AddressComponents (Google Places SDK
// for Android): the list of a place's address components, returned by Place.getAddressComponents().
package com.google.android.libraries.places.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AddressComponents {
    private final List<AddressComponent> mComponents;

    private AddressComponents(List<AddressComponent> components) {
        mComponents = Collections.unmodifiableList(new ArrayList<>(components));
    }

    public static AddressComponents newInstance(List<AddressComponent> components) {
        if (components == null) {
            throw new NullPointerException("Components must not be null.");
        }
        return new AddressComponents(components);
    }

    public List<AddressComponent> asList() {
        return mComponents;
    }

    @Override
    public String toString() {
        return "AddressComponents" + mComponents;
    }
}
