/*
 * Chainable builder contract for a title row: an id and its title.
 */
package app.epoxy.models;

public interface ReferralsTitleItemViewBuilder {
  ReferralsTitleItemViewBuilder id(CharSequence key);

  ReferralsTitleItemViewBuilder setTitle(String title);
}
