// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** Image URLs of a vehicle. */
public class Image {
    private String Thumbnail;

    public String getThumbnail() {
        return Thumbnail;
    }
}
