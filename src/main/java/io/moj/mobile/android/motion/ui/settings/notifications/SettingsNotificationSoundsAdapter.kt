/*
 * Backs a single-choice list of notification sounds built from NotificationSound values, leaving
 * out the warning bell and alarm pulse for the trip-complete setting. The chosen sound is held in
 * selectedSound. A tap on a row or on its radio button sets it, informs the listener and rebinds
 * every row, so only the matching row shows as checked. populateSelectedSound sets the shown
 * choice without informing the listener.
 */
package io.moj.mobile.android.motion.ui.settings.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.notifications.vehicle.SettingsVehicleNotification
import io.moj.mobile.android.motion.ui.shared.NotificationSound

class SettingsNotificationSoundsAdapter(setting: SettingsNotification, listener: OnItemSelectedListener)
    : RecyclerView.Adapter<SettingsNotificationSoundsAdapter.ViewHolder>(),
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

    /**
     * Interface definition for a callback to be invoked when an item has been selected
     */
    interface OnItemSelectedListener {

        /**
         * This method calls when an item is selected.
         *
         * @param sound selected notification sound
         */
        fun onItemSelected(sound: NotificationSound)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val radioButton: RadioButton = itemView.findViewById(R.id.radio)
        val titleTextView: TextView = itemView.findViewById(R.id.txt_title)
    }

    /**
     * Filled once in init; adapter positions index into it, so its order decides what each row tag
     * resolves to.
     */
    private val notificationSounds: ArrayList<NotificationSound> = ArrayList()

    var listener: OnItemSelectedListener = listener

    /**
     * Null until a row is picked or populateSelectedSound runs, so until then no row is checked;
     * rows compare against it by identity.
     */
    private var selectedSound: NotificationSound? = null

    init {
        // For TRIP_COMPLETE, an enum of N sounds yields N - 2 rows, because the two sounds named
        // below are skipped.
        if (setting == SettingsVehicleNotification.TRIP_COMPLETE) {
            for (sound in NotificationSound.values()) {
                // Exclude warning bell and alarm pulse sounds.
                if (sound === NotificationSound.WARNING_BELL || sound === NotificationSound.ALARM_PULSE)
                    continue

                notificationSounds.add(sound)
            }
        } else {
            notificationSounds.addAll(NotificationSound.values())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_selector_radio, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The item view is tagged with its position, while the radio button below is tagged with
        // the sound itself; onClick and onCheckedChanged read these two different tag types.
        holder.itemView.setTag(R.id.tag_index, position)
        holder.itemView.setOnClickListener(this)

        val sound = notificationSounds[position]
        // Detaching the listener first keeps the programmatic isChecked change from firing
        // onCheckedChanged, which would call notifyDataSetChanged and rebind again.
        holder.radioButton.setOnCheckedChangeListener(null)
        holder.radioButton.isChecked = sound === selectedSound
        holder.radioButton.setOnCheckedChangeListener(this)
        holder.radioButton.setTag(R.id.tag_index, sound)

        holder.titleTextView.setText(sound.nameResId)
    }

    override fun getItemCount(): Int {
        return notificationSounds.size
    }

    // Never trigger this in an infinite loop
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Reached only for user-driven changes because binding detaches the listener; the sound
        // comes from the button's tag, not from a position.
        val sound = buttonView.getTag(R.id.tag_index) as NotificationSound
        selectedSound = sound
        listener.onItemSelected(sound)
        notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        val index = v.getTag(R.id.tag_index)
        // A view with no Int tag, such as one never bound, is ignored.
        if (index != null && index is Int) {
            val sound = notificationSounds[index]
            selectedSound = sound
            listener.onItemSelected(sound)
            notifyDataSetChanged()
        }
    }

    /**
     * Restores the shown choice, for example a stored setting; unlike a tap, it does not call the
     * listener.
     */
    fun populateSelectedSound(sound: NotificationSound) {
        selectedSound = sound
        notifyDataSetChanged()
    }

}
