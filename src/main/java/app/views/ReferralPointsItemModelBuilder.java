/*
 * Declares the chained setters that fill a ReferralPointsItemModel, each returning the builder so
 * calls can continue.
 */
package app.views;

import android.view.View;

import kotlin.Pair;

public interface ReferralPointsItemModelBuilder {
    ReferralPointsItemModelBuilder listener(View.OnClickListener listener);
    ReferralPointsItemModelBuilder key(CharSequence key);
    ReferralPointsItemModelBuilder state(Pair<Integer, Integer> state);
}
