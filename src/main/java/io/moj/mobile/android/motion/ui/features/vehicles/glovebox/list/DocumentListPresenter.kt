package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.list

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory

/**
 * The documents of one category, newest first, with a button to add one; a long press starts
 * select mode, in which rows are checked for deletion instead of opened.
 */
class DocumentListPresenter(
    root: View,
    parentCategory: DocumentCategory,
    private val listener: Listener
) {

    interface Listener : DocumentListAdapter.Listener {

        /** The user asked to add a document. */
        fun onAddNewDocument()
    }

    private val adapter = DocumentListAdapter(parentCategory, false, listener)
    private val addButton: View = root.findViewById(R.id.btn_add_document)
    private var assetName: String? = null

    /** The ids of the documents checked in select mode. */
    val selectedDocuments: List<String>
        get() = adapter.items.filter { it.isSelected }.mapNotNull { it.document.id }

    init {
        root.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(root.context)
            adapter = this@DocumentListPresenter.adapter
        }
        addButton.setOnClickListener { listener.onAddNewDocument() }
    }

    fun setAssetName(assetName: String?) {
        this.assetName = assetName
        adapter.items = adapter.items.map { it.copy(assetName = assetName) }
    }

    /** Shows [documents], newest first; the selection is kept for documents still listed. */
    fun setDocuments(documents: List<Document>) {
        val selected = selectedDocuments.toSet()
        adapter.items = documents
            .sortedByDescending { it.createdOn?.time ?: 0L }
            .map { DocumentListItem(it, assetName, it.id != null && it.id in selected) }
    }

    fun enableSelectMode() {
        adapter.isSelectMode = true
        addButton.visibility = View.GONE
    }

    /** Leaves select mode with nothing checked. */
    fun disableSelectMode() {
        adapter.items = adapter.items.map { it.copy(isSelected = false) }
        adapter.isSelectMode = false
        addButton.visibility = View.VISIBLE
    }

    fun getSelectedDocumentsCount(): Int = adapter.items.count { it.isSelected }
}
