/*
 * Maps a booking notice to the title and visual style an AlertView shows. fromNotice lowercases
 * the notice type and hands it to AlertStyle.fromType; each style then answers with color,
 * background and icon resource IDs, falling back to the info look for styles without their own
 * entry.
 */
package ui.alert

import android.content.Context
import com.dalratro.dalratro.R
import com.dalratro.dalratro.model.booking.NoticesModel

data class AlertViewModel(val title: String, val style: AlertStyle) {
    companion object {
        fun fromNotice(noticeModel: NoticesModel): AlertViewModel {
            val title = noticeModel.label
            // Lowercasing makes the match case-insensitive: "Warning" and "WARNING" both become
            // WarningStyle.
            val style = AlertStyle.fromType(noticeModel.type.lowercase())
            return AlertViewModel(title, style)
        }
    }

    sealed class AlertStyle {
        object InfoStyle : AlertStyle()
        object WarningStyle : AlertStyle()
        object ErrorStyle : AlertStyle()
        object PrintStyle : AlertStyle()
        object RichTextStyle : AlertStyle()

        /**
         * Returns a color resource ID; InfoStyle, PrintStyle and RichTextStyle all fall to blue.
         */
        fun getColor(context: Context): Int {
            return when (this) {
                is WarningStyle -> R.color.system_yellow
                is ErrorStyle -> R.color.system_red
                else -> R.color.system_blue
            }
        }
        fun getBackgroundColor(context: Context): Int {
            return when (this) {
                is WarningStyle -> R.color.system_yellow_20
                is ErrorStyle -> R.color.system_red_20
                else -> R.color.system_blue_20
            }
        }
        /**
         * Only WarningStyle has its own icon; ErrorStyle and the rest get the filled info icon.
         */
        fun getIcon(context: Context): Int {
            return when (this) {
                is WarningStyle -> R.drawable.ic_warning
                else -> R.drawable.ic_info_filled
            }
        }

        companion object {
            fun fromType(type: String): AlertStyle {
                // Expects lowercase input; any unrecognized or empty type, such as "notice",
                // becomes InfoStyle rather than failing.
                return when (type) {
                    "info" -> AlertStyle.InfoStyle
                    "warning" -> AlertStyle.WarningStyle
                    "error" -> AlertStyle.ErrorStyle
                    "print" -> AlertStyle.PrintStyle
                    "richtextcontent" -> AlertStyle.RichTextStyle
                    else -> AlertStyle.InfoStyle
                }
            }
        }
    }
}
