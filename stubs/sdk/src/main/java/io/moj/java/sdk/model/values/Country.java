// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import java.io.Serializable;

/** A country for phone numbers: its name, calling code and ISO region code. */
public class Country implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String DisplayName;
    private final int Code;
    private final String RegionCode;

    public Country(String displayName, int code, String regionCode) {
        this.DisplayName = displayName;
        this.Code = code;
        this.RegionCode = regionCode;
    }

    public int getCode() {
        return Code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Country)) return false;
        Country other = (Country) o;
        return Code == other.Code
                && (RegionCode == null ? other.RegionCode == null : RegionCode.equals(other.RegionCode));
    }

    @Override
    public int hashCode() {
        return 31 * Code + (RegionCode == null ? 0 : RegionCode.hashCode());
    }

    @Override
    public String toString() {
        return (DisplayName != null ? DisplayName : RegionCode) + " (+" + Code + ")";
    }
}
