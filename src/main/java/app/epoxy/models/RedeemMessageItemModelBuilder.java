/*
 * Chainable contract for a one-message model, where each method returns the builder.
 */
package app.epoxy.models;

public interface RedeemMessageItemModelBuilder {
  RedeemMessageItemModelBuilder id(CharSequence key);

  RedeemMessageItemModelBuilder setMessage(String message);
}
