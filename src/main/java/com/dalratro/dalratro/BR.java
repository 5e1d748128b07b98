/*
 * Maps each data-binding variable name to a distinct int that binding code passes to setVariable.
 * _all, 0, is the id the data-binding library uses to signal a change to every property.
 */
package com.dalratro.dalratro;

/**
 * Ids of the variables declared in the app's data-binding layouts, as the binding classes and the
 * Epoxy binding models use them (setVariable(id, value)).
 */
public class BR {
  public static final int _all = 0;
  public static final int addChevron = 1;
  public static final int addSpacer = 2;
  public static final int cellType = 3;
  public static final int email = 4;
  public static final int initial = 5;
  public static final int isActive = 6;
  public static final int item = 7;
  public static final int legalClick = 8;
  public static final int logInClick = 9;
  public static final int message = 10;
  public static final int onClick = 11;
  public static final int pointsTitle = 12;
  public static final int privacyClick = 13;
  public static final int signUpClick = 14;
  public static final int subtitle = 15;
  public static final int termsClick = 16;
  public static final int text = 17;
  public static final int title = 18;
  public static final int url = 19;
  public static final int userName = 20;
  public static final int versionText = 21;
  /**
   * copyClick breaks the alphabetical order with 22. Ids must stay distinct, since a clash would
   * route a value to the wrong variable.
   */
  public static final int copyClick = 22;
}
