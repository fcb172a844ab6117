// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.response;

import java.util.Map;

/** A message from the server, with the messages of each invalid field in ModelState. */
public class MessageResponse {
    private String Message;
    private Map<String, String[]> ModelState;

    public String getMessage() {
        return Message;
    }

    public Map<String, String[]> getModelState() {
        return ModelState;
    }
}
