/*
 * Stand-in for Google Play in-app billing's Inventory (part of the billing stand-in, see IabHelper):
 * the purchases owned and not yet consumed, by SKU.
 */
package com.rendanex.sdk.util.googleiabutil;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> _purchases = new HashMap<>();

    Inventory(Iterable<Purchase> owned) {
        for (Purchase purchase : owned) {
            _purchases.put(purchase.getSku(), purchase);
        }
    }

    public Purchase getPurchase(String sku) {
        return _purchases.get(sku);
    }
}
