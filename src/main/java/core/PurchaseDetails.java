package core;

import org.json.JSONObject;

/**
 * The store's details of the product that a purchase bought.
 */
public class PurchaseDetails {

    public final JSONObject json;

    public PurchaseDetails(JSONObject json) {
        this.json = json;
    }
}
