/*
 * Checks that the quote summary, form generation result and locality are all present before
 * binding the booking sections. The first missing one shows a load error and logs its own message.
 */
package com.dalratro.dalratro.booking_native.ui

import app.util2.AppLogger

internal class ValidateBookingCallback(
    private val activity: NativeBookingActivity,
    private val localityValid: Boolean
) : (NativeBookingActivity) -> Unit {

    override operator fun invoke(it: NativeBookingActivity) {
        // The checks run in order, so with both quoteSummary null and localityValid false only the
        // quote summary error is logged.
        if (activity.quoteSummary == null) {
            activity.showLoadError()
            AppLogger.logError(activity.className, "Error: QuoteSummaryResponse is null")
        } else if (activity.generationResult == null) {
            activity.showLoadError()
            AppLogger.logError(activity.className, "Error: BookingFormGenerationResponse or its result is null")
        } else if (!localityValid) {
            activity.showLoadError()
            AppLogger.logError(activity.className, "Error: LocalityJv is null")
        } else {
            activity.bindSectionViews()
        }
    }
}
