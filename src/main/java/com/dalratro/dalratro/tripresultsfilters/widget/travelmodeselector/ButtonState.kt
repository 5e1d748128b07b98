/*
 * Lists the three states a selector button can be in.
 */
package com.dalratro.dalratro.tripresultsfilters.widget.travelmodeselector

enum class ButtonState {
  Deactivated,
  Off,
  On
}
