package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetColor

/**
 * An adapter for this fragment
 *
 * @param <T> The type of data to display
 * @param <V> The ViewHolder type
 */
abstract class BaseSingleSelectDialogFragmentAdapter<T, V : BaseSingleSelectDialogFragmentAdapter.BaseHolder<T>> : RecyclerView.Adapter<V>() {
    /**
     * Private copy of the rows. setData replaces it wholesale.
     */
    private val list = ArrayList<T>()
    var listener: OnItemClickListener<T>? = null

    /**
     * The listener you add to the ViewHolder
     * @param <T> The type of data to display
     */
    interface OnItemClickListener<T> {
        fun onItemSelected(item: T?)
    }

    /**
     * The base ViewHolder. You must override this class and provide its implementation for bindHolder.
     * The {@link #bindHolder} method is intended to bind the item to the holder. This is called from {@link #onBindViewHolder(V, int)}
     *
     * @param <T> The type of data to display
     */
    abstract class BaseHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Null until setItem is called from a bind. A click before that passes null to the
         * listener.
         */
        private var item: T? = null
        private var listener: OnItemClickListener<T>? = null

        init {
            // The whole row is the click target.
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            listener?.onItemSelected(item)
        }

        /**
         * Bind the item to this holder. this method is called from {@link #onBindViewHolder(V, int)}
         * @param itemData The item data
         */
        internal abstract fun bindHolder(itemData: T)

        /**
         * Set the item for this holder
         * @param item T
         */
        fun setItem(item: T) {
            this.item = item
        }

        /**
         * Set the listener for this holder
         * @param listener see {@link OnItemClickListener}
         */
        fun setListener(listener: OnItemClickListener<T>?) {
            this.listener = listener
        }
    }

    /**
     * A {@link ViewHolder} that binds a <String>
     */
    inner class StringHolder(itemView: View) : BaseHolder<String>(itemView) {
        private val textView: TextView

        override fun bindHolder(itemData: String) {
            setItem(itemData)
            textView.text = itemData
        }

        init {
            textView = itemView.findViewById(R.id.txt_title) as TextView
        }
    }

    /**
     * A {@link ColorHolder} that binds a {@link AssetColor}
     */
    class ColorHolder(itemView: View) : BaseHolder<AssetColor>(itemView) {
        private val colorImageView: ImageView = itemView.findViewById(R.id.img_color)
        private val colorTextView: TextView = itemView.findViewById(R.id.txt_color_label)
        private val checkmarkImageView: ImageView = itemView.findViewById(R.id.img_checkmark)

        /**
         * ColorHolder is bound through this overload because it needs a context and the current
         * selection. The one-argument bindHolder below does nothing.
         */
        fun bindHolder(context: Context, color: AssetColor, selectedColor: AssetColor) {
            setItem(color)

            // A selected row gets a solid circle, a label in its own color and a visible
            // checkmark. Other rows get a hollow circle, a grey label and no checkmark.
            val isSelected = (color == selectedColor)
            val nativeColor = ContextCompat.getColor(context, color.getColorId(context))

            // Use a black hollow circle for normal colors and a solid one for the selected
            colorImageView.setImageResource(if (isSelected) R.drawable.shape_circle_solid_black else R.drawable.shape_color_picker_hollow_black)
            // Set the native color
            colorImageView.setColorFilter(nativeColor)

            // Use 'Default Color' if DEFAULT
            colorTextView.setText(if (color == AssetColor.DEFAULT) R.string.vehicle_color_default_color else color.stringResId)

            colorTextView.setTextColor(
                if (isSelected) nativeColor else ContextCompat.getColor(context, R.color.greyish_brown)
            )

            checkmarkImageView.visibility = if (isSelected) View.VISIBLE else View.GONE
            // The tint is applied on every bind, so a recycled holder never keeps the previous
            // row's color.
            checkmarkImageView.setColorFilter(nativeColor)
        }

        override fun bindHolder(itemData: AssetColor) {}
    }

    override fun getItemCount(): Int = list.size

    /**
     * Copies the given list, so later changes to the caller's list are not shown until setData is
     * called again. Every row is redrawn.
     */
    fun setData(data: ArrayList<T>) {
        list.clear()
        list.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 until getItemCount.
     */
    fun getItem(position: Int) = list[position]
}
