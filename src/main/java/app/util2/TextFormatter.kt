/*
 * Provides string helpers for form input and server-supplied HTML. These cover email trimming and
 * checks, HTML parsing into Spanned across API levels, joining localized labels, and regex passes
 * that remove or rewrite specific tags. Most strip passes match only exact lower-case tags without
 * attributes; img and span also match attributes. Callers chain the passes to reach the markup
 * they need. No helper keeps state.
 */
package app.util2

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Patterns
import com.dalratro.dalratro.R
import java.util.HashMap
import java.util.Locale

object TextFormatter {
    fun trimEmail(email: String): String {
        val email = email.toLowerCase(Locale.ROOT)
        var startIndex = 0
        var endIndex = email.length - 1
        var charStartCheck = true
        while (startIndex <= endIndex) {
            val charToCheck = if (charStartCheck) email[startIndex] else email[endIndex]
            val check = charToCheck <= ' '
            if (charStartCheck) {
                if (!check) charStartCheck = false else startIndex++
            } else {
                if (!check) break else endIndex--
            }
        }
        // The substring function is used to split the string out of the start and end index after the
        // loop ends to find out and return the resultant string.
        return email.subSequence(startIndex, endIndex + 1).toString()
    }

    /**
     * API 24 added the flags overload. FROM_HTML_MODE_LEGACY keeps the block spacing of the older
     * single-argument call, so output matches across versions.
     */
    fun parseHtml(source: String): Spanned {
        val spanned: Spanned
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("deprecation")
            spanned = Html.fromHtml(source)
        }
        return spanned
    }

    /**
     * Each known type's label is prefixed with " + " and the first three characters are cut at the
     * end. So ["bus", "x", "train"] gives the bus label, " + ", then the train label. Unknown
     * types are dropped, duplicates repeat, and no known types give "".
     */
    fun vehicleTypeLabels(context: Context, vehicleTypes: List<String>): String {
        var types: String = ""
        val typeLabels: MutableMap<String, String> = HashMap()
        typeLabels["bus"] = context.getString(R.string.quaridex_vehicletype_bus)
        typeLabels["train"] = context.getString(R.string.quaridex_vehicletype_train)
        typeLabels["auto"] = context.getString(R.string.quaridex_vehicletype_auto)
        typeLabels["ferry"] = context.getString(R.string.quaridex_vehicletype_ferry)
        for (vehicleType in vehicleTypes) {
            if (typeLabels.containsKey(vehicleType)) {
                val label = typeLabels[vehicleType]!!
                types += " + $label"
            }
        }
        return if (types.length > 3) types.substring(3) else ""
    }

    fun isValidEmail(target: CharSequence): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    /**
     * Only length is checked: six or more characters of any kind pass.
     */
    fun isValidPassword(password: String): Boolean {
        return !TextUtils.isEmpty(password) && password.length >= 6
    }

    /**
     * The leading items are rendered by List.toString as "[a, b]". The regex drops the first and
     * last characters, the brackets, and then the localized "and" plus the last item follow,
     * giving "a, b and c". Null or empty lists give "", and a single item is returned unchanged.
     */
    fun joinWithAnd(context: Context, list: List<String>?): String {
        val listSize = if (list == null) 0 else list.size
        var concatenated = ""
        if (listSize != 0) {
            if (listSize == 1) {
                concatenated = list!![0]
            } else {
                val sizeMinusOne = listSize - 1
                concatenated = list!!.subList(0,sizeMinusOne).toString()
                concatenated = Regex("^.|.\$").replace(concatenated, "")
                concatenated = "$concatenated ${context.getString(R.string.nativebooking_deeplink_notice_and)} ${list[sizeMinusOne]}"
            }
        }
        return concatenated
    }

    fun stripBoldTags(value: String): String {
        var stripped = Regex("<b>").replace(value, "")
        stripped = Regex("</b>").replace(stripped, "")
        return stripped
    }

    fun stripDivTags(value: String): String {
        var stripped = Regex("<div>").replace(value, "")
        stripped = Regex("</div>").replace(stripped, "")
        return stripped
    }

    fun stripImgTags(value: String): String {
        // The lazy .+? stops at the first >, so each img tag is removed on its own. A tag that
        // spans lines is not matched, because . excludes newlines.
        var stripped = Regex("<img.+?>").replace(value, "")
        stripped = Regex("</img>").replace(stripped, "")
        return stripped
    }

    /**
     * Each closing li becomes a newline, so "<ul><li>A</li><li>B</li></ul>" gives "A\nB\n", with a
     * trailing newline.
     */
    fun listToText(value: String): String {
        var stripped = Regex("<li>").replace(value, "")
        stripped = Regex("<ul>").replace(stripped, "")
        stripped = Regex("</ul>").replace(stripped, "")
        stripped = Regex("</li>").replace(stripped, "\n")
        return stripped
    }


    /**
     * Only \n is removed; any \r characters stay.
     */
    fun stripNewlines(value: String): String {
        return Regex("\\n").replace(value, "")
    }

    fun stripParagraphTags(value: String): String {
        var stripped = Regex("<p>").replace(value, "")
        stripped = Regex("</p>").replace(stripped, "")
        return stripped
    }

    fun stripStrongTags(value: String): String {
        var stripped = Regex("<strong>").replace(value, "")
        stripped = Regex("</strong>").replace(stripped, "")
        return stripped
    }

    fun stripSpanTags(value: String): String {
        // Order matters. Spans with that class are removed together with their content first;
        // otherwise the generic pass would strip only their tags and leave the content. Next,
        // other opening spans go, closing spans become <br>, and style blocks are removed along
        // with their CSS. [\s\S] lets these matches cross newlines.
        var stripped = Regex("<span class='agaHidden-accessible'([\\s\\S]+?)</span>").replace(value, "")
        stripped = Regex("<span.+?>").replace(stripped, "")
        stripped = Regex("</span>").replace(stripped, "<br>")
        return Regex("<style([\\s\\S]+?)</style>").replace(stripped, "")
    }

    /**
     * Opening divs vanish and closing divs become <br>, so "<div>A</div><div>B</div>" gives
     * "A<br>B<br>".
     */
    fun divToLineBreaks(value: String): String {
        var updated = Regex("<div>").replace(value, "")
        updated = Regex("</div>").replace(updated, "<br>")
        return updated
    }

    /**
     * Has to run before divToLineBreaks or stripDivTags, which remove the sequences it looks for.
     * "Label:</div><div>Value" becomes "Label: Value", and a div boundary before strong becomes a
     * blank line before the next bold label.
     */
    fun formatDetailLabels(value: String): String {
        var formatted = Regex(":</div><div>").replace(value, ": ")
        formatted = Regex("</div><div><strong>").replace(formatted, "<br><br><strong>")
        return formatted
    }
}
