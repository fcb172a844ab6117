/*
 * The vehicle id, VIN and name come from the arguments. With a VIN, a loader delivers the stored
 * VinRecord. onResume sends one request per fragment instance for the vehicle's VIN details, and
 * DataPersistingCallback stores the reply. onVinRecordLoaded sorts the recalls, shows them, and
 * writes the read timestamp for that VIN. Without a VIN, the list is shown empty with the no-VIN
 * text and nothing is loaded or requested. The help menu item hands off to the settings activity.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.recalls

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.loader.VinRecordLoaderCallback
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.module.utility.android.validation.RecallUtils
import org.koin.android.ext.android.get

/**
 * The safety recalls issued for a vehicle's VIN, newest first. Opening the list marks them read,
 * so the overview's recall tile stops standing out until a newer one arrives. The VIN's record is
 * fetched again each time the screen opens.
 */
class RecallsListFragment : SettingsFragment(), VinRecordLoaderCallback.Listener {

    /**
     * No resource title. onCreate sets the vehicle name from the arguments instead.
     */
    override val titleResId: Int
        get() = 0

    /**
     * Required. onCreate throws if the arguments lack it.
     */
    private lateinit var vehicleId: String
    /**
     * Null means the vehicle has no VIN on record, which switches off the loader and the request.
     */
    private var vin: String? = null

    /**
     * Created with the fragment rather than the view, so a recreated list is attached to the same
     * items.
     */
    private val adapter = RecallAdapter()
    /**
     * Only initialised once a view exists, which is why showRecalls checks view first.
     */
    private lateinit var emptyTextView: TextView
    /**
     * Limits the VIN details request to one per fragment instance.
     */
    private var recordRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // The !! turns a missing vehicle id into an immediate crash here rather than a later one.
        vehicleId = args.getString(ARG_VEHICLE_ID)!!
        vin = args.getString(ARG_VIN)
        title = args.getString(ARG_VEHICLE_NAME)
        subtitle = getString(R.string.vehicle_overview_dashboard_item_recalls)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_recalls_list, container, false)
        val recycler: RecyclerView = view.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        emptyTextView = view.findViewById(R.id.container_empty)
        // The empty text is chosen once per view, from whether a VIN is known.
        emptyTextView.setText(if (vin == null) R.string.vehicle_overview_recalls_no_vin else R.string.vehicle_overview_recalls_empty)
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (vin == null) {
            // Shows the empty state straight away, because no loader will ever deliver.
            showRecalls(emptyList())
            return
        }
        // The loader's arguments carry the VIN, so it delivers that VIN's stored record.
        loaderManager.initLoader(
            LOADER_ID_VIN_RECORD, VinRecordLoaderCallback.newArguments(vin),
            VinRecordLoaderCallback(requireContext(), this)
        )
    }

    override fun onResume() {
        super.onResume()
        // Title is set again because the activity may show another screen's title after a return.
        requireArguments().getString(ARG_VEHICLE_NAME)?.let { activity?.title = it }
        // Both checks are needed: without a VIN there is nothing to decode, and with the flag set
        // the request was already sent.
        if (vin != null && !recordRequested) {
            recordRequested = true
            // The decoded VIN is stored as its VinRecord, which the loader then delivers.
            get<MojioClient>().rest()?.getVehicleVinDetails(vehicleId)
                ?.enqueue(DataPersistingCallback(getApp(), TAG, "GetVehicleVinDetails"))
        }
    }

    /**
     * The inflated menu holds the help item that onOptionsItemSelected looks for.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_recalls_list, menu)
    }

    /**
     * Any other item falls through to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.help_menu_item) {
            settingsActivity.onRecallHelpSelected()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    override fun onVinRecordLoaded(vinRecord: VinRecord?) {
        // A missing record, or a record with no recalls, becomes an empty list. Recalls are
        // ordered so the largest notification date comes first.
        val recalls = vinRecord?.recalls.orEmpty()
            .sortedByDescending { RecallUtils.getNotificationDateAsLong(it) }
        showRecalls(recalls)
        // An empty result leaves the stored timestamp untouched. The timestamp is stored per VIN.
        if (recalls.isNotEmpty()) {
            // Seen now: only a recall notified after this moment counts as new on the overview.
            val context = requireContext()
            Preference.RECALLS_READ_TIMESTAMP.setValue(context, LocalTimeUtils.getCurrentLocalTime(context), vin)
        }
    }

    /**
     * May run before any view exists. In that case only the adapter is updated, and the empty text
     * is set when the view is created.
     */
    private fun showRecalls(recalls: List<VinRecord.Recall>) {
        adapter.setItems(recalls)
        if (view != null) emptyTextView.visibility = if (recalls.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Nested and private, and it keeps its own copy of the list it is given.
     */
    private class RecallAdapter : RecyclerView.Adapter<RecallAdapter.RecallViewHolder>() {
        private val items = ArrayList<VinRecord.Recall>()

        /**
         * Replaces the whole list and redraws every row.
         */
        fun setItems(items: List<VinRecord.Recall>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecallViewHolder =
            RecallViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recall, parent, false))

        override fun onBindViewHolder(holder: RecallViewHolder, position: Int) {
            holder.bind(items[position])
        }

        class RecallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val componentTextView: TextView = itemView.findViewById(R.id.txt_recall_component)
            private val campaignTextView: TextView = itemView.findViewById(R.id.txt_recall_campaign)
            private val summaryTextView: TextView = itemView.findViewById(R.id.txt_recall_summary)
            private val consequenceTextView: TextView = itemView.findViewById(R.id.txt_recall_consequence)
            private val remedyTextView: TextView = itemView.findViewById(R.id.txt_recall_remedy)

            fun bind(recall: VinRecord.Recall) {
                val context = itemView.context
                componentTextView.text = recall.component
                // A date of zero or less is left out of the campaign line.
                val date = RecallUtils.getNotificationDateAsLong(recall)
                // For example, a campaign number and a valid date give "<campaign text> · <date>".
                // With only one of them there is no separator, and with neither the line is empty.
                campaignTextView.text = listOfNotNull(
                    recall.campaignNumber?.let { context.getString(R.string.vehicle_overview_recalls_campaign, it) },
                    date.takeIf { it > 0 }?.let { DateUtils.formatDateTime(context, it, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR) }
                ).joinToString(" · ")
                summaryTextView.text = recall.summary
                consequenceTextView.text = recall.consequence
                // A null or empty consequence takes no space in the row.
                consequenceTextView.visibility = if (recall.consequence.isNullOrEmpty()) View.GONE else View.VISIBLE
                remedyTextView.text = recall.remedy
            }
        }
    }

    companion object {
        /**
         * Passed to DataPersistingCallback with the request name.
         */
        private val TAG = RecallsListFragment::class.java.simpleName
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_VIN = "ARG_VIN"
        private const val ARG_VEHICLE_NAME = "ARG_VEHICLE_NAME"
        private const val LOADER_ID_VIN_RECORD = 0

        /**
         * The VIN may be null for a vehicle without one, but the id and name may not.
         */
        fun newArguments(vehicleId: String, vinCode: String?, vehicleName: String): Bundle = Bundle().apply {
            putString(ARG_VEHICLE_ID, vehicleId)
            putString(ARG_VIN, vinCode)
            putString(ARG_VEHICLE_NAME, vehicleName)
        }
    }
}
