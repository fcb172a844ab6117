package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.module.utility.android.extension.string

/**
 * Loads one stored glovebox document by its id, again whenever the stored documents change.
 */
class DocumentLoaderCallbacks(
    private val context: Context,
    private val listener: Listener
) : LoaderManager.LoaderCallbacks<Document> {

    companion object {
        private const val KEY_DOCUMENT_ID = "DOCUMENT_ID"

        fun newArguments(documentId: String): Bundle = Bundle().apply {
            putString(KEY_DOCUMENT_ID, documentId)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Document> =
        EntityLoader(context, Document::class.java, args.string(KEY_DOCUMENT_ID))

    /** A document no longer stored (deleted) is reported as null. */
    override fun onLoadFinished(loader: Loader<Document>, data: Document?) {
        listener.onDocumentLoaded(data)
    }

    override fun onLoaderReset(loader: Loader<Document>) {
    }

    interface Listener {

        fun onDocumentLoaded(doc: Document?)
    }
}
