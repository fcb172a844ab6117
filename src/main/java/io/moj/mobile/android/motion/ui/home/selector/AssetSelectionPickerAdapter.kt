/*
 * Binds a list of assets to item_asset_selection rows and reports taps through
 * OnAssetPickedListener. The primary constructor leaves markSelected, showAddress and showEdit all
 * on. The secondary constructor adapts an OnAssetClickedListener, so both a row tap and an edit
 * tap become onAssetClicked, and it sets those three flags. setAssets and populateAssetList
 * replace the whole list, and onBindViewHolder reads the flags and the selected id on every bind.
 */
package io.moj.mobile.android.motion.ui.home.selector

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.util.VehicleUtils

/**
 * The user's vehicles, one row each: its name and last known address, the selected one marked.
 * Tapping a row selects it; its edit button opens the car profile. The settings lists use the second
 * constructor: a tap reports the asset, and the flags choose what a row shows.
 */
class AssetSelectionPickerAdapter(private val listener: OnAssetPickedListener) :
    RecyclerView.Adapter<AssetSelectionPickerAdapter.ItemViewHolder>() {

    /**
     * Row taps go to onAssetPicked and edit-button taps go to onAssetEditClicked.
     */
    interface OnAssetPickedListener {
        fun onAssetPicked(asset: Asset)
        fun onAssetEditClicked(asset: Asset)
    }

    interface OnAssetClickedListener {
        fun onAssetClicked(asset: Asset)
    }

    private var markSelected = true
    private var showAddress = true
    private var showEdit = true

    constructor(
        context: Context?, clickListener: OnAssetClickedListener, markSelected: Boolean, showAddress: Boolean,
        showEdit: Boolean, showDevices: Boolean, showAddItem: Boolean, showHeader: Boolean
    ) : this(object : OnAssetPickedListener {
        override fun onAssetPicked(asset: Asset) = clickListener.onAssetClicked(asset)
        override fun onAssetEditClicked(asset: Asset) = clickListener.onAssetClicked(asset)
    }) {
        this.markSelected = markSelected
        this.showAddress = showAddress
        this.showEdit = showEdit
    }

    /**
     * No selected id is passed, so no row is marked.
     */
    fun populateAssetList(assetDeviceMap: AssetDeviceMap?) {
        setAssets(assetDeviceMap?.assets ?: emptyList(), null)
    }

    private var assets: List<Asset> = emptyList()
    private var selectedAssetId: String? = null

    /**
     * The list is replaced whole with no diff, so notifyDataSetChanged rebinds every row.
     */
    fun setAssets(assets: List<Asset>, selectedAssetId: String?) {
        this.assets = assets
        this.selectedAssetId = selectedAssetId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_asset_selection, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val asset = assets[position]
        val context = holder.itemView.context
        val vehicle = asset.vehicle?.vehicle

        holder.titleTextView.text = VehicleUtils.normalizeVehicleName(context, vehicle)
        // Falls back to unknown_location when the vehicle, its location, its address or its
        // formatted address is missing.
        holder.subtitleTextView.text = vehicle?.location?.address?.formattedAddress
            ?: context.getString(R.string.unknown_location)
        holder.subtitleTextView.visibility = if (showAddress) View.VISIBLE else View.GONE
        // Both the selected state and the check image use the same test. With markSelected off, no
        // row is marked even when the ids match.
        holder.itemView.isSelected = markSelected && asset.id == selectedAssetId
        // INVISIBLE, unlike GONE, keeps the image's space, so marked and unmarked rows lay out the
        // same.
        holder.selectedImageView.visibility = if (markSelected && asset.id == selectedAssetId) View.VISIBLE else View.INVISIBLE
        // The asset is looked up at tap time, so the row follows later changes of the list.
        holder.itemView.setOnClickListener {
            // adapterPosition is NO_POSITION (-1) while a row is being removed; getOrNull then
            // returns null and the tap is dropped.
            assets.getOrNull(holder.adapterPosition)?.let { listener.onAssetPicked(it) }
        }
        // The button shows only with showEdit set and only for assets that are vehicles.
        holder.editButton.visibility = if (showEdit && asset.isVehicle) View.VISIBLE else View.GONE
        holder.editButton.setOnClickListener {
            assets.getOrNull(holder.adapterPosition)?.let { listener.onAssetEditClicked(it) }
        }
    }

    override fun getItemCount(): Int = assets.size

    /**
     * The row's views are looked up once, when the holder is created, and reused on every bind.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.txt_title)
        val subtitleTextView: TextView = view.findViewById(R.id.txt_subtitle)
        val selectedImageView: ImageView = view.findViewById(R.id.img_selected)
        val editButton: View = view.findViewById(R.id.btn_edit)
    }
}
