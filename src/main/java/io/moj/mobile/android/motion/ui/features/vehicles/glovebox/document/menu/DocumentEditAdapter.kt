/*
 * Shows a document's fields as list rows that can be edited. getItemViewType picks a ViewType from
 * each item's subtype, and for plain text items from whether they are editable. onCreateViewHolder
 * inflates that enum's layout and creates the matching holder. Each holder's bind reads items at
 * its adapterPosition. Taps on photo and read-only rows go to the OnEditListener. Editable text
 * and currency rows instead write typed text straight back into the shared items list.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.editIconRes
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.getEditPlaceholder
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.getEditTitleRes
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.isEditable
import io.moj.mobile.android.motion.util.imagesRetrievalApiUrl
import io.moj.mobile.android.motion.util.extension.getApp

import java.text.SimpleDateFormat
import java.util.Date

import org.koin.android.ext.android.getKoin

class DocumentEditAdapter(
   private val documentCategory: DocumentCategory,
   private val editListener: OnEditListener
) : DocumentMenuAdapter() {

   interface OnEditListener {
      fun onMenuItemEdit(item: DocumentMenuItem)
   }

   /**
    * The ordinal returned here comes back as viewType in onCreateViewHolder, which uses it to
    * index ViewType.values(). For example, a DocumentTextMenuItem that is not editable yields
    * ITEM_TYPE_TEXT.ordinal, which is 2.
    */
   override fun getItemViewType(position: Int): Int {
      return when (val item = items[position]) {
         is DocumentPhotoMenuItem -> ViewType.ITEM_TYPE_PHOTO
         is DocumentDateMenuItem, is DocumentTextResMenuItem -> ViewType.ITEM_TYPE_TEXT //read-only
         is DocumentCurrencyMenuItem -> ViewType.ITEM_TYPE_CURRENCY
         is DocumentTextMenuItem -> if (item.isEditable()) ViewType.ITEM_TYPE_EDIT_TEXT else ViewType.ITEM_TYPE_TEXT
      }.ordinal
   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      // ITEM_TYPE_EDIT_TEXT and ITEM_TYPE_CURRENCY inflate the same layout and differ only in the
      // holder class chosen below.
      val view = LayoutInflater.from(parent.context).inflate(ViewType.values()[viewType].layoutResId, parent, false)

      return when (viewType) {
         ViewType.ITEM_TYPE_PHOTO.ordinal -> PhotoViewHolder(view)
         ViewType.ITEM_TYPE_EDIT_TEXT.ordinal -> EditTextViewHolder(view)
         ViewType.ITEM_TYPE_CURRENCY.ordinal -> CurrencyViewHolder(view)
         ViewType.ITEM_TYPE_TEXT.ordinal -> TextViewHolder(view)
         else -> throw IllegalStateException("Invalid view type")
      }
   }

   inner class PhotoViewHolder(itemView: View) : ViewHolder(itemView) {
      private val photo: ImageView = itemView.findViewById(R.id.photo)

      init {
         // The listener is set once per holder, so it looks up the current item at click time.
         // getOrNull turns a position outside the list, such as -1, into null, and the click is
         // then dropped.
         itemView.setOnClickListener { items.getOrNull(adapterPosition)?.let { editListener.onMenuItemEdit(it) } }
      }

      override fun bind() {
         resolveClickability()
         val picasso = itemView.context.getApp().getKoin().get<Picasso>()
         // Cancelling the pending load first keeps a recycled row from showing an image that was
         // requested for an earlier item.
         picasso.cancelRequest(photo)
         val item = items[adapterPosition] as DocumentPhotoMenuItem
         val uri =
            if (item.imageUri.toString().startsWith("file://")) item.imageUri.toString()
            else context.applicationContext.let { contextApp ->
               if (contextApp is App) {
                  val mojioClient = contextApp.getKoin().get<MojioClient>()
                  mojioClient.environment?.let { environment ->
                     imagesRetrievalApiUrl(environment, item.imageUri.toString(), itemView.context)
                  }
               } else null
            }
         // NO_CACHE and NO_STORE skip reading from and writing to Picasso's memory cache. A photo
         // that was replaced at the same address is therefore fetched again rather than shown from
         // memory.
         picasso.load(uri)
            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .into(photo)
      }

      private fun resolveClickability() {
         val item = items[adapterPosition]
         // This is set on every bind because a reused holder may move from an editable item to a
         // read-only one.
         itemView.isClickable = item.isEditable()
      }
   }

   inner class TextViewHolder(itemView: View) : ViewHolder(itemView) {
      private val title: TextView = itemView.findViewById(R.id.txt_title)
      private val subtitle: TextView = itemView.findViewById(R.id.txt_subtitle)
      private val icon: ImageView = itemView.findViewById(R.id.glovebox_details_item_icon)

      init {
         itemView.setOnClickListener { items.getOrNull(adapterPosition)?.let { editListener.onMenuItemEdit(it) } }
      }

      /**
       * An item with no date shows the current date.
       */
      private fun getDateDefault() = Date()

      override fun bind() {
         resolveClickability()
         val item = items[adapterPosition]
         icon.setImageResource(item.editIconRes(documentCategory))
         title.setText(item.getEditTitleRes())
         // When an item has no text or text resource of its own, the row shows the placeholder
         // string from getEditPlaceholder.
         subtitle.text = when (item) {
            is DocumentDateMenuItem -> dateFormat.format(item.date ?: getDateDefault())
            is DocumentTextMenuItem -> item.text ?: context.getString(item.getEditPlaceholder())
            is DocumentTextResMenuItem -> context.getString(item.textResId ?: item.getEditPlaceholder())
            else -> throw IllegalStateException("Invalid view type")
         }
      }

      private fun resolveClickability() {
         val item = items[adapterPosition]
         itemView.isClickable = item.isEditable()
      }
   }

   open inner class EditTextViewHolder(itemView: View) : ViewHolder(itemView) {
      private val inputLayout: TextInputLayout = itemView.findViewById(R.id.glovebox_details_text_input)
      private val input: EditText = itemView.findViewById(R.id.glovebox_details_edit)
      private val icon: ImageView = itemView.findViewById(R.id.glovebox_details_item_icon)
      /**
       * The watcher is kept so that the next bind can detach it. Otherwise a reused holder would
       * pile up watchers that all write to the same row.
       */
      private var textWatcher: TextWatcher? = null

      override fun bind() {
         val item = items[adapterPosition] as DocumentTextMenuItem
         input.setText(item.text)
         inputLayout.hint = context.getString(item.getEditTitleRes())
         icon.setImageResource(item.editIconRes(documentCategory))
         input.removeTextChangedListener(textWatcher)
         textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            // Each keystroke overwrites the text of the item at the holder's current position. The
            // edit is stored directly in items, without calling editListener.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
               (items[adapterPosition] as DocumentTextMenuItem).text = s.toString()
            }
         }
         input.addTextChangedListener(textWatcher)
      }
   }

   /**
    * The input type is set only once, when the holder is created. Binding and text write-back are
    * inherited, so a currency value is still stored as a String.
    */
   private inner class CurrencyViewHolder(itemView: View) : EditTextViewHolder(itemView) {
      init {
         val input: EditText = itemView.findViewById(R.id.glovebox_details_edit)
         // TYPE_CLASS_NUMBER combined with TYPE_NUMBER_FLAG_DECIMAL asks for a numeric keyboard
         // that allows a decimal point.
         input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
      }
   }

   companion object {
      /**
       * The pattern gives an abbreviated month name, an unpadded day and a four-digit year. The
       * date is formatted in the default locale, because no locale is passed to SimpleDateFormat.
       */
      private const val DATE_FORMAT_PATTERN = "MMM d, yyyy"

      /**
       * Each constant carries the layout to inflate. Its ordinal is the integer view type, so
       * reordering the constants changes which number maps to which layout.
       */
      enum class ViewType(val layoutResId: Int) {
         ITEM_TYPE_PHOTO(R.layout.item_document_photo_edit),
         ITEM_TYPE_EDIT_TEXT(R.layout.item_glovebox_detail_edit_image),
         ITEM_TYPE_TEXT(R.layout.item_glovebox_detail_txt_image),
         ITEM_TYPE_CURRENCY(R.layout.item_glovebox_detail_edit_image)
      }
   }

   /**
    * The formatter is created lazily on the first date row and then shared by every TextViewHolder
    * of this adapter.
    */
   private val dateFormat: SimpleDateFormat by lazy { SimpleDateFormat(DATE_FORMAT_PATTERN) }
}
