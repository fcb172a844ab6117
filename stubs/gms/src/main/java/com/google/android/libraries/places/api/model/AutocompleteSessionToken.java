// Stands in for com.google.android.libraries.places.api.model.AutocompleteSessionToken (Places SDK),
// whose billing sessions live on Google's Places servers, which this host lacks. A random id only.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

/** Groups the autocomplete requests of one search. */
public final class AutocompleteSessionToken {
    private final String token;

    private AutocompleteSessionToken(String token) {
        this.token = token;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return token;
    }
}
