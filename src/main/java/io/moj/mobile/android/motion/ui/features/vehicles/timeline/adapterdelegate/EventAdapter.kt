/*
 * Renders timeline event rows in a RecyclerView through an adapter-delegate scheme. isForViewType
 * claims EventItemModel entries, getViewType supplies the row layout that onCreateViewHolder
 * inflates, and onBindViewHolder unwraps the TimelineItem, wires the click callback and hands it
 * to EventViewHolder.bind. bind fills the description, title, icon tints and time from the item's
 * type, and tints DTC events by severity taken from their icon key. The optional vehicle is read
 * only when building the car-added description.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.timeline.adapterdelegate

import android.content.Context
import android.graphics.PorterDuff
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.stream.IconType
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.data.model.timeline.TimelineType
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.TimelineListItemModel
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.TimelinePagerAdapter
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.AdapterDelegate
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.ItemModel
import io.moj.mobile.android.motion.util.NotificationUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.isTirePressureVeryLow
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

class EventAdapter(
    context: Context,
    private val vehicle: Vehicle?,
    private val itemClickListener: TimelinePagerAdapter.OnItemClickListener
) : AdapterDelegate(context) {

    companion object {
        /**
         * Passed as the flags bitmask to DateUtils.formatDateTime at the end of bind; 1 is the
         * FORMAT_SHOW_TIME bit, so only the time of day is printed.
         */
        private const val DATE_FORMAT_TIME_ONLY = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // viewType is the layout id from getViewType, inflated directly; attachToRoot is false
        // because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return EventViewHolder(view)
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        item: ItemModel,
        position: Int
    ) {

        // The cast relies on isForViewType having routed only EventItemModel items here; any other
        // ItemModel would throw ClassCastException.
        val timeline = (item as TimelineListItemModel.EventItemModel).timelineItem

        // The listener is set again on every bind, so a recycled row reports the item it currently
        // shows.
        viewHolder.itemView.setOnClickListener {
            itemClickListener.onItemClicked(timeline)
        }

        (viewHolder as EventViewHolder).bind(timeline)
    }

    override fun isForViewType(item: ItemModel, position: Int): Boolean {
        return item is TimelineListItemModel.EventItemModel

    }

    /**
     * The layout resource id doubles as the view type.
     */
    override fun getViewType(): Int {
        return R.layout.item_car_timeline
    }

    /**
     * Declared inner so bind can read the adapter's vehicle and the outer context.
     */
    inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val descriptionTextView: TextView = itemView.findViewById(R.id.txt_description)
        private val timeTextView: TextView = itemView.findViewById(R.id.txt_event_time)
        private val titleTextView: TextView = itemView.findViewById(R.id.txt_event_title)
        private val iconImageView: ImageView = itemView.findViewById(R.id.img_icon)
        private val iconBackgroundImageView: ImageView = itemView.findViewById(R.id.img_icon_bg)

        fun bind(timelineItem: TimelineItem) {

            descriptionTextView.text = when (timelineItem.type) {
                TimelineType.LOW_BATTERY -> itemView.context.getString(R.string.vehicle_timeline_type_low_battery_description)
                TimelineType.DTC -> {
                    // pick the severity description from the icon key
                    when (IconType.fromKey(timelineItem.icon?.name)) {
                        IconType.ALERT -> {
                            itemView.context.getString(R.string.vehicle_timeline_type_dtc_description_severe)
                        }
                        IconType.WARNING -> {
                            itemView.context.getString(R.string.vehicle_timeline_type_dtc_description_moderate)
                        }
                        else -> {
                            // Any other IconType, including whatever fromKey returns for a null or
                            // unknown icon name, gets the minor wording.
                            itemView.context.getString(R.string.vehicle_timeline_type_dtc_description_minor)
                        }
                    }

                }
                TimelineType.DISTURBANCE -> itemView.context.getString(R.string.vehicle_timeline_type_disturbance_description)
                // summary is forced non-null here, so a speed-limit item without a summary throws.
                TimelineType.SPEED_LIMIT -> NotificationUtils.getFormattedSpeedLimitTitle(itemView.context, timelineItem.summary!!)
                TimelineType.AIR_FILTER_PREDICTION -> itemView.context.getString(R.string.vehicle_timeline_type_air_filter_description)
                TimelineType.BATTERY_PREDICTION -> itemView.context.getString(R.string.vehicle_timeline_type_battery_description)
                TimelineType.CAR_ADDED -> {
                    var makeModelYear = VehicleUtils.getMakeModelYear(vehicle?.vinDetails)
                    // An empty make/model/year string is swapped for a placeholder before it is
                    // formatted into the car-added sentence.
                    if (makeModelYear.isEmpty()) {
                        makeModelYear = itemView.context.getString(R.string.vehicle_timeline_type_car_added_no_make_model)
                    }
                    itemView.context.getString(R.string.vehicle_timeline_type_car_added_description, makeModelYear)
                }
                TimelineType.TIRE_PRESSURE -> timelineItem.summary
                // For oil events the name fills the description, while the title below always
                // comes from the type's string.
                TimelineType.OIL_LEVEL -> timelineItem.name
                TimelineType.OIL_PRESSURE -> timelineItem.name
                else ->  // use summary as description
                    timelineItem.summary
            }

            // With a null type this block is skipped and the title and icon views are not set
            // here.
            timelineItem.type?.let { type ->
                iconImageView.setImageResource(type.drawableResId)
                when (type) {
                    TimelineType.TIRE_PRESSURE -> {
                        titleTextView.text = timelineItem.name ?: context.getString(type.stringResId)
                        // A very low tire reading tints the icon with statusThreeColor; any other
                        // reading, or a missing tire object, uses statusTwoColor.
                        if (timelineItem.obj?.tirePressureObject?.isTirePressureVeryLow() == true) {
                            iconImageView.setColorFilter(context.resolveColorAttr(R.attr.statusThreeColor), PorterDuff.Mode.SRC_IN)
                        } else {
                            iconImageView.setColorFilter(context.resolveColorAttr(R.attr.statusTwoColor), PorterDuff.Mode.SRC_IN)
                        }
                        iconBackgroundImageView.setColorFilter(context.resolveColorAttr(R.attr.activityBackgroundColor), PorterDuff.Mode.SRC_ATOP)
                    }

                    TimelineType.SEATBELT -> {
                        titleTextView.text = timelineItem.name ?: context.getString(type.stringResId)
                        iconImageView.setColorFilter(context.resolveColorAttr(type.defaultColorAttrId), PorterDuff.Mode.SRC_IN)
                        iconBackgroundImageView.setColorFilter(context.resolveColorAttr(R.attr.activityBackgroundColor), PorterDuff.Mode.SRC_ATOP)
                    }

                    // These types ignore the item's name and always use the type's title string.
                    TimelineType.OIL_LEVEL, TimelineType.OIL_PRESSURE, TimelineType.AIR_FILTER_PREDICTION, TimelineType.BATTERY_PREDICTION -> {
                        titleTextView.text = context.getString(type.stringResId)
                        iconImageView.setColorFilter(context.resolveColorAttr(type.defaultColorAttrId), PorterDuff.Mode.SRC_IN)
                        iconBackgroundImageView.setColorFilter(context.resolveColorAttr(R.attr.activityBackgroundColor), PorterDuff.Mode.SRC_ATOP)
                    }

                    else -> {
                        titleTextView.text = context.getString(type.stringResId)
                        // The default scheme is inverted: the icon gets the foreground colour and
                        // the background circle gets the type's colour. DTC falls through to here.
                        iconImageView.setColorFilter(context.resolveColorAttr(R.attr.primaryForegroundColor), PorterDuff.Mode.SRC_ATOP)
                        iconBackgroundImageView.setColorFilter(context.resolveColorAttr(type.defaultColorAttrId), PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }

            // Runs after the when above, so for DTC it replaces the background tint set by the
            // else branch. Example: an icon key resolving to ALERT gives statusThreeColor, WARNING
            // gives statusTwoColor, and anything else keeps the type's default colour. type is
            // non-null here because takeIf matched DTC.
            timelineItem.takeIf { it.type == TimelineType.DTC }?.let {

                iconBackgroundImageView.setColorFilter(
                    context.resolveColorAttr(
                        when (IconType.fromKey(it.icon?.name)) {
                            IconType.ALERT -> R.attr.statusThreeColor
                            IconType.WARNING -> R.attr.statusTwoColor
                            else -> it.type!!.defaultColorAttrId
                        }
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }

            // startTimeAsLong is formatted in the device locale's time format, with no date.
            timeTextView.text = DateUtils.formatDateTime(itemView.context, timelineItem.startTimeAsLong, DATE_FORMAT_TIME_ONLY)
        }

    }
}
