/*
 * Chained setters for the log-in row's id and its log-in and sign-up listeners.
 */
package app.epoxy.models;

import android.view.View;

public interface ProfileLogInItemModelBuilder {
  ProfileLogInItemModelBuilder id(CharSequence key);

  ProfileLogInItemModelBuilder setLogInClick(View.OnClickListener logInClick);

  ProfileLogInItemModelBuilder setSignUpClick(View.OnClickListener signUpClick);
}
