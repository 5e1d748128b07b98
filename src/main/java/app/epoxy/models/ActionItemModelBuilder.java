/*
 * Declares a chainable builder contract for an action item model, where every method returns the
 * builder so that the id, content, state and click setup fit in one expression.
 */
package app.epoxy.models;

import android.view.View;

public interface ActionItemModelBuilder {
  ActionItemModelBuilder id(CharSequence key);

  ActionItemModelBuilder setIconRes(Integer iconRes);

  ActionItemModelBuilder setHint(String hint);

  ActionItemModelBuilder setLabel(String label);

  ActionItemModelBuilder setEnabled(Boolean enabled);

  ActionItemModelBuilder setLoading(Boolean loading);

  ActionItemModelBuilder setOnClick(View.OnClickListener onClick);

  ActionItemModelBuilder setTitle(String title);
}
