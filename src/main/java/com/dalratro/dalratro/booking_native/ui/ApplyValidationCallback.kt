/*
 * Handles a booking form validation response once it arrives. It clears the loading state, then
 * shows a load error, applies field validation, or only logs, depending on what the response
 * holds.
 */
package com.dalratro.dalratro.booking_native.ui

import android.widget.LinearLayout
import com.dalratro.dalratro.model.booking.BookingFormValidationResponseModel
import app.epoxy.models.ViewIds
import app.util2.AppLogger

internal class ApplyValidationCallback(
    private val activity: NativeBookingActivity,
    private val response: BookingFormValidationResponseModel?
) : (NativeBookingActivity) -> Unit {
    override operator fun invoke(it: NativeBookingActivity) {
        activity.applyLoadingState(isLoading = false)
        when {
            // A non-null error wins even when a result is also present. A null response, or one
            // with neither field set, only logs a warning.
            response?.error != null -> {
                activity.showLoadError()
                AppLogger.logWarning(activity.className, "Validation response contains errors")
            }
            response?.result != null -> response.result.let {
                activity.apply {
                    val fields = applyValidation(
                        findCachedView(ViewIds.generalForm) as LinearLayout, it

                    )
                    handleValidation(it, fields)
                    // Payment processing opens only when the form is valid after handleValidation
                    // has processed the fields.
                    if (isFormValid()) openPaymentProcessing()
                }
            }
            else -> {
                AppLogger.logWarning(activity.className, "Validation response is null")
            }
        }
    }
}
