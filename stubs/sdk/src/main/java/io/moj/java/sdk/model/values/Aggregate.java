// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** The average and the number of readings over a period. */
public class Aggregate {
    private Float Average;
    private Integer Count;

    public Float getAverage() {
        return Average;
    }

    public void setAverage(Float value) {
        this.Average = value;
    }

    public Integer getCount() {
        return Count;
    }

    public void setCount(Integer value) {
        this.Count = value;
    }
}
