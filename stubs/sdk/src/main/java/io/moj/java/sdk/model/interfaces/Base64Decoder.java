// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.interfaces;

/** Decodes Base64 text; the platform supplies it, so the SDK stays free of platform classes. */
public interface Base64Decoder {
    /** Decodes standard Base64 (RFC 4648 section 4, with padding). */
    byte[] decode(String base64);
}
