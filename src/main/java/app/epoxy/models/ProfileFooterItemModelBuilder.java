/*
 * Declares an id key, the version text and four separate click handlers, for legal, terms, privacy
 * and copy, that an implementing footer model receives.
 */
package app.epoxy.models;

import android.view.View;

/**
 * Chainable setters for the profile footer; each returns the builder.
 */
public interface ProfileFooterItemModelBuilder {
  ProfileFooterItemModelBuilder id(CharSequence key);

  ProfileFooterItemModelBuilder setVersionText(String versionText);

  ProfileFooterItemModelBuilder setLegalClick(View.OnClickListener legalClick);

  ProfileFooterItemModelBuilder setTermsClick(View.OnClickListener termsClick);

  ProfileFooterItemModelBuilder setPrivacyClick(View.OnClickListener privacyClick);

  ProfileFooterItemModelBuilder setCopyClick(View.OnClickListener copyClick);
}
