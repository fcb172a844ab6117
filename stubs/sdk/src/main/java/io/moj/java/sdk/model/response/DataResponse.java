// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.response;

import java.util.List;

/** A body carrying a list of items under "Data". */
public class DataResponse<T> {
    private List<T> Data;

    public List<T> getData() {
        return Data;
    }

    public void setData(List<T> data) {
        this.Data = data;
    }
}
