package core;

/**
 * A purchase that failed: the billing response code and what happened.
 */
public class PurchaseError {

    public final int code;
    public final String message;

    public PurchaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
