// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.response;

/** One page of a collection: {"Data": [...]}. */
public class ListResponse<T> extends DataResponse<T> {
}
