/*
 * Shows recorded network request and response entries delivered by a loader, with a hide filter
 * the user edits and that is kept in preferences. The loader callback hands data to onDataLoaded,
 * which keeps the raw list and gives the adapter a filtered copy. Long presses on a row or on the
 * filter banner change the stored hide list, update the banner and filter the kept list again
 * without reloading. onCreateView must run before any data arrives, since the adapter and banner
 * it sets are lateinit.
 */
package io.moj.mobile.android.motion.ui.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.NetworkRequestResponse
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.shared.DebugNetworkListAdapter
import io.moj.mobile.module.utility.android.extension.resolveColorId

class DebugNetworkFragment : BaseFragment(), DebugNetworkLoaderCallbacks.Listener, DebugNetworkListAdapter.Listener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DebugNetworkListAdapter
    private lateinit var tvDebugFilter: TextView
    /**
     * Last unfiltered list from the loader, kept so filter changes can be applied again without
     * reloading; null before the first load.
     */
    private var networkRequestResponseList: List<NetworkRequestResponse>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_debug_network_list, container, false).also { view ->
            recyclerView = view.findViewById(R.id.recycler_debug_network)
            adapter = DebugNetworkListAdapter(this)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(view.context)
            tvDebugFilter = view.findViewById(R.id.txt_debug_filter)
            // The banner starts in its "long press to hide" state only when no hide entries are
            // stored.
            setDebugFilterTextView(Preference.getListWithPrefix(context, Preference.HIDE_SELECTED_DEBUG_INFO.key).isEmpty())
            tvDebugFilter.setOnLongClickListener {
                // A null callback name is the signal to clear every stored hide entry.
                onLongClick(null, null)
                true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        context?.let {
            loaderManager?.initLoader(LOADER_ID_DEBUG_NETWORK, Bundle.EMPTY, DebugNetworkLoaderCallbacks(it, this))
        }
    }

    override fun onDataLoaded(data: List<NetworkRequestResponse>?) {
        networkRequestResponseList = data
        val isFilteredHideList = Preference.getListWithPrefix(context, Preference.HIDE_SELECTED_DEBUG_INFO.key)
        // Keeps only the text after the last dot of each stored entry, so "a.b" becomes "b";
        // entries without a dot are used whole.
        val isFilteredNamesOnly = isFilteredHideList.map { it.substringAfterLast(".") }
        // An item is hidden when its key, "screenName\ncallbackName" or just callbackName when
        // screenName is null, equals one of those names; null data yields an empty list.
        adapter.networkRequestsResponses = data?.filter { !isFilteredNamesOnly.contains(it.screenName?.let { screenName -> "$screenName\n${it.callbackName}" } ?: it.callbackName) } ?: ArrayList()
    }

    override fun onLongClick(screenName: String?, callbackName: String?) {
        context?.let {
            if (callbackName != null) {
                // Stores the key in the same form that onDataLoaded builds when matching.
                Preference.HIDE_SELECTED_DEBUG_INFO.setValue(it, 0, screenName?.let { "$it\n$callbackName" } ?: callbackName)
            } else {
                Preference.clearListWithPrefix(context, Preference.HIDE_SELECTED_DEBUG_INFO.key)
            }
            // After hiding an item the banner offers clearing; after clearing it goes back to the
            // default hint.
            setDebugFilterTextView(callbackName == null)
            // Filters the kept list again so the change shows at once.
            onDataLoaded(networkRequestResponseList)
        }
    }

    private fun setDebugFilterTextView(clear: Boolean) {
        if (clear) {
            tvDebugFilter.text = getString(R.string.debug_long_press_to_hide)
            // Requires the fragment to be attached, since context is forced non-null.
            tvDebugFilter.setBackgroundColor(resolveColorId(context!!, R.color.cool_grey))
        } else {
            tvDebugFilter.text = getString(R.string.debug_long_press_clear_filter)
            tvDebugFilter.setBackgroundColor(resolveColorId(context!!, R.color.amber))
        }
    }

    companion object {
        /**
         * Identifies this fragment's one loader in its loader manager.
         */
        private const val LOADER_ID_DEBUG_NETWORK: Int = 1

        fun newInstance(): DebugNetworkFragment = DebugNetworkFragment()
    }
}
