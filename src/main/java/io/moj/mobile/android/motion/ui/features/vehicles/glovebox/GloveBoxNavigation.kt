package io.moj.mobile.android.motion.ui.features.vehicles.glovebox

import android.net.Uri
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory

/**
 * How the glovebox screens move on; the activity hosting them implements it.
 */
interface GloveBoxNavigation {

    /**
     * Starts a new document of [category] for the vehicle [vehicleId], with the photo [photoUri]
     * (null: none). A category with subcategories first asks which one.
     */
    fun onShowDocumentCreateScreen(photoUri: Uri?, vehicleId: String?, category: DocumentCategory)

    fun onShowDocumentEditScreen(vehicleId: String?, documentId: String, category: DocumentCategory)

    fun onShowDocumentDisplayScreen(assetId: String?, assetName: String, documentId: String, category: DocumentCategory)

    /** A document was saved (created or updated); [document] is the server's copy of it. */
    fun onDocumentCreated(document: Document?)
}
