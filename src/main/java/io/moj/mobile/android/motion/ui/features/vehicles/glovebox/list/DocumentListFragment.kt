/*
 * Shows the glove-box documents of one asset for a category and its enabled subcategories. From
 * the list the user can add a document through the photo selector, open a document, or long-press
 * to enter a multi-select delete mode. When the view is created, the fragment starts a server sync
 * of those document types and a loader that passes loaded documents to the presenter. The
 * presenter renders the list and reports clicks and selection changes back here. A delete runs
 * through a confirmation dialog whose result arrives in onActivityResult, then removes the
 * selected ids one request at a time and resyncs at the end.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.list

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.DocumentsLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.GloveBoxNavigation
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.enabledSubcategories
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.title
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.category
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.toServerType
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.photo.DocumentPhotoSelectorBaseFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.module.utility.android.extension.setSubtitle
import io.moj.mobile.module.utility.android.extension.setTitleSupport
import io.moj.mobile.module.utility.android.extension.string
import io.moj.mobile.module.utility.android.extension.TAG

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

class DocumentListFragment : DocumentPhotoSelectorBaseFragment(),
    DocumentListPresenter.Listener,
    DocumentsLoaderCallbacks.Listener,
    ActionMode.Callback {

    companion object {
        private val TAG: String = DocumentListFragment::class.java.simpleName

        private const val ARG_ASSET_ID = "ASSET_ID"
        const val ARG_ASSET_NAME = "ASSET_NAME"
        const val ARG_DOCUMENT_CATEGORY = "DOCUMENT_CATEGORY"
        private const val TAG_DIALOG_DELETE_DOCUMENT = "TAG_DIALOG_DELETE_DOCUMENT"

        private const val LOADER_ID_DOCUMENTS = 0
        /**
         * Request code for the delete confirmation dialog; onResume also uses it to point the
         * dialog back at this fragment after recreation.
         */
        private const val REQUEST_CODE_DELETE_DOCUMENT = 1888

        /**
         * The only request code syncData acts on; any other value makes syncData do nothing.
         */
        private const val RC_SYNC_DOCUMENT = 0

        /**
         * The category is stored as its ordinal, so reading it back depends on the enum keeping
         * the same order.
         */
        fun newInstance(assetId: String, assetName: String, documentCategory: DocumentCategory): DocumentListFragment {
            return DocumentListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_DOCUMENT_CATEGORY, documentCategory.ordinal)
                    putString(ARG_ASSET_ID, assetId)
                    putString(ARG_ASSET_NAME, assetName)
                }
            }
        }
    }

    override fun getFragmentOptionMenuLayout(): Int = 0
    /**
     * Read lazily from the arguments; it is null when newInstance was not used to supply it.
     */
    private val assetId: String? by lazy { arguments.string(ARG_ASSET_ID) }
    override fun getFragmentLayout(): Int = R.layout.fragment_document_list
    override fun getFragmentTitle(): Int = 0

    private var deleteMode: ActionMode? = null

    private lateinit var presenter: DocumentListPresenter

    /**
     * The presenter is lateinit and created only here from the inflated view, so any listener or
     * action-mode callback that arrives before this point would throw.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        setTitleSupport(assetName)
        setSubtitle(parentCategory.title(context!!))
        presenter = DocumentListPresenter(view!!, parentCategory, this)
        presenter.setAssetName(assetName)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The sync and the loader both take their types from getDocumentTypesToDisplay, so the
        // server request and the loaded list cover the same categories.
        syncData(RC_SYNC_DOCUMENT)
        val headers = getDocumentTypesToDisplay().toTypedArray()
        val args = DocumentsLoaderCallbacks.newArguments(assetId, headers, false)
        // initLoader reuses a loader with the same id if one exists; onDestroyView destroys it, so
        // each new view gets a fresh loader.
        loaderManager.initLoader(LOADER_ID_DOCUMENTS, args, DocumentsLoaderCallbacks(context!!, this))
    }

    override fun onResume() {
        super.onResume()
        // After recreation, a delete dialog that is still showing is reattached so its result
        // still reaches onActivityResult.
        restoreTargetFragment(TAG_DIALOG_DELETE_DOCUMENT, this, REQUEST_CODE_DELETE_DOCUMENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loaderManager.destroyLoader(LOADER_ID_DOCUMENTS)
    }

    override fun syncData(requestCode: Int) {
        if (requestCode == RC_SYNC_DOCUMENT) {
            // The persisting callback is tagged "GetDocuments" and configured with withDelete for
            // Document; if gloveboxApi is null, no request is sent.
            val callback = DataPersistingCallback<List<Document>>(app, this.TAG, "GetDocuments").withDelete(Document::class.java)
            getKoin().rootScope.get<MojioClient>().gloveboxApi?.getDocuments(getDocumentTypesToDisplay())?.enqueue(callback)
        }
    }

    /**
     * Entered via start() on a long press. Deletion is triggered by the menu item's action view
     * listener, which is why onActionItemClicked just returns false.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        deleteMode = mode
        presenter.enableSelectMode()
        mode.menuInflater.inflate(R.menu.menu_delete, menu)
        menu.findItem(R.id.delete).let {
            it.actionView.setOnClickListener(this::onDeleteDocumentsClick)
        }
        deleteMode!!.setFormattedTitle(presenter.getSelectedDocumentsCount())
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return false
    }

    /**
     * When the count drops to zero, finishing the mode leads to onDestroyActionMode; outside
     * delete mode, selection changes are ignored.
     */
    override fun onDocumentsSelectionChanged(documentsSelected: Int) {
        if (documentsSelected > 0) {
            deleteMode?.setFormattedTitle(documentsSelected)
        } else {
            (deleteMode ?: return).finish()
        }
    }

    /**
     * Clearing the field makes later selection callbacks and the post-delete finish do nothing.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        presenter.disableSelectMode()
        deleteMode = null
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
    }

    /**
     * The dialog is shown only while the fragment has both a context and a fragment manager;
     * otherwise the click is dropped.
     */
    private fun onDeleteDocumentsClick(view: View) {
        context?.let { context ->
            fragmentManager?.let { fm ->
                AlertDialogFragment.Builder(context)
                    .title(R.string.delete_document_alert_title)
                    .message(R.string.delete_document_alert_body_text)
                    .cancelable(true)
                    .positiveButton(getString(R.string.delete_document_alert_positive_button_title))
                    .negativeButton(R.string.cancel)
                    .target(this, REQUEST_CODE_DELETE_DOCUMENT)
                    .show(fm, TAG_DIALOG_DELETE_DOCUMENT)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_DELETE_DOCUMENT -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A fresh iterator at position zero starts the sequential delete chain.
                    deleteDocuments(presenter.selectedDocuments.listIterator())
                }
            }
        }
    }

    /**
     * The function recurses through each request's callback, and hasPrevious is false only before
     * the first next(). For ids [a, b], the first call shows progress and deletes a. Its callback
     * calls again to delete b, and the final call dismisses progress, ends delete mode and
     * resyncs. An empty list shows the progress indicator and then dismisses it at once.
     */
    private fun deleteDocuments(documents: ListIterator<String>) {
        //Show Progress indicator on first delete.
        if (!documents.hasPrevious()) {
            dialogHelper?.showProgress(R.string.deleting)
        }

        if (documents.hasNext()) {
            getKoin().rootScope.get<MojioClient>().gloveboxApi?.deleteDocument(documents.next())
                ?.enqueue(DocumentDeleteCallback(context) { deleteDocuments(documents) })
        } else {
            dialogHelper?.dismissProgress()
            deleteMode?.finish()

            // Sync data after delete request
            syncData(RC_SYNC_DOCUMENT)
        }
    }

    /**
     * Puts the parent first, adds its enabled subcategories, then maps each to its server key.
     * Duplicate keys are removed, so two categories with the same server type yield one entry.
     */
    private fun getDocumentTypesToDisplay(): List<String> {
        return (mutableListOf(parentCategory)
            .plus(parentCategory.enabledSubcategories(context!!)))
            .map { it.toServerType().serverKey }
            .distinct()
    }

    override fun onAddNewDocument() {
        // Only the insurance and receipt categories send an analytics event; every category still
        // opens the photo selector.
        when (parentCategory) {
            DocumentCategory.INSURANCE -> trackEvent(Event.ADD_DOCUMENT_INSURANCE_PLUS_TAPPED)
            DocumentCategory.RECEIPT -> trackEvent(Event.ADD_DOCUMENT_RECEIPTS_PLUS_TAPPED)
            else -> {
            }
        }
        showPhotoOptionSelectorFragment()
    }

    /**
     * The document's id is asserted non-null. The category passed on is derived from the document
     * with the list's parent category.
     */
    override fun onDocumentClicked(item: DocumentListItem) {
        (activity as? GloveBoxNavigation)?.onShowDocumentDisplayScreen(
            assetId,
            assetName,
            item.document.id!!,
            item.document.category(parentCategory)
        )
    }

    override fun onDocumentLongPress() {
        start()
    }

    override fun onPhotoSelected(imageUri: Uri?) {
        (activity as? GloveBoxNavigation)?.onShowDocumentCreateScreen(imageUri, assetId, parentCategory)
    }

    override fun onDocumentsLoaded(documents: List<Document>) {
        presenter.setDocuments(documents)
    }

    /**
     * The unchecked cast throws if the host activity is not an AppCompatActivity.
     */
    private fun start() {
        (activity as AppCompatActivity).startSupportActionMode(this)
    }

    private fun ActionMode.setFormattedTitle(selectedDocuments: Int) {
        title = getString(R.string.glovebox_delete_mode_title, selectedDocuments)
    }

    /**
     * Success and failure both invoke the continuation, so one failed delete does not stop the
     * remaining ones.
     */
    private class DocumentDeleteCallback(val context: Context?, onCompleted: () -> Unit) :
        LoggingCallback<Void>(context, DocumentListFragment.TAG) {

        private val deleteNext: (() -> Unit)? = onCompleted

        override fun onCallbackResponse(call: Call<Void>, response: Response<Void>) {
            deleteNext?.invoke()
        }

        override fun onCallbackFailure(call: Call<Void>, t: Throwable) {
            deleteNext?.invoke()
        }
    }
}
