/*
 * Chainable builder contract for the share row: id, url and click listener.
 */
package app.epoxy.models;

import android.view.View;

public interface ReferralsShareItemViewBuilder {
  ReferralsShareItemViewBuilder id(CharSequence key);

  ReferralsShareItemViewBuilder setUrl(String url);

  ReferralsShareItemViewBuilder setOnClick(View.OnClickListener onClick);
}
