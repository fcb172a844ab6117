/*
 * Shows a fixed list of ServicesItem entries in a RecyclerView. It inflates services_item for each
 * row, binds each item's name and image resources, and forwards taps to one optional
 * OnNavigationListener.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.services

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R

class ServicesAdapter(private val dataSource: List<ServicesItem>) :
    RecyclerView.Adapter<ServicesAdapter.ViewHolder>() {

    /**
     * Null until setOnNavigationListener is called, so taps made before that are dropped.
     */
    private var listener: OnNavigationListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.services_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.serviceName.setText(dataSource[position].nameResId)
        holder.serviceImage.setImageResource(dataSource[position].imgResId)

        // Reads holder.adapterPosition at click time rather than the bound position, so the
        // reported item follows the holder's current place.
        holder.itemView.setOnClickListener {
            listener?.onNavigationItemSelected(dataSource[holder.adapterPosition])
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    internal fun setOnNavigationListener(listener: OnNavigationListener) {
        this.listener = listener
    }

    /**
     * Both views are looked up once per holder, so rebinding does not repeat findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val serviceName: TextView = itemView.findViewById(R.id.txt_service_name)
        val serviceImage: ImageView = itemView.findViewById(R.id.img_service)
    }

    interface OnNavigationListener {
        fun onNavigationItemSelected(item: ServicesItem)
    }
}
