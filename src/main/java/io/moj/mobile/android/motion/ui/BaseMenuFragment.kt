/*
 * Inflates a fragment's view from a layout id, sets up its toolbar as the action bar when the
 * layout contains one, and turns on an options menu when the menu layout id is non-zero. The menu
 * items listed by getMenuClickItems are then routed to this fragment. Plain items use the item
 * click listener, and items with an action view use the view's click listener.
 */
package io.moj.mobile.android.motion.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.view.ToolbarUtils

abstract class BaseMenuFragment : BaseFragment(), View.OnClickListener, MenuItem.OnMenuItemClickListener {

    lateinit var root: View
        protected set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(getFragmentLayout(), container, false)

        root.findViewById<Toolbar>(R.id.toolbar)?.let {
            ToolbarUtils.setupActionBar(activity as AppCompatActivity, it, isBackEnabled(), getFragmentTitle())
        }
        // A title id of 0 means no title is set.
        if (getFragmentTitle() != 0) {
            setTitle(resources.getString(getFragmentTitle()))
        }
        if (getFragmentOptionMenuLayout() != 0) {
            setHasOptionsMenu(true)
        }

        return root
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume so window insets are applied to the root view again.
        ViewCompat.requestApplyInsets(root)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(getFragmentOptionMenuLayout(), menu)
        // Ids missing from the inflated menu are skipped.
        getMenuClickItems().forEach { id ->
            menu.findItem(id)?.let {
                if (it.actionView == null) {
                    it.setOnMenuItemClickListener(this)
                } else {
                    it.actionView.setOnClickListener(this)
                }
            }
        }
    }

    abstract fun getFragmentLayout(): Int

    abstract fun getFragmentTitle(): Int

    open fun isBackEnabled(): Boolean = true

    abstract fun getFragmentOptionMenuLayout(): Int

    abstract fun getMenuClickItems(): List<Int>

    fun setTitle(title: String) {
        (activity as AppCompatActivity).supportActionBar?.run {
            this.title = title
        }
    }
}
