// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.response;

/** Answer to a change a device applies later; TransactionId is empty once the change is applied. */
public class TransactionResponse {
    private String TransactionId;

    public String getTransactionId() {
        return TransactionId;
    }
}
