// In-app billing stand-in (answers unpaid: billing is unavailable unless a test sets the store's offers).
package hma.googlepay;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

    Inventory(SkuDetails[] offers) {
        if (offers != null)
            for (SkuDetails d : offers)
                skuMap.put(d.sku, d);
    }

    public SkuDetails getSkuDetails(String sku) { return skuMap.get(sku); }
}
