// Stands in for com.google.android.libraries.places.api.model.AutocompletePrediction (Places SDK),
// whose answers come from Google's Places servers, which this host lacks. A suggestion as the
// stand-in backend's GET /places/autocomplete returns it (see Places). The CharacterStyle passed to
// the text getters is not applied: the backend sends no match ranges.
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;

/** One autocomplete suggestion. */
public final class AutocompletePrediction implements Parcelable {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final String fullText;

    private AutocompletePrediction(String placeId, String primaryText, String secondaryText, String fullText) {
        this.placeId = placeId;
        this.primaryText = primaryText == null ? "" : primaryText;
        this.secondaryText = secondaryText == null ? "" : secondaryText;
        this.fullText = fullText == null ? "" : fullText;
    }

    public static Builder builder(String placeId) {
        return new Builder(placeId);
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return new SpannableString(primaryText);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return new SpannableString(secondaryText);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(fullText);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AutocompletePrediction)) return false;
        AutocompletePrediction other = (AutocompletePrediction) o;
        return String.valueOf(placeId).equals(String.valueOf(other.placeId)) && fullText.equals(other.fullText)
                && primaryText.equals(other.primaryText) && secondaryText.equals(other.secondaryText);
    }

    @Override
    public int hashCode() {
        return 31 * String.valueOf(placeId).hashCode() + fullText.hashCode();
    }

    @Override
    public String toString() {
        return "AutocompletePrediction{placeId=" + placeId + ", fullText=" + fullText + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placeId);
        dest.writeString(primaryText);
        dest.writeString(secondaryText);
        dest.writeString(fullText);
    }

    public static final Creator<AutocompletePrediction> CREATOR = new Creator<AutocompletePrediction>() {
        @Override
        public AutocompletePrediction createFromParcel(Parcel in) {
            return new AutocompletePrediction(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AutocompletePrediction[] newArray(int size) {
            return new AutocompletePrediction[size];
        }
    };

    /**
     * Unlike the Places SDK's builder, this one sets no place types or distance, and the built
     * prediction has no getPlaceTypes or getDistanceMeters.
     */
    public static final class Builder {
        private final String placeId;
        private String primaryText;
        private String secondaryText;
        private String fullText;

        private Builder(String placeId) {
            this.placeId = placeId;
        }

        public Builder setPrimaryText(String primaryText) {
            this.primaryText = primaryText;
            return this;
        }

        public Builder setSecondaryText(String secondaryText) {
            this.secondaryText = secondaryText;
            return this;
        }

        public Builder setFullText(String fullText) {
            this.fullText = fullText;
            return this;
        }

        public AutocompletePrediction build() {
            return new AutocompletePrediction(placeId, primaryText, secondaryText, fullText);
        }
    }
}
