// Stand-in for com.google.android.libraries.places.api.Places (Google Places SDK for Android,
// the pre-6.x API the app calls). Clients answer from the small place data file places.tsv next
// to this class (see PlaceDataClient), not from Google's servers.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        if (apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("API Key must not be empty.");
        }
    }

    public static PlacesClient createClient(Context context) {
        return new PlaceDataClient(PlaceDataClient.loadEntries());
    }
}
