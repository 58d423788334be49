// Stand-in for com.google.android.libraries.places.api.model.AutocompletePrediction (Google
// Places SDK for Android): one autocomplete suggestion. The texts are given as spannable strings;
// a non-null CharacterStyle is applied to every (case-insensitive) occurrence of the query.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String mPlaceId;
    private final String mPrimaryText;
    private final String mSecondaryText;
    private final String mMatchedQuery;

    private AutocompletePrediction(String placeId, String primaryText, String secondaryText,
            String matchedQuery) {
        mPlaceId = placeId;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
        mMatchedQuery = matchedQuery;
    }

    /** matchedQuery is the query the prediction answers; its occurrences get the style. */
    public static AutocompletePrediction newInstance(String placeId, String primaryText,
            String secondaryText, String matchedQuery) {
        if (placeId == null || placeId.isEmpty()) {
            throw new IllegalArgumentException("Place ID must not be null or empty.");
        }
        return new AutocompletePrediction(placeId, primaryText == null ? "" : primaryText,
                secondaryText == null ? "" : secondaryText, matchedQuery == null ? "" : matchedQuery);
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(mPrimaryText, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(mSecondaryText, matchStyle);
    }

    /** Primary and secondary text joined with ", " (just the primary text if there is no secondary). */
    public SpannableString getFullText(CharacterStyle matchStyle) {
        String full = mSecondaryText.isEmpty() ? mPrimaryText : mPrimaryText + ", " + mSecondaryText;
        return styled(full, matchStyle);
    }

    private SpannableString styled(String text, CharacterStyle matchStyle) {
        SpannableString result = new SpannableString(text);
        if (matchStyle == null || mMatchedQuery.isEmpty()) {
            return result;
        }
        int len = mMatchedQuery.length();
        for (int i = 0; i + len <= text.length(); ) {
            if (text.regionMatches(true, i, mMatchedQuery, 0, len)) {
                result.setSpan(CharacterStyle.wrap(matchStyle), i, i + len,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += len;
            } else {
                i++;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "AutocompletePrediction{placeId=" + mPlaceId + ", primaryText=" + mPrimaryText
                + ", secondaryText=" + mSecondaryText + "}";
    }
}
