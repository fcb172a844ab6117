/*
 * Renders DecoratedItem tiles as square icon-and-text cells in a RecyclerView. Each holder tints
 * its icon and forwards taps to an AdapterView.OnItemClickListener with only the adapter position
 * filled in. Fuel tiles stack a plain background drawable under a tinted foreground drawable.
 * Every other tile shows only the tinted foreground.
 */
package io.moj.mobile.android.motion.ui.features.common.overview

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

class OverviewAdapterImpl(
    context: Context,
    clickListener: AdapterView.OnItemClickListener
) : BaseOverviewAdapter<OverviewAdapterImpl.DecoratedItemHolder>(context, clickListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DecoratedItemHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_overview_icon_text_square, parent, false)
        return DecoratedItemHolder(
            view,
            clickListener
        )
    }

    override fun onBindViewHolder(holder: DecoratedItemHolder, position: Int) {
        // The cast throws if an entry in items is not a DecoratedItem.
        val decoratedItem = items[position] as DecoratedItem
        holder.bind(this.context, decoratedItem)
    }

    class DecoratedItemHolder(
        itemView: View,
        private val clickListener: AdapterView.OnItemClickListener?
    ) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val iconView: ImageView = itemView.findViewById(R.id.item_decorated_icon)
        private val titleTextView: TextView = itemView.findViewById(R.id.item_decorated_title)

        override fun onClick(v: View?) {
            // Taps that arrive while the holder has no valid position, such as during removal, are
            // dropped.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // The parent and view are null and the id is 0, so listeners can rely only on the
                // position.
                clickListener?.onItemClick(
                    null,
                    null,
                    adapterPosition,
                    0L
                )
            }
        }

        fun bind(context: Context, decoratedItem: DecoratedItem) {
            if (decoratedItem.itemType == OverviewStatusItemType.Fuel) {
                configureFuelIconDrawable(context, decoratedItem)
            } else {
                // The non-null assertion throws if getDrawable returns null for this id.
                val iconDrawable = context.getDrawable(decoratedItem.foregroundIconResId)!!
                iconDrawable.setTint(context.resolveColorAttr(decoratedItem.iconColorResId))

                iconView.setImageDrawable(iconDrawable)
            }
            titleTextView.text = decoratedItem.titleRes
            // The listener is set again on every bind; the holder itself handles the tap.
            itemView.setOnClickListener(this)
        }

        /**
         * A Fuel item needs a real backgroundIconResId, because the default 0 names no drawable.
         */
        private fun configureFuelIconDrawable(context: Context, decoratedItem: DecoratedItem) {
            val backgroundDrawable = context.getDrawable(decoratedItem.backgroundIconResId)!!
            val foregroundDrawable = context.getDrawable(decoratedItem.foregroundIconResId)!!

            // Color foreground drawable
            foregroundDrawable.setTint(context.resolveColorAttr(decoratedItem.iconColorResId))

            // Layers draw in array order, so the untinted background sits beneath the tinted
            // foreground.
            val layerDrawable =
                LayerDrawable(
                    arrayOf(
                        backgroundDrawable,
                        foregroundDrawable
                    )
                )
            iconView.setImageDrawable(layerDrawable)
        }
    }
}
