/*
 * Builds and drives the menu list of a single glove-box document, either as an editable linear
 * list or as a read-only grid. The adapter initializer picks the layout manager and adapter from
 * screenMode, then init fills the adapter with one presentation item per menu entry for the
 * category and attaches it. Callers read the document back out of the adapter's items, replace it
 * wholesale through the setter, or patch one entry with updateMenuItem.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.documentMenu
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.getDisplayMenuGridLayout
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.toDocument
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.toPresentation
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.common.lcm

class DocumentPresenter(
    private val view: View,
    private val editListener: DocumentEditAdapter.OnEditListener,
    val screenMode: Int,
    private val documentCategory: DocumentCategory,
    document: Document?,
    private val vehicleName: String?,
    private val photoClickListener: DocumentDisplayAdapter.OnPhotoClickListener
) {

    /**
     * Declared before init so it already exists when init fills it. In display mode the grid width
     * is the least common multiple of the per-row item counts, so every row divides it evenly.
     */
    private val menuListAdapter: DocumentMenuAdapter =
        if (isEditMode()) {
            view.findViewById<RecyclerView>(R.id.list_menu).layoutManager = LinearLayoutManager(view.context)
            DocumentEditAdapter(documentCategory, editListener)
        } else {
            val displayMenuGridLayout = getDisplayMenuGridLayout(documentCategory)
            val span = displayMenuGridLayout.lcm()
            view.findViewById<RecyclerView>(R.id.list_menu).layoutManager = GridLayoutManager(view.context, span).apply {
                spanSizeLookup = DisplayModeSpanSizeLookup(displayMenuGridLayout, span)
            }
            DocumentDisplayAdapter(documentCategory).apply {
                listener = photoClickListener
            }
        }

    init {
        menuListAdapter.items = DocumentMenuItemType.documentMenu(documentCategory, isEditMode()).map {
            it.toPresentation(documentCategory, document, vehicleName)
        }
        view.findViewById<RecyclerView>(R.id.list_menu).adapter = menuListAdapter
    }

    // SCREEN_MODE_DISPLAY shows the document, SCREEN_MODE_EDIT edits it
    private fun isEditMode() = when (screenMode) {
        // Any other mode throws, and because the adapter initializer calls this, an unknown mode
        // fails construction of the presenter.
        DocumentFragment.SCREEN_MODE_DISPLAY -> false
        DocumentFragment.SCREEN_MODE_EDIT -> true
        else -> throw IllegalStateException("Invalid document screen mode")
    }

    /**
     * Getting rebuilds a Document from the current items each time. Setting rebuilds every item
     * and falls back to the default vehicle name when none was given, unlike init, which passes a
     * null name through.
     */
    var document: Document
        get() = menuListAdapter.items.toDocument(documentCategory, view.context)
        set(value) {
            menuListAdapter.items =
                DocumentMenuItemType.documentMenu(documentCategory, isEditMode()).map {
                    it.toPresentation(documentCategory, value, vehicleName ?: VehicleUtils.getDefaultVehicleName(view.context))
                }
        }

    fun updateMenuItem(
        type: DocumentMenuItemType,
        notify: Boolean = true,
        updatedItem: (DocumentMenuItem) -> Unit
    ) {
        // The type must be in the menu, or indexOfFirst gives -1 and the lookup throws. The
        // callback changes the found item itself before the adapter receives it.
        val itemIndex = menuListAdapter.items.indexOfFirst { it.type == type }
        val item = menuListAdapter.items[itemIndex]
        menuListAdapter.updateItem(item.also(updatedItem), notify)
    }

    private class DisplayModeSpanSizeLookup(displayMenuLayout: List<Int>, span: Int) :
        GridLayoutManager.SpanSizeLookup() {

        /**
         * Each layout entry is one row's item count, and every item in that row gets span / count
         * columns. For layout [1, 2, 3] the span is 6 and this list is [6, 3, 3, 2, 2, 2].
         */
        private val weightList = displayMenuLayout.flatMap { weight ->
            List(weight) { span / weight }
        }

        /**
         * The position indexes the flattened list directly, so the adapter must hold no more items
         * than the layout entries add up to, or this throws.
         */
        override fun getSpanSize(position: Int): Int {
            return weightList[position]
        }
    }
}
