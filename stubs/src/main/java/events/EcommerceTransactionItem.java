// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
// One item of an e-commerce transaction (Snowplow's EcommerceTransactionItem).
package events;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EcommerceTransactionItem extends AppEvent {
    private final String itemId;
    private final String sku;
    private final String name;
    private final String category;
    private final double price;
    private final long quantity;
    private final String currency;

    private EcommerceTransactionItem(Builder builder) {
        this.itemId = builder.itemId;
        this.sku = builder.sku;
        this.name = builder.name;
        this.category = builder.category;
        this.price = builder.price;
        this.quantity = builder.quantity;
        this.currency = builder.currency;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getItemId() {
        return itemId;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public double getPrice() {
        return price;
    }

    public long getQuantity() {
        return quantity;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public EventPayload getPayload() {
        // Every field goes into the map, unset ones as null and price and quantity as Double and
        // Long, where the tracker's own payload leaves out null or empty values and adds price and
        // quantity as text.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("ti_id", itemId);
        values.put("ti_sk", sku);
        values.put("ti_nm", name);
        values.put("ti_ca", category);
        values.put("ti_pr", price);
        values.put("ti_qu", quantity);
        values.put("ti_cu", currency);
        return new EventPayload("ti", values);
    }

    public static final class Builder {
        private String itemId;
        private String sku;
        private String name;
        private String category;
        private Double price;
        private Long quantity;
        private String currency;

        public Builder itemId(String itemId) {
            this.itemId = itemId;
            return this;
        }

        public Builder sku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public Builder price(double price) {
            this.price = price;
            return this;
        }

        public Builder quantity(long quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder currency(String currency) {
            this.currency = currency;
            return this;
        }

        /** The sku, price and quantity are required, as in the real tracker. */
        public EcommerceTransactionItem build() {
            if (sku == null || sku.isEmpty()) {
                throw new IllegalArgumentException("sku cannot be empty");
            }
            if (price == null) {
                throw new IllegalArgumentException("price cannot be null");
            }
            if (quantity == null) {
                throw new IllegalArgumentException("quantity cannot be null");
            }
            return new EcommerceTransactionItem(this);
        }
    }
}
