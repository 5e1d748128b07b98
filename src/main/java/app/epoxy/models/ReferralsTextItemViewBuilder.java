/*
 * Chainable builder contract for the text row: an id and its text.
 */
package app.epoxy.models;

public interface ReferralsTextItemViewBuilder {
  ReferralsTextItemViewBuilder id(CharSequence key);

  ReferralsTextItemViewBuilder setText(String text);
}
