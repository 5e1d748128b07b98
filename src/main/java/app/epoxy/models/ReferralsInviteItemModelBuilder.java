/*
 * Chainable contract for a referrals invite model with a title and a click listener, where each
 * method returns the builder.
 */
package app.epoxy.models;

import android.view.View;

public interface ReferralsInviteItemModelBuilder {
  ReferralsInviteItemModelBuilder id(CharSequence key);

  ReferralsInviteItemModelBuilder setOnClick(View.OnClickListener onClick);

  ReferralsInviteItemModelBuilder setTitle(String title);
}
