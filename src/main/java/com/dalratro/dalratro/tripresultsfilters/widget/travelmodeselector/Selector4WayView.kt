/*
 * Shows four vehicle buttons and colours the five border strips around and between them from each
 * button's state. onFinishInflate sends clicks on the four child layouts to toggleButton with
 * indices 0 to 3. bindVehicles hands the listener, states and vehicle types to
 * TravelModeSelector.initialize, binds each child to its vehicle type, caches the children in that
 * same index order and applies the states. The border pairings place buttons 0 and 1 on top, 2 and
 * 3 at the bottom, 0 and 2 on the left, and 1 and 3 on the right.
 */
package com.dalratro.dalratro.tripresultsfilters.widget.travelmodeselector

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.epoxy.models.ViewIds
import app.travelmode.listener.BorderStateListener
import app.travelmode.listener.TravelModeSelector
import app.util2.ButtonAnimator
import com.dalratro.dalratro.R
import app.filters.FilterListener

class Selector4WayView : TravelModeSelector, BorderStateListener {

  override fun getClassName(): String { return simpleName }
  private val simpleName = Selector4WayView::class.java.simpleName

  /**
   * Delegates with a default style attribute of 0.
   */
  constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

  constructor(context: Context, attributeSet: AttributeSet?, defStyleAttributeSet: Int)
          : super(context, attributeSet, defStyleAttributeSet)

  override fun onFinishInflate() {
    super.onFinishInflate()

    // Wire up button clicks to their respective listeners.

    findViewById<ConstraintLayout>(ViewIds.vehicleA).setOnClickListener { toggleButton(0) }
    findViewById<ConstraintLayout>(ViewIds.vehicleB).setOnClickListener { toggleButton(1) }
    findViewById<ConstraintLayout>(ViewIds.vehicleC).setOnClickListener { toggleButton(2) }
    findViewById<ConstraintLayout>(ViewIds.vehicleD).setOnClickListener { toggleButton(3) }
  } // onFinishInflate

  /**
   * vehicleTypes is read at indices 0 to 3, so it needs at least four entries or an
   * IndexOutOfBoundsException is thrown. Entry i goes to the button that click index i and
   * buttonViews position i also refer to.
   */
  fun bindVehicles(listener: FilterListener, newButtonState: List<ButtonState>, vehicleTypes: ArrayList<String>, animate: Boolean) {
    // Passes this view to the inherited initialize before any child is bound.
    super.initialize(this, listener, newButtonState, vehicleTypes, animate)

    // Bind each button to its vehicle type.

    val buttonA = findViewById<ConstraintLayout>(ViewIds.vehicleA)
    bindVehicleView(buttonA, vehicleTypes[0])
    val buttonB = findViewById<ConstraintLayout>(ViewIds.vehicleB)
    bindVehicleView(buttonB, vehicleTypes[1])
    val buttonC = findViewById<ConstraintLayout>(ViewIds.vehicleC)
    bindVehicleView(buttonC, vehicleTypes[2])
    val buttonD = findViewById<ConstraintLayout>(ViewIds.vehicleD)
    bindVehicleView(buttonD, vehicleTypes[3])

    // Cache button views and initialize button states.

    this.buttonViews = listOf<ConstraintLayout>(
      findViewById<ConstraintLayout>(ViewIds.vehicleA),
      findViewById<ConstraintLayout>(ViewIds.vehicleB),
      findViewById<ConstraintLayout>(ViewIds.vehicleC),
      findViewById<ConstraintLayout>(ViewIds.vehicleD)
    )

    this.applyButtonStates(newButtonState, false)
  }

  /**
   * Sets all five borders at once without animation. Each edge takes its colour from the two
   * buttons it touches, so newButtonStates needs at least four entries.
   */
  override fun setBorderStates(newButtonStates: List<ButtonState>) {
    val topBorder = findViewById<View>(ViewIds.border4wayTop)
    topBorder.setBackgroundResource(
      borderColor(
        0,
        1,
        newButtonStates
      )
    )
    val bottomBorder = findViewById<View>(ViewIds.border4wayBottom)
    bottomBorder.setBackgroundResource(
      borderColor(
        2,
        3,
        newButtonStates
      )
    )
    val leftBorder = findViewById<View>(ViewIds.border4wayLeft)
    leftBorder.setBackgroundResource(
      borderColor(
        0,
        2,
        newButtonStates
      )
    )
    val rightBorder = findViewById<View>(ViewIds.border4wayRight)
    rightBorder.setBackgroundResource(
      borderColor(
        1,
        3,
        newButtonStates
      )
    )
    val centerBorder = findViewById<View>(ViewIds.border4wayCenter)
    centerBorder.setBackgroundResource(centerBorderColor(newButtonStates))
  }

