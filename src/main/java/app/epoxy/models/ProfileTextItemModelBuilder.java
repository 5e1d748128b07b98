/*
 * Chainable setters for an id, a title and a subtitle, each returning the builder.
 */
package app.epoxy.models;

public interface ProfileTextItemModelBuilder {
  ProfileTextItemModelBuilder id(CharSequence key);

  ProfileTextItemModelBuilder setTitle(String title);

  ProfileTextItemModelBuilder setSubtitle(String subtitle);
}
