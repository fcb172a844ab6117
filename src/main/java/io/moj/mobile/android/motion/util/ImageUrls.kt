package io.moj.mobile.android.motion.util

import android.content.Context
import android.net.Uri
import io.moj.java.sdk.Environment

/**
 * Where to read the image [imageUri] of a glovebox document: an id of the image API becomes its
 * address there (images/{id}); a URI that already names where it is (file://, content://,
 * http(s)://) stays as it is.
 */
fun imagesRetrievalApiUrl(environment: Environment, imageUri: String, context: Context): String {
    if (Uri.parse(imageUri).scheme != null) return imageUri
    return "${imagesApiUrl(environment, context).trimEnd('/')}/images/$imageUri"
}
