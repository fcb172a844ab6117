// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Paging and ordering of a collection request, sent as query parameters: top (how many items) and
 * orderby (a field name, optionally followed by " asc" or " desc").
 */
public class Query extends AbstractMap<String, String> {
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public Query top(int top) {
        parameters.put("top", String.valueOf(top));
        return this;
    }

    public Query orderBy(String orderBy) {
        if (orderBy == null) {
            parameters.remove("orderby");
        } else {
            parameters.put("orderby", orderBy);
        }
        return this;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return Collections.unmodifiableSet(parameters.entrySet());
    }
}
