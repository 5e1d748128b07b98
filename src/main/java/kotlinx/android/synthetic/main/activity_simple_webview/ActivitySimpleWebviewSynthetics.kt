// Hand-written stand-in for the Kotlin Android Extensions synthetics of
// res/layout/activity_simple_webview.xml (that compiler plugin no longer exists on Kotlin 2):
// one property per id the activity uses, each a findViewById.
package kotlinx.android.synthetic.main.activity_simple_webview

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import com.dalratro.dalratro.R

val Activity.txt_title_page: TextView get() = findViewById(R.id.txt_title_page)
/**
 * Each read returns the same WebView object from the content view, so settings made through one
 * read remain for the next.
 */
val Activity.webview: WebView get() = findViewById(R.id.webview)
