/*
 * onCreateView builds a list backed by the private Adapter. onResume hands it the events from
 * AnalyticsClient.trackedEvents(), and the setter on events redraws every row. Each row is the
 * platform's two-line item: the event name, then its time and properties.
 */
package io.moj.mobile.android.motion.ui.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.AnalyticsClient
import io.moj.mobile.android.motion.ui.BaseFragment

/**
 * Lists the analytics events and screens the app sent while debug info was on, the latest first.
 * The list is read again each time the screen is shown.
 */
class DebugAnalyticsFragment : BaseFragment() {

    /**
     * The adapter is set in onCreateView, which the fragment lifecycle runs before onResume, so
     * onResume always finds it initialised.
     */
    private lateinit var adapter: Adapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_debug_analytics_list, container, false).also { view ->
            val recyclerView: RecyclerView = view.findViewById(R.id.recycler_debug_analytics)
            adapter = Adapter()
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(view.context)
        }
    }

    override fun onResume() {
        super.onResume()
        adapter.events = AnalyticsClient.trackedEvents()
    }

    private class Adapter : RecyclerView.Adapter<Adapter.ViewHolder>() {

        /**
         * A new list rebinds every row through notifyDataSetChanged. There is no diffing.
         */
        var events: List<AnalyticsClient.TrackedEvent> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false))
        }

        // With no events one row says so.
        override fun getItemCount(): Int = if (events.isEmpty()) 1 else events.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // For an empty list, getItemCount gives 1, so position 0 finds no event here and shows
            // the placeholder row.
            val event = events.getOrNull(position)
            if (event == null) {
                holder.title.setText(R.string.debug_no_analytics_events)
                // Holders are reused, so a row that showed an event would keep its old subtitle
                // unless it is cleared.
                holder.subtitle.text = null
            } else {
                holder.title.text = event.name
                // The timestamp goes on one line and the properties on the next. A null entry is
                // left out, so no blank line appears.
                holder.subtitle.text = listOfNotNull(TimeUtils.convertMillisToTimestamp(event.timestamp), event.properties)
                    .joinToString("\n")
            }
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val title: TextView = itemView.findViewById(android.R.id.text1)
            val subtitle: TextView = itemView.findViewById(android.R.id.text2)
        }
    }

    companion object {
        fun newInstance(): DebugAnalyticsFragment = DebugAnalyticsFragment()
    }
}
