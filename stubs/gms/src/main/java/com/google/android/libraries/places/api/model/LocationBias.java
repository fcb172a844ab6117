// Stands in for com.google.android.libraries.places.api.model.LocationBias (Places SDK), whose
// answers come from Google's Places servers, which this host lacks.
package com.google.android.libraries.places.api.model;

/** An area autocomplete results should favour. */
public interface LocationBias {
}
