package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import android.net.Uri
import io.moj.mobile.android.motion.data.model.values.Image
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType

/**
 * The document's photo: a local file ("file://...") until it is uploaded, then the stored image's
 * id.
 */
class DocumentPhotoMenuItem(
    var imageUri: Uri? = null
) : DocumentMenuItem(DocumentMenuItemType.PHOTO) {

    /**
     * The uploaded image; setting it points [imageUri] at the stored image.
     */
    var image: Image? = null
        set(value) {
            field = value
            value?.id?.let { imageUri = Uri.parse(it) }
        }
}
