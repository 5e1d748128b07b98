/*
 * Links a Material TabLayout to a ViewPager through setupWithViewPager, and carries one extra
 * page-change listener. The two setters meet through the viewPager and pageChangeListener fields,
 * so the listener may be set before or after the pager.
 */
package com.dalratro.dalratro.mytrips.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/**
 * Tab strip over a ViewPager: one tab per page (titles from the adapter's page titles), the
 * selected tab follows the pager and a tab tap switches the page.
 */
class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.tabStyle
) : TabLayout(context, attrs, defStyleAttr) {

    private var viewPager: ViewPager? = null
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    /** With true, the tabs share the full width equally. */
    fun setDistributeEvenly(distributeEvenly: Boolean) {
        if (distributeEvenly) {
            // Fixed mode with fill gravity splits the width equally. Scrollable mode leaves the
            // gravity as it was.
            tabMode = MODE_FIXED
            tabGravity = GRAVITY_FILL
        } else {
            tabMode = MODE_SCROLLABLE
        }
    }

    fun setViewPager(viewPager: ViewPager) {
        this.viewPager = viewPager
        setupWithViewPager(viewPager)
        // A listener set before the pager arrives is attached here.
        pageChangeListener?.let { viewPager.addOnPageChangeListener(it) }
    }

    /** The listener told about page changes of the pager (in place of any earlier one). */
    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        // The old listener is removed first, so two listeners are never both called.
        pageChangeListener?.let { viewPager?.removeOnPageChangeListener(it) }
        pageChangeListener = listener
        viewPager?.addOnPageChangeListener(listener)
    }
}