  /**
   * Compares against _buttonStates, so it must run while that still holds the previous states. An
   * edge is animated only when one of its two buttons changed, but the center is always animated
   * because it depends on all four.
   */
  override fun setBorderStatesAnimated(newButtonStates: List<ButtonState>) {
    // Comparing references is enough here because each enum constant exists as a single instance.
    val aChanged = this._buttonStates[0] !== newButtonStates[0]
    val bChanged = this._buttonStates[1] !== newButtonStates[1]
    val cChanged = this._buttonStates[2] !== newButtonStates[2]
    val dChanged = this._buttonStates[3] !== newButtonStates[3]
    if (aChanged || bChanged) {
      val topBorder = findViewById<View>(ViewIds.border4wayTop)
      ButtonAnimator.animateBackgroundColor(
        topBorder,
        borderColor(0, 1, newButtonStates)
      )
    }
    if (cChanged || dChanged) {
      val bottomBorder =
        findViewById<View>(ViewIds.border4wayBottom)
      ButtonAnimator.animateBackgroundColor(
        bottomBorder,
        borderColor(2, 3, newButtonStates)
      )
    }
    if (aChanged || cChanged) {
      val leftBorder = findViewById<View>(ViewIds.border4wayLeft)
      ButtonAnimator.animateBackgroundColor(
        leftBorder,
        borderColor(0, 2, newButtonStates)
      )
    }
    if (bChanged || dChanged) {
      val rightBorder =
        findViewById<View>(ViewIds.border4wayRight)
      ButtonAnimator.animateBackgroundColor(
        rightBorder,
        borderColor(1, 3, newButtonStates)
      )
    }
    val centerBorder = findViewById<View>(ViewIds.border4wayCenter)
    ButtonAnimator.animateBackgroundColor(
      centerBorder,
      centerBorderColor(newButtonStates)
    )
  }

  /**
   * Both buttons On gives white, exactly one On gives w_wanderblu, and anything else gives
   * w_silver, since the last two branches return the same colour. For example, On and Deactivated
   * give w_wanderblu.
   */
  private fun borderColor(button1Index: Int, button2Index: Int, buttonStates: List<ButtonState>): Int {
    return if (buttonStates[button1Index] == ButtonState.On && buttonStates[button2Index] == ButtonState.On) {
      R.color.white
    } else if (buttonStates[button1Index] == ButtonState.On || buttonStates[button2Index] == ButtonState.On) {
      R.color.w_wanderblu
    } else if (buttonStates[button1Index] == ButtonState.Off || buttonStates[button2Index] == ButtonState.Off) {
      R.color.w_silver
    } else {
      R.color.w_silver
    }
  }

  /**
   * Exactly one On, or two On placed diagonally (at 0 and 3, or at 1 and 2), gives w_wanderblu.
   * Any other case with two or more On gives white. No On gives w_silver, except for an empty
   * list, where every count is 0 and the result is white. For example, On, On, Off, Off is not
   * diagonal, so it gives white.
   */
  private fun centerBorderColor(buttonStates: List<ButtonState>): Int {
    var onCount = 0
    var offCount = 0
    var disabledCount = 0
    for (buttonState in buttonStates) {
      when (buttonState) {
        ButtonState.On -> {
          onCount++
        }
        ButtonState.Off -> {
          offCount++
        }
        ButtonState.Deactivated -> {
          disabledCount++
        }
      }
    }
    return if (onCount == 1) {
      R.color.w_wanderblu
    } else if (onCount == 2 && buttonStates[0] == ButtonState.On && buttonStates[3] == ButtonState.On) {
      R.color.w_wanderblu
    } else if (onCount == 2 && buttonStates[1] == ButtonState.On && buttonStates[2] == ButtonState.On) {
      R.color.w_wanderblu
    } else if (onCount >= 2 || offCount <= 0 && disabledCount <= 0) {
      R.color.white
    } else {
      R.color.w_silver
    }
  } // centerBorderColor()

} // class Selector4WayView
