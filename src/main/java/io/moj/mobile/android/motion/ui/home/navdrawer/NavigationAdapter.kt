/*
 * Binds NavigationItem rows into the drawer list, showing each item's formatted title, an optional
 * icon and an exclamation badge for items added through addExclamation. The menu value given at
 * construction decides which rows are clickable. With 2 every row is active; otherwise onBindItem
 * applies the empty-state and menu checks. Clicks go to the listener set through
 * setOnNavigationListener, and clicks made while no listener is set do nothing.
 */
package io.moj.mobile.android.motion.ui.home.navdrawer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

class NavigationAdapter(private val context: Context, private var navigationItems: List<NavigationItem>,private val menu:Int) : RecyclerView.Adapter<NavigationAdapter.ItemViewHolder>() {
    private var listener: OnNavigationListener? = null
    private val exclamations = ArrayList<NavigationItem>()
    @ColorInt
    private var inactiveColor: Int = 0

    init {
        // Resolved once from the theme, then reused for every disabled row.
        inactiveColor = context.resolveColorAttr(R.attr.bodyTextTwoColor)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_nav, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        onBindItem(holder, position)
    }


    private fun onBindItem(holder: ItemViewHolder, position: Int) {
        val item = this.navigationItems[position]

        // Selection is cleared on each bind because recycled holders may still carry state from
        // another row.
        holder.itemView.isSelected = false
        if (menu!=2) {
            // Because && binds tighter than ||, the whole test holds whenever activeInEmptyState
            // is true or menu is 1. For example, menu 0 with an item whose activeInEmptyState is
            // false falls to the disabled branch and gets inactiveColor.
            if (item.activeInEmptyState || item == NavigationItem.DEVICES && menu==1 || menu==1) {
                holder.itemView.isClickable = true
                holder.itemView.isEnabled = true
                holder.itemView.setOnClickListener {
                    if (listener != null) {
                        // The item is read at click time by the holder's current adapterPosition,
                        // not by the bound position. getOrNull drops the click when that position
                        // is NO_POSITION (-1) or past the end of the list.
                        navigationItems.getOrNull(holder.adapterPosition)?.let { listener!!.onNavigationItemSelected(it) }
                    }
                }
                holder.titleTextView.setTextColor(context.resolveColorAttr(item.activeTextAttrColorId))
            } else {
                holder.itemView.isClickable = false
                holder.itemView.isEnabled = false
                holder.itemView.setOnClickListener(null)
                holder.titleTextView.setTextColor(inactiveColor)
            }
        }else{
            // In menu 2 every row is enabled and uses its active colour, whatever its empty-state
            // flag.
            holder.itemView.isClickable = true
            holder.itemView.isEnabled = true
            holder.itemView.setOnClickListener {
                if (listener != null) {
                    navigationItems.getOrNull(holder.adapterPosition)?.let { listener!!.onNavigationItemSelected(it) }
                }
            }
            holder.titleTextView.setTextColor(context.resolveColorAttr(item.activeTextAttrColorId))
        }

        holder.titleTextView.text = item.formattedTitle(context)

        // Badges are matched by equality against the exclamations list, so the badge follows the
        // item wherever it sits in the list.
        if (exclamations.contains(item)) {
            holder.exclImageView.visibility = View.VISIBLE
        } else {
            holder.exclImageView.visibility = View.GONE
        }

        // An icon resource of 0 means no icon, so the view is hidden rather than given a resource
        // id.
        if (item.iconResId != 0) {
            holder.iconImageView.setImageResource(item.iconResId)
            holder.iconImageView.visibility = View.VISIBLE
        } else {
            holder.iconImageView.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return navigationItems.size
    }

    /**
     * notifyDataSetChanged rebinds every row because the item's position is not looked up. Adding
     * the same item twice stores it twice, and a single removeExclamation then leaves the badge
     * showing.
     */
    fun addExclamation(item: NavigationItem) {
        exclamations.add(item)
        notifyDataSetChanged()
    }

    fun removeExclamation(item: NavigationItem) {
        exclamations.remove(item)
        notifyDataSetChanged()
    }

    internal fun setOnNavigationListener(listener: OnNavigationListener) {
        this.listener = listener
    }

    /**
     * Looks up the row's views once per holder; the casts throw if the layout ids point at other
     * view types.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val titleTextView: TextView = itemView.findViewById<View>(R.id.txt_title) as TextView
        internal val exclImageView: View = itemView.findViewById<View>(R.id.img_exclamation)
        internal val iconImageView: ImageView = itemView.findViewById<View>(R.id.img_icon) as ImageView
    }

    interface OnNavigationListener {
        fun onNavigationItemSelected(item: NavigationItem)
    }
}
