/*
 * Fills the view's recycler once, at construction, with a vertical list of the category's
 * subcategories; the presenter keeps no state afterwards, so each pick goes from the adapter
 * straight to the listener.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R

/**
 * Lists the subcategories of [category] in the view's recycler; picks go to [listener].
 */
class DocumentSubcategoriesPresenter(
    view: View,
    category: DocumentCategory,
    listener: DocumentSubcategoriesAdapter.Listener
) {

    init {
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(view.context)
            // A category without subcategories gets an empty list, so the recycler shows no rows.
            adapter = DocumentSubcategoriesAdapter(category.enabledSubcategories(view.context), listener)
        }
    }
}
