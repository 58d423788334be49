// Stand-in for com.google.android.libraries.places.api.model.AddressComponents (Google Places SDK
// for Android): the list of a place's address components, returned by Place.getAddressComponents().
package com.google.android.libraries.places.api.model;

import java.util.List;

public final class AddressComponents {
    private final List<AddressComponent> mComponents;

    private AddressComponents(List<AddressComponent> components) {
        mComponents = components;
    }

    public static AddressComponents newInstance(List<AddressComponent> components) {
        return new AddressComponents(components);
    }

    public List<AddressComponent> asList() {
        return mComponents;
    }
}
