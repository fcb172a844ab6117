/*
 * Lists recorded network calls, one row each, and lets the user expand a row in three steps to see
 * more of it. The adapter keeps each row's expansion state in a map keyed by adapter position, and
 * the view holder reads and writes that map. Binding applies the stored state to the holder's
 * views. A tap on the title, request or response works out the next state, redraws the row and
 * saves the new state. Replacing the list clears all stored states, so every row of the new list
 * starts collapsed.
 */
package io.moj.mobile.android.motion.ui.shared

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.NetworkRequestResponse
import io.moj.mobile.module.utility.android.extension.resolveColorRes

class DebugNetworkListAdapter(val listener: Listener) : RecyclerView.Adapter<DebugNetworkListAdapter.ViewHolder>() {

    companion object {
        /**
         * These states rise in value as more is shown, and setVisibility depends on that by
         * comparing them with > rather than testing each one.
         */
        private const val COLLAPSED = 0
        private const val SEMI_EXPANDED = 1
        private const val FULLY_EXPANDED = 2
    }

    interface Listener {
        fun onLongClick(screenName: String?, callbackName: String?)
    }

    /**
     * Maps adapter position to expansion state. A position with no entry binds as COLLAPSED, so
     * only rows the user has changed take up an entry.
     */
    private val expandedRows = hashMapOf<Int, Int>()

    var networkRequestsResponses: List<NetworkRequestResponse> = arrayListOf()
        set(value) {
            field = value
            // The keys are positions in the old list, so keeping them would carry expansion over
            // to whatever items now sit at those positions.
            expandedRows.clear()
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_debug_network, parent, false))
    }

    override fun getItemCount(): Int {
        return networkRequestsResponses.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Passing the saved state lets a recycled holder show the same expansion the row had
        // before it went off screen.
        holder.bind(networkRequestsResponses[position], expandedRows[position] ?: COLLAPSED)
        holder.itemView.setBackgroundColor(holder.itemView.context.run {
            when {
                // An error or redirect code (300 and up) overrides the striping, so those rows
                // stand out in amber wherever they fall.
                networkRequestsResponses[position].code >= 300 -> resolveColorRes(R.color.amber)
                position % 2 == 1 -> resolveColorRes(R.color.white_one)
                else -> resolveColorRes(R.color.white_two)
            }
        })
        // Numbers run in reverse, so with 10 items the top row shows 10 and the bottom row shows
        // 1.
        holder.rowNumber.text = (itemCount - position).toString()
    }

    inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root), View.OnClickListener {

        private val debugTitle = itemView.findViewById<View>(R.id.txt_debug_title)
        val rowNumber = itemView.findViewById<TextView>(R.id.txt_debug_row_number)
        private val timestamp = itemView.findViewById<TextView>(R.id.txt_debug_timestamp)
        private val callbackName = itemView.findViewById<TextView>(R.id.txt_debug_callback_name)
        private val request = itemView.findViewById<TextView>(R.id.txt_debug_request)
        private val response = itemView.findViewById<TextView>(R.id.txt_debug_response)
        private val roundTripTime = itemView.findViewById<TextView>(R.id.txt_debug_round_trip_time)
        private val body = itemView.findViewById<TextView>(R.id.txt_debug_body)

        init {
            debugTitle.setOnLongClickListener {
                // Reads the holder's current item, so it reports the row shown at the time of the
                // press; both values are null if nothing has been bound yet.
                listener.onLongClick(item?.screenName, item?.callbackName)
                true
            }
            debugTitle.setOnClickListener(this)
            request.setOnClickListener(this)
            response.setOnClickListener(this)
        }

        var item: NetworkRequestResponse? = null

        fun bind(item: NetworkRequestResponse, expanded: Int) {
            // The 'T' between date and time becomes a line break and a trailing 'Z' is dropped,
            // which puts date and time on separate lines.
            timestamp.text = TimeUtils.convertMillisToTimestamp(item.timestamp)
                .replace("T", "\n")
                .removeSuffix("Z")
            // With a screen name the cell shows two lines, screen then callback; without one it
            // shows just the callback name.
            callbackName.text = if (item.screenName != null) "${item.screenName}\n${item.callbackName}" else item.callbackName
            roundTripTime.text = item.roundTripTimeInMs.toString()
            this.item = item
            setVisibility(item, expanded)
        }

        override fun onClick(v: View?) {
            val state = when (v?.id) {
                // The title toggles between collapsed and semi-expanded; fully expanded goes back
                // to collapsed.
                debugTitle.id -> if (expandedRows[adapterPosition] ?: COLLAPSED == COLLAPSED) SEMI_EXPANDED else COLLAPSED
                // Request or response toggles between semi- and fully expanded; with no recorded
                // state it goes to fully expanded.
                request.id, response.id -> if ((expandedRows[adapterPosition] ?: SEMI_EXPANDED) == SEMI_EXPANDED) FULLY_EXPANDED else SEMI_EXPANDED
                else -> COLLAPSED
            }
            // Applying the state also stores it in expandedRows, so the new state survives
            // rebinding without a full refresh.
            setVisibility(item, state)
        }

        /**
         * A state above COLLAPSED shows request and response, above SEMI_EXPANDED also the body;
         * hidden views get null text.
         */
        private fun setVisibility(item: NetworkRequestResponse?, newState: Int) {
            request.visibility = if (newState > COLLAPSED) View.VISIBLE else View.GONE
            request.text = if (newState > COLLAPSED) item?.request else null

            response.visibility = if (newState > COLLAPSED) View.VISIBLE else View.GONE
            response.text = if (newState > COLLAPSED) item?.response else null

            body.visibility = if (newState > SEMI_EXPANDED) View.VISIBLE else View.GONE
            body.text = if (newState > SEMI_EXPANDED) item?.body else null

            // This write is the only place states get recorded; onBindViewHolder reads them back
            // by the same position.
            expandedRows[adapterPosition] = newState
        }
    }

}
