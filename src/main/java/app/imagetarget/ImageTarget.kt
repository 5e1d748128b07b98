package app.imagetarget

import android.graphics.drawable.Drawable

/**
 * interface to represent a target for images
 *
 */
interface ImageTarget {
    /**
     * Each callback may receive null, so implementations must handle a missing drawable.
     */
    fun onStart(drawable: Drawable?)
    fun onError(error: Drawable?)
    fun onSuccess(result: Drawable?)
}
