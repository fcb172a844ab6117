/*
 * An adapter for list views over MojioEnvironment values. Each row is the platform's single-choice
 * layout showing the environment's name. setEnvironmentList and setEnvironment each redraw the
 * whole list.
 */
package io.moj.mobile.android.motion.ui.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import io.moj.java.sdk.MojioEnvironment

/**
 * The environments of the environment switch, one checkable row each, the selected one checked.
 * The selection is a position in the list shown.
 */
class EnvironmentPickerAdapter(context: Context) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    private var environments: List<MojioEnvironment> = emptyList()
    /**
     * Starts at 0, so the first row is checked until setEnvironment is called. It is not reset
     * when the list changes, and a position outside the list checks no row.
     */
    private var selected = 0

    fun setEnvironmentList(environments: List<MojioEnvironment>) {
        this.environments = environments
        notifyDataSetChanged()
    }

    fun setEnvironment(position: Int) {
        selected = position
        notifyDataSetChanged()
    }

    override fun getCount(): Int = environments.size

    override fun getItem(position: Int): MojioEnvironment = environments[position]

    /**
     * Ids are positions, so they do not follow an environment when the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds because the root view of simple_list_item_single_choice is a
        // CheckedTextView, and recycled rows come from the same layout.
        val view = (convertView ?: inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false)) as CheckedTextView
        view.text = getItem(position).name
        view.isChecked = position == selected
        return view
    }
}
