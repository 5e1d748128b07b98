/*
 * Maps inflated layouts of the app to their generated data binding classes, and converts between
 * layout ids, view tags and binding variable names. getDataBinder turns an R.layout id into a
 * small local index through layoutIds, then checks the view's tag against the expected
 * "layout/<name>_0" string before constructing the binding. getLayoutId and convertBrIdToString
 * answer the reverse lookups from two holder tables built on first use. collectDependencies names
 * the mappers of the libraries whose bindings the app also uses. layoutIds, the switch in
 * getDataBinder and InnerLayoutIdLookup must list the same 19 layouts with matching indices.
 */
package com.dalratro.dalratro;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.ActivityProfileBinding;
import app.databinding.ActivityRedeemBinding;
import app.databinding.ActivityReferralsPointsBinding;
import app.databinding.ButtonsBinding;
import app.databinding.EpoxyLayoutProfileReferralInviteItemBinding;
import app.databinding.EpoxyLayoutProfileUserSummaryItemBinding;
import app.databinding.EpoxyLayoutReferralsItemBinding;
import app.databinding.EpoxyLayoutReferralsShareItemBinding;
import app.databinding.EpoxyLayoutReferralsTextItemBinding;
import app.databinding.EpoxyLayoutRedeemItemBinding;
import app.databinding.EpoxyLayoutRedeemMessageItemBinding;
import app.databinding.EpoxyLayoutRedeemTitleItemBinding;
import app.databinding.EpoxyLayoutReferralsInviteItemBinding;
import app.databinding.PendingPointsBinding;
import app.databinding.PointsItemBinding;
import app.databinding.ProfileDetailBinding;
import app.databinding.ProfileTitleBinding;
import app.databinding.TextLabelBinding;
import app.databinding.TitleLabelBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Maps each R.layout id this mapper handles to an index from 1 to 19, used by the switch in
   * getDataBinder. SparseIntArray.get returns 0 for a missing key, which is why the indices start
   * at 1: a result of 0 means the layout is not one of these.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(19);

  static {
    // Each index here must match its case label in getDataBinder, and each layout also needs a tag
    // entry in InnerLayoutIdLookup. Adding a layout means changing all three places.
    layoutIds.put(com.dalratro.dalratro.R.layout.activity_profile, 1);
    layoutIds.put(com.dalratro.dalratro.R.layout.activity_redeem, 2);
    layoutIds.put(com.dalratro.dalratro.R.layout.activity_referrals_points, 3);
    layoutIds.put(com.dalratro.dalratro.R.layout.circle_progress_bar_widget, 4);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_profile_footer_item, 5);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_profile_item, 6);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_profile_log_in_item, 7);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_profile_referral_invite_item, 8);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_profile_user_summary_item, 9);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_redeem_item, 10);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_redeem_message_item, 11);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_redeem_title_item, 12);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_referrals_invite_item, 13);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_referrals_item, 14);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_referrals_share_item, 15);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_referrals_text_item, 16);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_referrals_title_item, 17);
    layoutIds.put(com.dalratro.dalratro.R.layout.epoxy_layout_referrals_title_small_item, 18);
    layoutIds.put(com.dalratro.dalratro.R.layout.referral_points_item, 19);
  }

  /**
   * Returns the mappers of the data binding base adapters and of Epoxy's data binding support,
   * sized for exactly those two, so that their bindings resolve alongside the app's own.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.airbnb.epoxy.databinding.DataBinderMapperImpl());
    return result;
  }

  /**
   * Returns a binding only when layoutId is in layoutIds and the view's tag names that same
   * layout. An unknown layout yields null. A known layout with no tag throws RuntimeException, and
   * a known layout with a different tag throws IllegalArgumentException naming the tag it
   * received.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.activity_redeem gives 2, so case 2 accepts only the tag
    // "layout/activity_redeem_0" and builds ActivityRedeemBinding.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only for known layouts, so views of other layouts never reach the null
      // check.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Cases 4 to 7 and 17 to 19 build classes that are not named after their layouts. For
      // example, circle_progress_bar_widget gives PendingPointsBinding and referral_points_item
      // gives ProfileTitleBinding. Look up the class named in a case rather than one derived from
      // the layout name.
      switch(localizedLayoutId) {
        case  1: {
          // The match is exact, suffix included. Any other string, even one naming another layout
          // from this table, throws instead of falling through to another case.
          if ("layout/activity_profile_0".equals(tag)) {
            return new ActivityProfileBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_profile is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_redeem_0".equals(tag)) {
            return new ActivityRedeemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_redeem is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/activity_referrals_points_0".equals(tag)) {
            return new ActivityReferralsPointsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_referrals_points is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/circle_progress_bar_widget_0".equals(tag)) {
            return new PendingPointsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for circle_progress_bar_widget is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/epoxy_layout_profile_footer_item_0".equals(tag)) {
            return new PointsItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_profile_footer_item is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/epoxy_layout_profile_item_0".equals(tag)) {
            return new ProfileDetailBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_profile_item is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/epoxy_layout_profile_log_in_item_0".equals(tag)) {
            return new ButtonsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_profile_log_in_item is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/epoxy_layout_profile_referral_invite_item_0".equals(tag)) {
            return new EpoxyLayoutProfileReferralInviteItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_profile_referral_invite_item is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/epoxy_layout_profile_user_summary_item_0".equals(tag)) {
            return new EpoxyLayoutProfileUserSummaryItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_profile_user_summary_item is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/epoxy_layout_redeem_item_0".equals(tag)) {
            return new EpoxyLayoutRedeemItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_redeem_item is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/epoxy_layout_redeem_message_item_0".equals(tag)) {
            return new EpoxyLayoutRedeemMessageItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_redeem_message_item is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/epoxy_layout_redeem_title_item_0".equals(tag)) {
            return new EpoxyLayoutRedeemTitleItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_redeem_title_item is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/epoxy_layout_referrals_invite_item_0".equals(tag)) {
            return new EpoxyLayoutReferralsInviteItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_referrals_invite_item is invalid. Received: " + tag);
        }
        case  14: {
          if ("layout/epoxy_layout_referrals_item_0".equals(tag)) {
            return new EpoxyLayoutReferralsItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_referrals_item is invalid. Received: " + tag);
        }
        case  15: {
          if ("layout/epoxy_layout_referrals_share_item_0".equals(tag)) {
            return new EpoxyLayoutReferralsShareItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_referrals_share_item is invalid. Received: " + tag);
        }
        case  16: {
          if ("layout/epoxy_layout_referrals_text_item_0".equals(tag)) {
            return new EpoxyLayoutReferralsTextItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_referrals_text_item is invalid. Received: " + tag);
        }
        case  17: {
          if ("layout/epoxy_layout_referrals_title_item_0".equals(tag)) {
            return new TextLabelBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_referrals_title_item is invalid. Received: " + tag);
        }
        case  18: {
          if ("layout/epoxy_layout_referrals_title_small_item_0".equals(tag)) {
            return new TitleLabelBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for epoxy_layout_referrals_title_small_item is invalid. Received: " + tag);
        }
        case  19: {
          if ("layout/referral_points_item_0".equals(tag)) {
            return new ProfileTitleBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for referral_points_item is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutIds has no entry for layoutId, because every case either returns or
    // throws.
    return null;
  }

  /**
   * Overload for a layout inflated into several root views. No layout here is handled this way. A
   * null or empty array returns null. For a known layout it only demands a tag on the first view,
   * throwing when that tag is missing, and then returns null just as for an unknown layout.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Checked first, so views[0] is read only when at least one view exists.
    if(views == null || views.length == 0) {
      return null;
    }
    if(layoutIds.get(layoutId) > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /** "layout/<name>_0" tag of each layout above, back to its R.layout id; 0 when unknown. */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
    // The unboxing is guarded, so a tag missing from the table returns 0 instead of throwing a
    // NullPointerException.
    return layoutId == null ? 0 : layoutId;
  }

  /** Name of a BR variable id, or null when the id is not one of this app's. */
  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * Holder class whose table is built on the first call to convertBrIdToString, because the JVM
   * initialises a nested class only when it is first used. The capacity of 23 equals the number of
   * entries put below.
   */
  private static class InnerBrLookup {
    static final android.util.SparseArray<String> sKeys = new android.util.SparseArray<String>(23);

    static {
      // _all is listed like any other id so that it, too, converts to its name.
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.addChevron, "addChevron");
      sKeys.put(BR.addSpacer, "addSpacer");
      sKeys.put(BR.cellType, "cellType");
      sKeys.put(BR.email, "email");
      sKeys.put(BR.initial, "initial");
      sKeys.put(BR.isActive, "isActive");
      sKeys.put(BR.item, "item");
      sKeys.put(BR.legalClick, "legalClick");
      sKeys.put(BR.logInClick, "logInClick");
      sKeys.put(BR.message, "message");
      sKeys.put(BR.onClick, "onClick");
      sKeys.put(BR.pointsTitle, "pointsTitle");
      sKeys.put(BR.privacyClick, "privacyClick");
      sKeys.put(BR.signUpClick, "signUpClick");
      sKeys.put(BR.subtitle, "subtitle");
      sKeys.put(BR.termsClick, "termsClick");
      sKeys.put(BR.text, "text");
      sKeys.put(BR.title, "title");
      sKeys.put(BR.url, "url");
      sKeys.put(BR.userName, "userName");
      sKeys.put(BR.versionText, "versionText");
      sKeys.put(BR.copyClick, "copyClick");
    }
  }

  /**
   * Holder for getLayoutId, built on first use. It is the reverse of layoutIds, keyed by tag
   * rather than by index, with the same 19 layouts, so a layout added to one must also be added to
   * the other.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(19);

    static {
      // Example: getLayoutId("layout/epoxy_layout_redeem_item_0") returns
      // R.layout.epoxy_layout_redeem_item, which layoutIds maps to index 10 and case 10 turns into
      // EpoxyLayoutRedeemItemBinding.
      sKeys.put("layout/activity_profile_0", com.dalratro.dalratro.R.layout.activity_profile);
      sKeys.put("layout/activity_redeem_0", com.dalratro.dalratro.R.layout.activity_redeem);
      sKeys.put("layout/activity_referrals_points_0", com.dalratro.dalratro.R.layout.activity_referrals_points);
      sKeys.put("layout/circle_progress_bar_widget_0", com.dalratro.dalratro.R.layout.circle_progress_bar_widget);
      sKeys.put("layout/epoxy_layout_profile_footer_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_profile_footer_item);
      sKeys.put("layout/epoxy_layout_profile_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_profile_item);
      sKeys.put("layout/epoxy_layout_profile_log_in_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_profile_log_in_item);
      sKeys.put("layout/epoxy_layout_profile_referral_invite_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_profile_referral_invite_item);
      sKeys.put("layout/epoxy_layout_profile_user_summary_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_profile_user_summary_item);
      sKeys.put("layout/epoxy_layout_redeem_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_redeem_item);
      sKeys.put("layout/epoxy_layout_redeem_message_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_redeem_message_item);
      sKeys.put("layout/epoxy_layout_redeem_title_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_redeem_title_item);
      sKeys.put("layout/epoxy_layout_referrals_invite_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_referrals_invite_item);
      sKeys.put("layout/epoxy_layout_referrals_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_referrals_item);
      sKeys.put("layout/epoxy_layout_referrals_share_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_referrals_share_item);
      sKeys.put("layout/epoxy_layout_referrals_text_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_referrals_text_item);
      sKeys.put("layout/epoxy_layout_referrals_title_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_referrals_title_item);
      sKeys.put("layout/epoxy_layout_referrals_title_small_item_0", com.dalratro.dalratro.R.layout.epoxy_layout_referrals_title_small_item);
      sKeys.put("layout/referral_points_item_0", com.dalratro.dalratro.R.layout.referral_points_item);
    }
  }
}
