package io.moj.mobile.android.motion.ui

import android.view.MenuItem
import android.view.View
import io.moj.mobile.android.motion.R

/**
 * A step of a flow that the user may leave from any screen (onboarding a device, taking or picking
 * a photo): the toolbar carries a close item (menu_close), which ends the host activity with no
 * result. A step without the item returns 0 from getFragmentOptionMenuLayout.
 */
abstract class BaseExitFragment : BaseMenuFragment() {

    override fun getFragmentOptionMenuLayout(): Int = R.menu.menu_close

    override fun getMenuClickItems(): List<Int> = listOf(R.id.close)

    /**
     * The close item has an action view, so its clicks arrive here.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.close) onExit()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean =
        if (item.itemId == R.id.close) {
            onExit()
            true
        } else {
            false
        }

    protected open fun onExit() {
        activity?.finish()
    }
}
