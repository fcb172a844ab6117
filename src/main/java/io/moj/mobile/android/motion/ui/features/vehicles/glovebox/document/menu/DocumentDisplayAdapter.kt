/*
 * Shows a document's menu items read-only in a RecyclerView: photo rows, one title row, then
 * labelled text rows. getItemViewType returns layout resource ids, and onCreateViewHolder inflates
 * them directly as view types. Each holder's bind reads the item at its adapterPosition. It
 * resolves the label, icon and text through the display extensions and falls back to the
 * placeholder string when there is no value. Photo taps are passed to listener with the image's
 * Uri.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.squareup.picasso.Picasso

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.root
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.displayIconRes
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.displayPlaceholder
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.displayTitleRes
import io.moj.mobile.android.motion.util.imagesRetrievalApiUrl
import io.moj.mobile.android.motion.util.extension.app

import java.text.SimpleDateFormat
import java.util.Locale

import org.koin.android.ext.android.koin

class DocumentDisplayAdapter(
        private val documentCategory: DocumentCategory
) : DocumentMenuAdapter() {

    /**
     * Optional; photo taps are ignored while it is null.
     */
    var listener: OnPhotoClickListener? = null

    /**
     * Built once per adapter on first use, with the device's default locale at that moment.
     */
    private val dateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault())
    }

    /**
     * The title row is the first item that is not a photo. For example, [photo, name, merchant]
     * gives photo, title and text. The list is scanned again on every call.
     */
    override fun getItemViewType(position: Int) =
            when (val item = items[position]) {
                is DocumentPhotoMenuItem -> ITEM_TYPE_PHOTO
                // The first non-photo item is shown as the title row
                is DocumentTextMenuItem, is DocumentTextResMenuItem, is DocumentDateMenuItem ->
                    if (position == items.indexOfFirst { it !is DocumentPhotoMenuItem }) {
                        ITEM_TYPE_TITLE_TEXT
                    } else {
                        ITEM_TYPE_TEXT
                    }
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The view type is itself a layout id, so it can be inflated without a lookup.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            ITEM_TYPE_TEXT -> TextViewHolder(view)
            ITEM_TYPE_TITLE_TEXT -> TitleTextViewHolder(view)
            ITEM_TYPE_PHOTO -> PhotoViewHolder(view)
            else -> error("Invalid view type")
        }
    }

    /**
     * A null date shows the no-data placeholder instead.
     */
    private fun formattedDate(item: DocumentDateMenuItem, context: Context): String =
            item.date?.let(dateFormat::format) ?: context.getString(item.displayPlaceholder)

    private inner class PhotoViewHolder(itemView: View) : ViewHolder(itemView), View.OnClickListener {

        private val photo: ImageView = itemView.findViewById(R.id.photo)

        init {
            val bottomDecorationRegular: View = itemView.findViewById(R.id.bottom_decoration_regular)
            val bottomDecorationNotched: View = itemView.findViewById(R.id.bottom_decoration_notched)
            // The category is fixed for the adapter, so the choice between the notched and the
            // regular bottom edge is made once per holder, by the root category.
            if (documentCategory.root() == DocumentCategory.RECEIPT) {
                bottomDecorationNotched.visibility = View.VISIBLE
                bottomDecorationRegular.visibility = View.GONE
            } else {
                bottomDecorationNotched.visibility = View.GONE
                bottomDecorationRegular.visibility = View.VISIBLE
            }

            photo.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // getOrNull and the safe cast make a tap ignored when the position is no longer valid
            // or the item is not a photo.
            val item = items.getOrNull(adapterPosition) as? DocumentPhotoMenuItem ?: return
            item.imageUri?.let { listener?.onPhotoClicked(it) }
        }

        override fun bind() {
            with(itemView.context) {
                // Cancelling first keeps a recycled view from later receiving an image requested
                // for its previous item.
                val picasso = app.koin.rootScope.get<Picasso>()
                picasso.cancelRequest(photo)

                val item = items[adapterPosition] as DocumentPhotoMenuItem
                // Without an imageUri the drawable is cleared, so a recycled row does not keep
                // showing an older photo.
                item.imageUri?.let {
                    // The request URL is built from the MojioClient environment. If the
                    // application context is not App or has no environment, url stays null.
                    val url = context.applicationContext.let { ctx -> (ctx as? App)?.koin?.rootScope?.get<MojioClient>() }?.environment?.let { environment ->
                        imagesRetrievalApiUrl(environment, item.imageUri.toString(), context)
                    }
                    picasso.load(url).into(photo)
                } ?: photo.setImageDrawable(null)
            }
        }
    }

    /**
     * Shows the first non-photo item as an icon and its text, with no separate title label.
     */
    private inner class TitleTextViewHolder(itemView: View) : ViewHolder(itemView) {

        private val icon: ImageView = itemView.findViewById(androidx.media.R.id.icon)

        private val text: TextView = itemView.findViewById(R.id.text)

        override fun bind() {
            val item = items[adapterPosition] as DocumentTextMenuItem

            // Uses the category-aware icon, so a DOCUMENT_NAME title shows the category's icon.
            icon.setImageResource(item.displayIconRes(documentCategory))

            text.text = item.formattedText(context) ?: context.getString(item.displayPlaceholder)
        }
    }

    private inner class TextViewHolder(itemView: View) : ViewHolder(itemView) {

        private val title: TextView = itemView.findViewById(androidx.media.R.id.title)

        private val label: TextView = itemView.findViewById(R.id.label)

        override fun bind() {
            // The title comes from the item type, and the label text is chosen by the item's
            // class.
            val item = items[adapterPosition]
            title.setText(item.displayTitleRes)

            label.text =
                    when (item) {
                        is DocumentDateMenuItem -> formattedDate(
                                item,
                                context
                        )
                        is DocumentTextResMenuItem -> context.getString(
                                item.textResId ?: item.displayPlaceholder
                        )
                        is DocumentTextMenuItem -> item.formattedText(context)
                                ?: context.getString(item.displayPlaceholder)
                        else -> error("Invalid view type")
                    }
        }
    }

    companion object {
        /**
         * Abbreviated month, day without zero padding, and four-digit year.
         */
        private const val DATE_FORMAT_PATTERN = "MMM d, yyyy"

        /**
         * These layout ids double as the adapter's view type values.
         */
        @LayoutRes
        const val ITEM_TYPE_PHOTO = R.layout.item_document_photo_display

        @LayoutRes
        const val ITEM_TYPE_TEXT = R.layout.item_document_menu

        @LayoutRes
        const val ITEM_TYPE_TITLE_TEXT = R.layout.item_document_menu_title
    }

    /**
     * Receives the Uri of the tapped photo item, not the built retrieval URL.
     */
    interface OnPhotoClickListener {
        fun onPhotoClicked(photoUri: Uri)
    }
}
