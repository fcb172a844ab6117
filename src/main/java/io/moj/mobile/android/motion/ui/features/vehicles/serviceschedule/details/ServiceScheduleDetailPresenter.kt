/*
 * Binds a ServiceScheduleDetailPresentation to the service detail views and forwards taps to a
 * Listener. Assigning presentation triggers bind through the observable delegate, which fills the
 * condition text, the services list and the completed checkbox. setLoadingState hides the list and
 * all action rows around a progress dialog. disableLoadingState shows only the list and the
 * completed row again, so the receipt rows stay hidden until bind or onDocumentAdded sets them.
 * Click listeners are set in init, which runs after the view properties above it, so those views
 * are already found.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.details

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.ErrorDialogHelper
import kotlin.properties.Delegates

class ServiceScheduleDetailPresenter(val root: View, val listener: Listener) : View.OnClickListener {

    interface Listener {
        fun onComplete()
        fun onAddServiceReceipt()
        fun onViewServiceReceipt()
    }

    private val serviceConditionTextView: TextView = root.findViewById(R.id.service_condition)
    private val servicesAdapter = ServiceScheduleDetailListAdapter()
    /**
     * The list is given its layout manager and the shared adapter once, at construction.
     * LinearLayoutManager is vertical by default.
     */
    private val servicesListRecyclerView: RecyclerView = root.findViewById<RecyclerView>(R.id.services_list).apply {
        layoutManager = LinearLayoutManager(this.context)
        adapter = servicesAdapter
    }
    private val completedCheckBox: CheckBox = root.findViewById(R.id.completed_checkbox)
    private val containerCompleted: View = root.findViewById(R.id.container_completed)
    private val containerAddServiceReceipt: View = root.findViewById(R.id.container_add_service_receipt)
    private val containerViewServiceReceipt: View = root.findViewById(R.id.container_view_service_receipt)

    /**
     * The starting value is an empty presentation. Delegates.observable does not run its callback
     * for the starting value, so the views are bound only on the first assignment.
     */
    var presentation: ServiceScheduleDetailPresentation by Delegates.observable(ServiceScheduleDetailPresentation(root.context)) { _, _, newValue ->
        bind(newValue)
    }

    init {
        containerCompleted.setOnClickListener(this)
        containerAddServiceReceipt.setOnClickListener(this)
        containerViewServiceReceipt.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // A tap on the completed row notifies only while the item is not yet completed, so it
            // can't be completed twice from here.
            R.id.container_completed -> if (!presentation.getCompleted()) listener.onComplete()
            R.id.container_add_service_receipt -> listener.onAddServiceReceipt()
            R.id.container_view_service_receipt -> listener.onViewServiceReceipt()
        }
    }

    /**
     * Gets the new value from the delegate callback. Each call gives the adapter a new list built
     * by getServices.
     */
    private fun bind(presentation: ServiceScheduleDetailPresentation) {
        serviceConditionTextView.text = presentation.getServiceCondition()
        servicesAdapter.list = presentation.getServices()
        completedCheckBox.isChecked = presentation.getCompleted()
        if (presentation.getCompleted()) {
            containerAddServiceReceipt.visibility = View.VISIBLE
            containerViewServiceReceipt.visibility = View.GONE
        } else {
            containerAddServiceReceipt.visibility = View.VISIBLE
            containerViewServiceReceipt.visibility = View.GONE
        }
    }

    /**
     * The views are hidden even when dialogHelper is null. INVISIBLE keeps their layout space, so
     * the screen does not shift when they come back.
     */
    fun setLoadingState(dialogHelper: ErrorDialogHelper?) {
        dialogHelper?.showProgress(R.string.loading)
        servicesListRecyclerView.visibility = View.INVISIBLE
        containerCompleted.visibility = View.INVISIBLE
        containerAddServiceReceipt.visibility = View.INVISIBLE
        containerViewServiceReceipt.visibility = View.INVISIBLE
    }

    /**
     * Only the list and the completed row are made visible again. The receipt rows keep whatever
     * visibility was set last.
     */
    fun disableLoadingState(dialogHelper: ErrorDialogHelper?) {
        dialogHelper?.dismissProgress()
        servicesListRecyclerView.visibility = View.VISIBLE
        containerCompleted.visibility = View.VISIBLE
    }

    /**
     * Swaps the add-receipt row for the view-receipt row. A later presentation assignment runs
     * bind, which shows the add row again.
     */
    fun onDocumentAdded(documentId: String) {
        containerAddServiceReceipt.visibility = View.GONE
        containerViewServiceReceipt.visibility = View.VISIBLE
    }
}
