/*
 * Sets up the list and its views when the view is created, then starts a loader whose results fill
 * the list through onGeofenceListLoaded; that callback is the only place the rows change. Each
 * resume also asks the server for the geofences through GetGeofencesDataPersistingCallback, which
 * wraps GetGeofencesCallback, so a failed request only shows an error dialog. Taps on rows and on
 * the add button go to the host, and only when it is a GeofenceActivity.
 */
package io.moj.mobile.android.motion.ui.settings.geofence

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.java.sdk.model.response.DataResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.GetGeofencesDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.GeofencesLoaderCallback
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration
import io.moj.mobile.module.utility.android.extension.getTAG
import java.lang.ref.WeakReference
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

/**
 * The user's geofences (from the server, kept in the database), each opening its editor, and the
 * button that adds one. [showIntro] shows what geofences are above the list.
 */
class GeofenceListFragment : BaseFragment(), GeofencesLoaderCallback.Listener {

    /**
     * Set in onCreateView; the loader starts later, in onActivityCreated, so onGeofenceListLoaded
     * always finds it set.
     */
    private lateinit var emptyTextView: TextView
    /**
     * Kept by the fragment, not the view, so a new RecyclerView in onCreateView gets the rows last
     * loaded.
     */
    private val adapter = GeofencesAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_geofence_list, container, false)
        // Missing arguments count as false, so the intro stays hidden.
        view.findViewById<View>(R.id.txt_info).visibility =
            if (arguments?.getBoolean(ARG_SHOW_INTRO) == true) View.VISIBLE else View.GONE
        emptyTextView = view.findViewById(R.id.txt_empty)
        view.findViewById<RecyclerView>(R.id.recycler).also {
            it.layoutManager = LinearLayoutManager(context)
            it.addItemDecoration(DividerItemDecoration(requireContext()))
            it.adapter = adapter
        }
        // If the host is any other activity, the tap does nothing.
        view.findViewById<View>(R.id.btn_add_geofence).setOnClickListener {
            (activity as? GeofenceActivity)?.onAddGeofenceSelected()
        }
        activity?.setTitle(R.string.geofences_title)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initLoader reuses a loader that already has this id instead of making a new one.
        loaderManager.initLoader(LOADER_ID_GEOFENCES, Bundle.EMPTY, GeofencesLoaderCallback.newInstance(requireContext(), this))
    }

    override fun onResume() {
        super.onResume()
        // Asks the server again on every resume, not just the first time.
        syncData(REQUEST_CODE_API_GET_GEOFENCES)
    }

    /**
     * The same request code goes to the error dialogs in GetGeofencesCallback; any other code is
     * left to the base class.
     */
    override fun syncData(requestCode: Int) {
        if (requestCode == REQUEST_CODE_API_GET_GEOFENCES) {
            // With no app object, no request is sent.
            val app = getApp() ?: return
            // If motionApi is null, the safe call skips the request without any error.
            getKoin().get<MojioClient>().motionApi?.getGeofences()
                ?.enqueue(GetGeofencesDataPersistingCallback(app, GetGeofencesCallback(this)))
        } else {
            super.syncData(requestCode)
        }
    }

    override fun onGeofenceListLoaded(geofenceList: List<Geofence>?) {
        // Sorts by name ignoring case, and nameless geofences come first, so "b", null, "A" shows
        // as null, "A", "b"; a null list counts as empty and shows the empty text.
        val geofences = geofenceList?.sortedBy { it.name?.lowercase() } ?: emptyList()
        adapter.geofences = geofences
        emptyTextView.visibility = if (geofences.isEmpty()) View.VISIBLE else View.GONE
    }

    private class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.txt_title)
        val subtitleTextView: TextView = itemView.findViewById(R.id.txt_subtitle)
    }

    private inner class GeofencesAdapter : RecyclerView.Adapter<ViewHolder>() {

        var geofences: List<Geofence> = emptyList()
            set(value) {
                field = value
                // Every new list redraws all rows.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_setting, parent, false))

        override fun getItemCount(): Int = geofences.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val geofence = geofences[position]
            holder.titleTextView.text = geofence.name ?: getString(R.string.geofence_default_name)
            // Alerts count as on when entering or leaving notifies; with no notification at all
            // they are off.
            val alerts = geofence.notification?.let { it.onEnter || it.onExit } == true
            holder.subtitleTextView.setText(if (alerts) R.string.geofences_alerts_on else R.string.geofences_alerts_off)
            holder.subtitleTextView.visibility = View.VISIBLE
            holder.itemView.setOnClickListener {
                // A geofence without an id opens nothing.
                geofence.id?.let { id -> (activity as? GeofenceActivity)?.onEditGeofenceSelected(id) }
            }
        }
    }

    /** Failures leave the stored geofences on screen; a background error offers to retry. */
    private class GetGeofencesCallback(parent: GeofenceListFragment) :
        LoggingCallback<DataResponse<Geofence>>(parent.context, parent.getTAG()) {

        /**
         * The request must not keep a closed fragment alive; once it is gone, errors are dropped.
         */
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<DataResponse<Geofence>>, response: Response<DataResponse<Geofence>>) {
            // A successful reply needs nothing here; the rows change only through the loader.
            if (!response.isSuccessful) parentRef.get()?.dialogHelper?.showRetryError(false, REQUEST_CODE_API_GET_GEOFENCES)
        }

        override fun onCallbackFailure(call: Call<DataResponse<Geofence>>, t: Throwable) {
            parentRef.get()?.dialogHelper?.showNetworkError(false, REQUEST_CODE_API_GET_GEOFENCES)
        }
    }

    companion object {
        private const val ARG_SHOW_INTRO = "ARG_SHOW_INTRO"
        /**
         * The loader id and the request code are both 0, but they are never compared with each
         * other.
         */
        private const val LOADER_ID_GEOFENCES = 0
        private const val REQUEST_CODE_API_GET_GEOFENCES = 0

        fun newInstance(showIntro: Boolean): GeofenceListFragment = GeofenceListFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SHOW_INTRO, showIntro) }
        }
    }
}
