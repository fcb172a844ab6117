/*
 * Backs a ListView-style list of strings with radio-button rows where at most one string is
 * checked. setList replaces the contents and the selection and then triggers a redraw. getView
 * marks a row as checked when its text equals selectedItem and stores the row position as a tag.
 * onClick reads that position back to change the selection. The selection is compared by string
 * value, so duplicate strings are checked together.
 */
package io.moj.mobile.android.motion.ui.shared

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import io.moj.mobile.android.motion.R

class SimpleListAdapter(private val context: Context, @ColorInt private val onColor: Int) : BaseAdapter(), View.OnClickListener {

    /**
     * Owned copy of the caller's list, so later changes to the passed list do not affect the
     * adapter.
     */
    private val itemList = ArrayList<String>()
    private var selectedItem: String? = null

    /**
     * A selectedItem that is not in list leaves every row unchecked.
     */
    fun setList(list: List<String>, selectedItem: String? = null) {
        itemList.clear()
        itemList.addAll(list)
        this.selectedItem = selectedItem
        notifyDataSetChanged()
    }

    override fun getItem(pos: Int): Any {
        return itemList[pos]
    }

    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    override fun getCount(): Int {
        return itemList.size
    }

    /**
     * A new inflation happens only when no recycled view is given. A holder is built on every call
     * rather than cached, so it repeats the findViewById lookups.
     */
    override fun getView(pos: Int, view: View?, viewGroup: ViewGroup?): View {
        val item = getItem(pos) as String
        var holder: ItemViewHolder
        val view = view ?: LayoutInflater.from(context).inflate(R.layout.item_radio_button, viewGroup, false)
        holder = ItemViewHolder(view)
        holder.titleTextView.text = item
        if (item == selectedItem) {
            holder.radioIcon.setImageResource(R.drawable.ic_radio_button_checked_black_24dp)
            holder.radioIcon.setColorFilter(onColor)
        } else {
            holder.radioIcon.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp)
            holder.radioIcon.setColorFilter(ContextCompat.getColor(view.context, R.color.slate_grey))
        }
        // Item position is read back in onClick
        holder.root.setTag(R.id.tag_index, pos)
        holder.root.setOnClickListener(this)
        return holder.root
    }

    override fun onClick(view: View) {
        // The tag was set in getView, so the index matches the current itemList.
        val index = view.getTag(R.id.tag_index) as Int
        // A tap on the already-checked row skips the redraw. For example, with ["A","B"] and "A"
        // selected, tapping position 1 selects "B" and refreshes the list.
        if (selectedItem != itemList[index]) {
            selectedItem = itemList[index]
            notifyDataSetChanged()
        }
    }

    fun getSelectedItem(): String? {
        return selectedItem
    }

    class ItemViewHolder(val root: View) {
        val radioIcon: ImageView = root.findViewById(R.id.ic_radio_button)
        val titleTextView: TextView = root.findViewById(R.id.txt_title)
    }
}
