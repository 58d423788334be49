// Stand-in for com.google.android.libraries.places.api.net.PlacesClient (Google Places SDK for
// Android, the pre-6.x API the app calls). Obtained from Places.createClient().
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {
    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
