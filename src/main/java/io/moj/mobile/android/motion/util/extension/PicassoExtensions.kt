package io.moj.mobile.android.motion.util.extension

import android.net.Uri
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import io.moj.mobile.android.motion.data.model.values.DisplayDetails

/**
 * Loads an asset's profile image into the target; without one, the target is told at once that
 * there is no image (targets then draw the asset's icon).
 */
fun Picasso.loadFrom(displayDetails: DisplayDetails?, target: Target?) = loadFrom(displayDetails?.profileImageUrl, target)

/** Loads the image at url into the target; a missing url counts as a failed load. */
fun Picasso.loadFrom(url: String?, target: Target?) {
    target ?: return
    // An empty Uri has no handler, so Picasso reports it to the target as a failed load.
    if (url.isNullOrEmpty()) load(Uri.EMPTY).into(target) else load(url).into(target)
}
