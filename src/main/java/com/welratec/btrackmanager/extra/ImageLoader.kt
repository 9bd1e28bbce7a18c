/*
 * The drawable is resolved through the context's theme on each call. Resource id 0 never names a
 * resource, so it is skipped.
 */
package com.welratec.btrackmanager.extra

import android.content.Context
import android.widget.ImageView

/** Shows a drawable resource in an image view; 0 leaves the view as it is. */
object ImageLoader {
    fun load(context: Context, imageView: ImageView, imageRes: Int) {
        if (imageRes != 0) imageView.setImageDrawable(context.getDrawable(imageRes))
    }
}
