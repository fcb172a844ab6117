/*
 * Renders a flat list of ListItem entries in two layouts: the add row, and one row layout shared
 * by vehicles and loose devices. Setting items rebinds the whole list. Each bound row wires its
 * clicks straight to the DeviceListListener. A vehicle row passes its device wrapped as
 * ListItem.Device (null when it has none), a device row passes a null vehicle, and the add row
 * passes two nulls to the third option.
 */
package io.moj.mobile.android.motion.ui.settings.devices.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.devices.determineDriveDeviceStatus
import io.moj.mobile.android.motion.ui.settings.devices.displayableName
import io.moj.mobile.android.motion.util.AssetDeviceUtils

/**
 * The rows of a vehicles and devices list. A tap on a row selects it; each row offers two actions
 * ([optionOneResId], [optionTwoResId]) and the add row the third one. What the options do is the
 * listener's.
 */
open class BaseDevicesListAdapter(
    private val listener: DeviceListListener,
    @StringRes private val optionOneResId: Int,
    @StringRes private val optionTwoResId: Int
) : RecyclerView.Adapter<BaseDevicesListAdapter.ViewHolder>() {

    interface DeviceListListener {
        fun onDeviceSelected(deviceListItem: ListItem.Device, isSimUnavailable: Boolean)
        fun onAssetSelected(assetListItem: ListItem.Asset)
        fun onOptionOneClicked(asset: ListItem.Asset?, device: ListItem.Device?)
        fun onOptionTwoClicked(asset: ListItem.Asset?, device: ListItem.Device?)
        fun onOptionThreeClicked(asset: ListItem.Asset?, device: ListItem.Device?)
    }

    /**
     * notifyDataSetChanged rebinds every row, with no per-item change animation.
     */
    var items: List<ListItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.txt_title)
        /**
         * These views are nullable, so a layout without them still binds; binding skips whichever
         * one is missing.
         */
        val subtitleTextView: TextView? = itemView.findViewById(R.id.txt_subtitle)
        val optionOneButton: Button? = itemView.findViewById(R.id.btn_option_one)
        val optionTwoButton: Button? = itemView.findViewById(R.id.btn_option_two)
    }

    /**
     * Every item that is not AddDevice uses the regular layout, so Asset and Device rows share
     * view holders.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position] is ListItem.AddDevice) VIEW_TYPE_ADD else VIEW_TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (viewType == VIEW_TYPE_ADD) R.layout.item_device_list_add else R.layout.item_device_list
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        when (val item = items[position]) {
            is ListItem.AddDevice -> {
                holder.titleTextView.setText(R.string.devices_add_device)
                // Click listeners are set on every bind and replace whatever a recycled row had
                // before.
                holder.itemView.setOnClickListener { listener.onOptionThreeClicked(null, null) }
            }
            is ListItem.Asset -> {
                holder.titleTextView.text = AssetDeviceUtils.normalizeAssetName(context, item.asset)
                holder.subtitleTextView?.text = if (item.device == null) {
                    context.getString(R.string.devices_no_device)
                } else {
                    // The IMEI falls back to an empty string, and the status text comes from
                    // determineDriveDeviceStatus for the vehicle.
                    context.getString(R.string.devices_device_status_format, item.device.imei ?: "",
                        context.getString(determineDriveDeviceStatus(context, item.asset).displayableName()))
                }
                // The vehicle's device is wrapped as a Device item, so the options receive the
                // same types as they do from a device row.
                val device = item.device?.let { ListItem.Device(it) }
                holder.itemView.setOnClickListener { listener.onAssetSelected(item) }
                bindOptions(holder, item, device)
            }
            is ListItem.Device -> {
                // A device without a name is titled by its IMEI.
                holder.titleTextView.text = item.device.name ?: item.device.imei
                holder.subtitleTextView?.text = context.getString(R.string.devices_not_in_vehicle, item.device.imei ?: "")
                holder.itemView.setOnClickListener { listener.onDeviceSelected(item, isSimUnavailable(item)) }
                bindOptions(holder, null, item)
            }
        }
    }

    /**
     * Every row gets the same two button texts; only the asset and device passed to the listener
     * differ.
     */
    private fun bindOptions(holder: ViewHolder, asset: ListItem.Asset?, device: ListItem.Device?) {
        holder.optionOneButton?.apply {
            setText(optionOneResId)
            setOnClickListener { listener.onOptionOneClicked(asset, device) }
        }
        holder.optionTwoButton?.apply {
            setText(optionTwoResId)
            setOnClickListener { listener.onOptionTwoClicked(asset, device) }
        }
    }

    /** A Mojio without a phone number has no SIM to reach the network with. */
    private fun isSimUnavailable(item: ListItem.Device): Boolean =
        item.device.isMojio && item.device.mojio?.msisdn.isNullOrEmpty()

    companion object {
        // These values choose the layout in onCreateViewHolder; any value other than VIEW_TYPE_ADD
        // gets the regular row.
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_ADD = 1
    }
}
