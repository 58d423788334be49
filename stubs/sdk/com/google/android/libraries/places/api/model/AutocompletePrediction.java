// Stand-in for com.google.android.libraries.places.api.model.AutocompletePrediction (Google
// Places SDK for Android): one autocomplete suggestion, its texts given as spannable strings.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String mPlaceId;
    private final String mPrimaryText;
    private final String mSecondaryText;

    private AutocompletePrediction(String placeId, String primaryText, String secondaryText) {
        mPlaceId = placeId;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
    }

    public static AutocompletePrediction newInstance(String placeId, String primaryText,
            String secondaryText) {
        return new AutocompletePrediction(placeId, primaryText, secondaryText);
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return new SpannableString(mPrimaryText);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return new SpannableString(mSecondaryText);
    }

    /** Primary and secondary text joined with ", " (just the primary text if there is no secondary). */
    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(mSecondaryText.isEmpty() ? mPrimaryText : mPrimaryText + ", " + mSecondaryText);
    }
}
