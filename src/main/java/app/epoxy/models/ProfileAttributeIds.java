/*
 * Exposes two styleable attribute id arrays from the app's resources under profile-specific names.
 */
package app.epoxy.models;

// Attribute resource id arrays.
public final class ProfileAttributeIds {
  public static final int[] profileItemAttrs = com.dalratro.dalratro.R.styleable.CustomTextInputLayout;

  public static final int[] profileLogInAttrs = com.dalratro.dalratro.R.styleable.ScrimInsetsScrollView;
}
