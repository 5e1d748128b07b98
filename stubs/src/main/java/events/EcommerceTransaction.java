// Part of the stand-in for the Snowplow Android tracker, under the package names the app uses.
// An e-commerce transaction with its items (Snowplow's EcommerceTransaction).
package events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EcommerceTransaction extends AppEvent {
    private final String orderId;
    private final String affiliation;
    private final double totalValue;
    private final String currency;
    private final List<EcommerceTransactionItem> items;

    private EcommerceTransaction(Builder builder) {
        this.orderId = builder.orderId;
        this.affiliation = builder.affiliation;
        this.totalValue = builder.totalValue;
        this.currency = builder.currency;
        this.items = Collections.unmodifiableList(new ArrayList<>(builder.items));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public double getTotalValue() {
        return totalValue;
    }

    public String getCurrency() {
        return currency;
    }

    public List<EcommerceTransactionItem> getItems() {
        return items;
    }

    @Override
    public EventPayload getPayload() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("tr_id", orderId);
        values.put("tr_af", affiliation);
        values.put("tr_tt", totalValue);
        values.put("tr_cu", currency);
        // Snowplow's transaction sends no such key, and instead tracks each item as its own ti
        // event.
        values.put("tr_items", items.size());
        return new EventPayload("tr", values);
    }

    public static final class Builder {
        private String orderId;
        private String affiliation;
        private Double totalValue;
        private String currency;
        private List<EcommerceTransactionItem> items = new ArrayList<>();

        public Builder orderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder affiliation(String affiliation) {
            this.affiliation = affiliation;
            return this;
        }

        public Builder totalValue(double totalValue) {
            this.totalValue = totalValue;
            return this;
        }

        public Builder currency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder items(List<EcommerceTransactionItem> items) {
            this.items = new ArrayList<>(items);
            return this;
        }

        /** The order id and the total value are required, as in the real tracker. */
        public EcommerceTransaction build() {
            if (orderId == null || orderId.isEmpty()) {
                throw new IllegalArgumentException("orderId cannot be empty");
            }
            if (totalValue == null) {
                throw new IllegalArgumentException("totalValue cannot be null");
            }
            return new EcommerceTransaction(this);
        }
    }
}
