// Stands in for Google Play in-app billing (the IabHelper util classes); no billing service is used.
package com.alvolor.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play describes it in JSON (productId, developerPayload, ...).
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String sku;
    private final String developerPayload;

    /**
     * The signature is dropped here; IabHelper's Purchase keeps it.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.sku = json.optString("productId");
        this.developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
