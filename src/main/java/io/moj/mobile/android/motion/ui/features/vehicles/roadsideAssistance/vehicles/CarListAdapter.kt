/*
 * Shows a list of decorated vehicles in a RecyclerView and reports the row the user taps to an
 * OnItemSelectedListener. setVehicles replaces the adapter's own list and redraws every row.
 * onBindViewHolder hands each vehicle to its ViewHolder, which fills in the title, subtitle, icon
 * and tinted background. On a tap, the holder looks up its current position in that same list, so
 * the vehicle reported is the one shown at tap time.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.vehicles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.util.AssetDeviceUtils
import io.moj.mobile.android.motion.util.VehicleUtils

class CarListAdapter(private val context: Context, private val listener: OnItemSelectedListener) : RecyclerView.Adapter<CarListAdapter.ViewHolder>() {

    /**
     * The adapter keeps its own list, and setVehicles copies items into it, so later changes to
     * the caller's list are not seen until setVehicles is called again.
     */
    private var vehicles = ArrayList<DecoratedVehicle>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the row gets the right layout params.
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_setting_vehicle_selection, parent, false))
    }

    override fun getItemCount(): Int {
        return vehicles.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(vehicles[position])
    }

    fun setVehicles(vehicles: List<DecoratedVehicle>) {
        this.vehicles.clear()
        this.vehicles.addAll(vehicles)
        // No diff is computed, so all rows are rebound.
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        private val backgroundView: ImageView = itemView.findViewById(R.id.img_icon_background)
        private val imageView: ImageView = itemView.findViewById(R.id.img_icon)
        private val title: TextView = itemView.findViewById(R.id.txt_title)
        private val subtitle: TextView = itemView.findViewById(R.id.txt_subtitle)

        init {
            // Set once when the holder is created, because every bind writes a subtitle.
            subtitle.visibility = View.VISIBLE
        }

        fun onBind(decoratedVehicle: DecoratedVehicle) {
            itemView.setOnClickListener(this)
            subtitle.text = AssetDeviceUtils.getVehicleSubtitleText(context, decoratedVehicle)
            title.text = VehicleUtils.normalizeVehicleName(context, decoratedVehicle.vehicle)
            val state = VehicleState.fromVehicle(context, decoratedVehicle.vehicle)
            val offlineState = VehicleUtils.isOfflineState(state)
            val color = decoratedVehicle.decoration?.color?.let { assetColor ->
                assetColor.getColorId(context)
            }!!
            // The offline state picks both icon and tint. An offline vehicle gets offlineIconId
            // with a warm_grey filter, and an online one gets onlineIconId with its decoration
            // color.
            val itemDrawableResource: Int = (if (offlineState)
                decoratedVehicle.decoration?.model?.offlineIconId
            else
                decoratedVehicle.decoration?.model?.onlineIconId)!!
            imageView.setImageResource(itemDrawableResource)
            backgroundView.setColorFilter(ContextCompat.getColor(context, if (offlineState) R.color.warm_grey else color))
        }

        override fun onClick(view: View?) {
            // adapterPosition is -1 (NO_POSITION) while the layout is changing. getOrNull then
            // returns null, so no vehicle is reported.
            vehicles.getOrNull(adapterPosition)?.let { listener.onVehicleSelected(it) }
        }
    }

    interface OnItemSelectedListener {
        fun onVehicleSelected(vehicle: DecoratedVehicle)
    }
}
