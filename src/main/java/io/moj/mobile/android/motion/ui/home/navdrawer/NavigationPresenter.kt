/*
 * Sets up the drawer's RecyclerView with the filtered navigation items and shows or hides the
 * "powered by" logo. All of this happens once, in the constructor. The item list is therefore
 * computed a single time, and a flag that changes afterwards is not seen by an existing presenter.
 * scrollToTop only moves the list back to its first row.
 */
package io.moj.mobile.android.motion.ui.home.navdrawer

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.metropcs.metrosmartride.R
import io.moj.mobile.android.motion.util.extension.getBoolean

class NavigationPresenter(
    root: View,
    navListener: NavigationAdapter.OnNavigationListener,
    menu: Int
) {
    private val recyclerView: RecyclerView = root.findViewById(
            R.id.recycler)
    private val poweredByView: ImageView = root.findViewById(
            io.moj.mobile.android.motion.R.id.powered_by_logo)

    private val adapter: NavigationAdapter

    init {
        val context = root.context

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)

        // The items come from NavigationItem's gates. The menu value is handed to the adapter
        // unchanged.
        val menuItems = NavigationItem.getNavigationItems(root.context)
        adapter = NavigationAdapter(root.context, menuItems, menu)
        adapter.setOnNavigationListener(navListener)

        recyclerView.adapter = adapter
        // The logo is hidden with GONE rather than INVISIBLE, so it takes up no layout space when
        // disabled.
        poweredByView.visibility = if (root.context.getBoolean(io.moj.mobile.android.motion.R.bool.nav_powered_by_enabled))
            View.VISIBLE
        else
            View.GONE
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }
}
