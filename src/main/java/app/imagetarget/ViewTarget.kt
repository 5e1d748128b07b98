/*
 * An ImageTarget that also gives back a View of type T.
 */
package app.imagetarget

import android.view.View

interface ViewTarget<T : View> : ImageTarget {
    fun getView(): T
}
