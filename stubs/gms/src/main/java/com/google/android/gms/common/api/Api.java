// Stands in for com.google.android.gms.common.api.Api (play-services-basement), whose library needs
// the device's Google Play services app, which this host lacks. Only names an API for
// GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

/** A Play services API a GoogleApiClient can use. */
public final class Api<O extends Api.ApiOptions> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Options an API takes. */
    public interface ApiOptions {
        /** For APIs without options. */
        interface NoOptions extends ApiOptions {
        }
    }
}
