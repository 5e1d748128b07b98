/*
 * Declares a profile row's id key, title and subtitle, spacer and chevron flags, an integer cell
 * type and one click handler, all received by an implementing model.
 */
package app.epoxy.models;

import android.view.View;

/**
 * Chainable setters for a profile row; each returns the builder. The boxed Boolean and Integer
 * parameters accept null.
 */
public interface ProfileItemModelBuilder {
  ProfileItemModelBuilder id(CharSequence key);

  ProfileItemModelBuilder setAddSpacer(Boolean addSpacer);

  ProfileItemModelBuilder setTitle(String title);

  ProfileItemModelBuilder setSubtitle(String subtitle);

  ProfileItemModelBuilder setAddChevron(Boolean addChevron);

  ProfileItemModelBuilder setCellType(Integer cellType);

  ProfileItemModelBuilder setOnClick(View.OnClickListener onClick);
}
