/*
 * Lists the codes the adapter holds and marks which ones have an ignore request pending. setItems
 * copies the given list and prunes updatingDtcs against it. clearUpdatingStatus removes a single
 * entry. Both then redraw every row, and bind chooses the colour, alpha, action text and spinner
 * from each code's ignored flag and from whether the code is a key in updatingDtcs. Rows report
 * clicks to the listener by adapter position, and the listener can resolve that position through
 * getDtcItem. This adapter only removes entries from updatingDtcs; it never adds them.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.dtc

import android.graphics.PorterDuff
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.model.values.DiagnosticCode
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.isIgnoreDtcEnabled
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.validation.SanityUtils

/**
 * The vehicle's diagnostic trouble codes, one row each: code, description, when it was reported
 * and, where the flavour allows it, an ignore / unignore action. Ignored codes are dimmed. A code
 * whose ignore request is under way shows a spinner instead of the action.
 */
class DtcCarStatusAdapter(private val listener: OnItemClickListener) :
    RecyclerView.Adapter<DtcCarStatusAdapter.DtcViewHolder>() {

    /**
     * Positions are read when the click happens. NO_POSITION is never passed, so a row that is
     * being removed sends nothing.
     */
    interface OnItemClickListener {
        fun onItemClicked(position: Int)
        fun onIgnoreDtcClicked(position: Int)
    }

    /**
     * A private copy, so later changes to the caller's list show up only through another setItems.
     */
    private val items = ArrayList<DiagnosticCode>()

    /**
     * Codes with an ignore request under way, each with its ignored flag from before the tap.
     */
    val updatingDtcs: MutableMap<String, Boolean?> = HashMap()

    fun setItems(items: ArrayList<DiagnosticCode>) {
        this.items.clear()
        this.items.addAll(items)
        // A reloaded code whose flag has changed since the tap is no longer updating.
        updatingDtcs.keys.retainAll { code ->
            val current = items.firstOrNull { it.code == code }
            // The stored flag is compared as a nullable Boolean. For example, a code tapped while
            // its flag was false keeps its spinner after a reload that still says false. It loses
            // the spinner once the reload says true, or once the code is gone from the new list.
            current != null && current.ignored == updatingDtcs[code]
        }
        // A full redraw is needed because pruning the map can change rows whose code itself did
        // not change.
        notifyDataSetChanged()
    }

    /**
     * Returns null for a position past the end, for example one taken before the list shrank.
     */
    fun getDtcItem(position: Int): DiagnosticCode? = items.getOrNull(position)

    /**
     * The code is not looked up to find its row, so every row is redrawn.
     */
    fun clearUpdatingStatus(code: String) {
        updatingDtcs.remove(code)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DtcViewHolder =
        DtcViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_car_status_dtc, parent, false))

    override fun onBindViewHolder(holder: DtcViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class DtcViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val severityImageView: ImageView = itemView.findViewById(R.id.img_dtc_severity)
        private val codeTextView: TextView = itemView.findViewById(R.id.txt_dtc_code)
        private val descriptionTextView: TextView = itemView.findViewById(R.id.txt_dtc_description)
        private val timeTextView: TextView = itemView.findViewById(R.id.txt_dtc_time)
        private val ignoreTextView: TextView = itemView.findViewById(R.id.btn_dtc_ignore)
        private val updatingProgress: ProgressBar = itemView.findViewById(R.id.progress_dtc_updating)

        /**
         * The listeners are set once per holder. Because adapterPosition is read at click time, a
         * recycled holder reports the row it shows now.
         */
        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) listener.onItemClicked(adapterPosition)
            }
            ignoreTextView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) listener.onIgnoreDtcClicked(adapterPosition)
            }
        }

        fun bind(dtc: DiagnosticCode) {
            val context = itemView.context
            val ignored = SanityUtils.isTrue(dtc.ignored)

            codeTextView.text = dtc.code
            descriptionTextView.text = dtc.description
            // A null or empty description takes no space in the row.
            descriptionTextView.visibility = if (dtc.description.isNullOrEmpty()) View.GONE else View.VISIBLE

            val millis = TimeUtils.convertTimestampToMillis(dtc.timestamp)
            // The time is left blank when the converted timestamp is zero or negative.
            timeTextView.text = if (millis > 0) {
                DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
            } else ""

            // Ignored wins over severity, so an ignored HIGH code gets the fourth colour. Any
            // severity other than HIGH, null included, gets the second.
            val colorAttr = when {
                ignored -> R.attr.dashboardStatusFourColor
                dtc.severity == RiskSeverity.HIGH -> R.attr.dashboardStatusThreeColor
                else -> R.attr.dashboardStatusTwoColor
            }
            severityImageView.setColorFilter(context.resolveColorAttr(colorAttr), PorterDuff.Mode.SRC_IN)
            // Alpha is set in both cases because holders are reused, and a dimmed row would
            // otherwise carry its dimming onto another code.
            itemView.alpha = if (ignored) IGNORED_ALPHA else 1f

            // The lookup is by code string, so two rows with the same code both show the spinner.
            val updating = updatingDtcs.containsKey(dtc.code)
            if (context.isIgnoreDtcEnabled) {
                ignoreTextView.setText(if (ignored) R.string.vehicle_overview_dtc_unignore else R.string.vehicle_overview_dtc_ignore)
                // INVISIBLE rather than GONE keeps the action's space, so the row's layout does
                // not shift while the spinner shows.
                ignoreTextView.visibility = if (updating) View.INVISIBLE else View.VISIBLE
                updatingProgress.visibility = if (updating) View.VISIBLE else View.GONE
            } else {
                // With the option off, both views are hidden whether or not the code is updating.
                ignoreTextView.visibility = View.GONE
                updatingProgress.visibility = View.GONE
            }
        }
    }

    companion object {
        private const val IGNORED_ALPHA = 0.5f
    }
}
