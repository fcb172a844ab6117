/*
 * Loads Document rows whose type is one of the requested types, then passes on those that match an
 * asset to a Listener. onCreateLoader reads the Bundle built by newArguments and keeps the asset
 * id and the include flag in fields. It also builds an IN selection with one placeholder per type.
 * onLoadFinished filters with those fields, so onCreateLoader must run first on the same instance.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.module.utility.android.extension.boolean
import io.moj.mobile.module.utility.android.extension.string
import io.moj.mobile.module.utility.android.extension.stringArray
import kotlin.properties.Delegates

class DocumentsLoaderCallbacks(
        private val context: Context,
        private val listener: Listener
) : LoaderManager.LoaderCallbacks<List<Document>> {

    companion object {

        fun newArguments(assetId: String?, documentTypes: Array<String>, includeDocumentsWithoutAssetIds: Boolean): Bundle {
            val bundle = Bundle()
            bundle.putStringArray(KEY_DOCUMENT_TYPE, documentTypes)
            bundle.putString(KEY_ASSET_ID, assetId)
            bundle.putBoolean(KEY_INCLUDE_DOCS_WITHOUT_ASSES_IDS, includeDocumentsWithoutAssetIds)
            return bundle
        }

        private const val KEY_DOCUMENT_TYPE = "DOCUMENT_TYPE"
        private const val KEY_ASSET_ID = "ASSET_ID"
        private const val KEY_INCLUDE_DOCS_WITHOUT_ASSES_IDS = "INCLUDE_DOCS_WITHOUT_ASSES_IDS"
    }

    /**
     * Both fields are set only in onCreateLoader. Reading either one earlier throws, because
     * lateinit and Delegates.notNull both reject access before assignment.
     */
    private lateinit var assetId: String
    private var includeDocumentsWithoutAssetIds: Boolean by Delegates.notNull()

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<Document>> {
        assetId = args.string(KEY_ASSET_ID)
        includeDocumentsWithoutAssetIds = args.boolean(KEY_INCLUDE_DOCS_WITHOUT_ASSES_IDS)
        val documentType = args.stringArray(KEY_DOCUMENT_TYPE)
        return ListLoader(context, Document::class.java)
                .withSelection(getSelectionStatement(
                        documentType
                ), *documentType)
    }

    override fun onLoadFinished(loader: Loader<List<Document>>, data: List<Document>?) {
        (data?.let {
            // A document with a non-null asset id list is kept only if that list contains assetId,
            // whatever the flag says. A document with null assetIds is kept only when
            // includeDocumentsWithoutAssetIds is true. Null data yields an empty list for the
            // listener.
            it.filter {
                it.assetIds?.contains(assetId) ?: includeDocumentsWithoutAssetIds
            }
        } ?: emptyList()).let {
            listener.onDocumentsLoaded(it)
        }
    }

    override fun onLoaderReset(loader: Loader<List<Document>>) {

    }

    /**
     * Emits one ? per type, separated by commas and closed by a parenthesis. For example, three
     * types give type IN(?,?,?), which matches the spread documentType args.
     */
    private fun getSelectionStatement(selectionStatement: Array<String>): String {
        var selection = "type IN("
        val iterator = selectionStatement.iterator()
        while (iterator.hasNext()) {
            iterator.next()
            selection += "?${if (iterator.hasNext()) "," else ")"}"
        }
        return selection
    }

    interface Listener {

        fun onDocumentsLoaded(documents: List<Document>)
    }
}
