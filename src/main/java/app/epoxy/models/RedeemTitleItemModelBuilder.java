package app.epoxy.models;

/**
 * Setters return the builder, so calls chain in one expression.
 */
public interface RedeemTitleItemModelBuilder {
  RedeemTitleItemModelBuilder id(CharSequence key);

  RedeemTitleItemModelBuilder setTitle(String title);
}
