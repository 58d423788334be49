// Part of the stand-in for the Google Places SDK (com.google.android.libraries.places.api):
// the PlacesClient that Places.createClient() returns. It answers from places.tsv, a small data
// file next to this class, loaded from the class path.
//
// places.tsv: one place per line, tab-separated, '#' starts a comment line:
//   id  name  address  lat  lng  viewport  components
// lat/lng may be empty (a place without a location); viewport is "swLat,swLng,neLat,neLng" or
// empty; components is "name|type,type;name|type;..." or empty.
package com.google.android.libraries.places.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Both requests are answered from the loaded entries alone, at once, with tasks that are already
 * complete. Autocomplete reads only the request's query and ignores location bias or restriction,
 * country and type filters and the session token. It matches the query as a substring of an
 * entry's name or address, ignoring case, and keeps entries in file order rather than ranking
 * them.
 */
final class PlaceDataClient implements PlacesClient {
    static final String DATA_FILE = "places.tsv";
    /** Autocomplete answers with at most this many predictions. */
    static final int MAX_PREDICTIONS = 5;

    /** One line of the data file. */
    static final class Entry {
        final String id;
        final String name;
        final String address;
        final LatLng latLng;
        final LatLngBounds viewport;
        final List<AddressComponent> components;

        Entry(String id, String name, String address, LatLng latLng, LatLngBounds viewport,
                List<AddressComponent> components) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.latLng = latLng;
            this.viewport = viewport;
            this.components = components;
        }
    }

    private final List<Entry> mEntries;

    PlaceDataClient(List<Entry> entries) {
        mEntries = entries;
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            FindAutocompletePredictionsRequest request) {
        String query = request.getQuery().trim();
        List<AutocompletePrediction> predictions = new ArrayList<>();
        if (!query.isEmpty()) {
            for (Entry e : mEntries) {
                if (predictions.size() >= MAX_PREDICTIONS) {
                    break;
                }
                if (containsIgnoreCase(e.name, query) || containsIgnoreCase(e.address, query)) {
                    predictions.add(AutocompletePrediction.newInstance(e.id, e.name, e.address));
                }
            }
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        String placeId = request.getPlaceId();
        for (Entry e : mEntries) {
            if (e.id.equals(placeId)) {
                // Only these five fields are filled. A requested Place.Field.ADDRESS stays unset
                // even though the entry has an address, unlike the real client, which fills each
                // requested field the place has.
                List<Place.Field> fields = request.getPlaceFields();
                Place.Builder builder = Place.builder();
                if (fields.contains(Place.Field.ID)) {
                    builder.setId(e.id);
                }
                if (fields.contains(Place.Field.NAME)) {
                    builder.setName(e.name);
                }
                if (fields.contains(Place.Field.LAT_LNG)) {
                    builder.setLatLng(e.latLng);
                }
                if (fields.contains(Place.Field.VIEWPORT)) {
                    builder.setViewport(e.viewport);
                }
                if (fields.contains(Place.Field.ADDRESS_COMPONENTS) && !e.components.isEmpty()) {
                    builder.setAddressComponents(AddressComponents.newInstance(e.components));
                }
                return Tasks.forResult(FetchPlaceResponse.newInstance(builder.build()));
            }
        }
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.ERROR, "NOT_FOUND: unknown place id '" + placeId + "'")));
    }

    /** Whether part occurs in text, ignoring case. */
    static boolean containsIgnoreCase(String text, String part) {
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, part, 0, part.length())) {
                return true;
            }
        }
        return false;
    }

    static List<Entry> loadEntries() {
        try (InputStream in = openData()) {
            return parse(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read place data " + DATA_FILE + ": " + e, e);
        }
    }

    private static InputStream openData() throws IOException {
        InputStream in = PlaceDataClient.class.getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IOException("not on the class path");
        }
        return in;
    }

    static List<Entry> parse(InputStream in) throws IOException {
        List<Entry> entries = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int lineNo = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cols = line.split("\t", -1);
            if (cols.length != 7) {
                throw new IOException("line " + lineNo + ": expected 7 columns, got " + cols.length);
            }
            LatLng latLng = null;
            if (!cols[3].trim().isEmpty() && !cols[4].trim().isEmpty()) {
                latLng = new LatLng(Double.parseDouble(cols[3].trim()), Double.parseDouble(cols[4].trim()));
            }
            LatLngBounds viewport = null;
            if (!cols[5].trim().isEmpty()) {
                String[] v = cols[5].split(",");
                if (v.length != 4) {
                    throw new IOException("line " + lineNo + ": viewport needs 4 numbers");
                }
                viewport = new LatLngBounds(
                        new LatLng(Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim())),
                        new LatLng(Double.parseDouble(v[2].trim()), Double.parseDouble(v[3].trim())));
            }
            List<AddressComponent> components = new ArrayList<>();
            if (!cols[6].trim().isEmpty()) {
                for (String c : cols[6].split(";")) {
                    String[] nameTypes = c.split("\\|", -1);
                    if (nameTypes.length != 2) {
                        throw new IOException("line " + lineNo + ": bad component '" + c + "'");
                    }
                    List<String> types = new ArrayList<>();
                    for (String t : nameTypes[1].split(",")) {
                        if (!t.trim().isEmpty()) {
                            types.add(t.trim().toLowerCase(Locale.ROOT));
                        }
                    }
                    components.add(AddressComponent.newInstance(nameTypes[0].trim(), types));
                }
            }
            entries.add(new Entry(cols[0].trim(), cols[1].trim(), cols[2].trim(), latLng, viewport,
                    Collections.unmodifiableList(components)));
        }
        return Collections.unmodifiableList(entries);
    }
}
