// In-app billing stand-in (answers unpaid: billing is unavailable unless a test sets the store's offers).
package hma.googlepay;

public class SkuDetails {
    final String sku;
    private final String title;
    private final String description;
    private final String price;
    private final String priceCurrencyCode;

    /**
     * Built from plain fields here; the real class parses the store's JSON.
     */
    public SkuDetails(String sku, String title, String description, String price, String priceCurrencyCode) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
    public String getPriceCurrencyCode() { return priceCurrencyCode; }
}
