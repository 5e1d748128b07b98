/*
 * Chained setters for the user summary row's id, initial, user name and email; each returns the
 * builder.
 */
package app.epoxy.models;

public interface ProfileUserSummaryItemModelBuilder {
  ProfileUserSummaryItemModelBuilder id(CharSequence key);

  ProfileUserSummaryItemModelBuilder setInitial(String initial);

  ProfileUserSummaryItemModelBuilder setUserName(String userName);

  ProfileUserSummaryItemModelBuilder setEmail(String email);
}
