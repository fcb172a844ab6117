package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest

/**
 * The roadside "additional info" step: its rows are filled from the request, and the make, model,
 * year and colour rows follow the request again on each notifyAdapter(). Next goes to the listener.
 */
class AdditionalInfoPresenter(
    view: View,
    private val allstateRequest: AllstateRequest?,
    private val listener: AdditionalInfoClickListener
) {

    interface AdditionalInfoClickListener : AdditionalInfoAdapter.ClickListener {
        fun onNextClicked()
    }

    private val phoneItem = item(AdditionalInfoAdapter.Kind.PHONE, R.string.roadside_assistance_additional_info_mobile_title, allstateRequest?.phone)
    private val makeItem = item(AdditionalInfoAdapter.Kind.MAKE, R.string.car_image_picker_make_label, null)
    private val modelItem = item(AdditionalInfoAdapter.Kind.MODEL, R.string.car_image_picker_model_label, null)
    private val yearItem = item(AdditionalInfoAdapter.Kind.YEAR, R.string.car_image_picker_year_label, null)
    private val colorItem = item(AdditionalInfoAdapter.Kind.COLOR, R.string.roadside_additional_info_color, null)

    private val adapter = AdditionalInfoAdapter(listOf(phoneItem, makeItem, modelItem, yearItem, colorItem), listener)

    init {
        view.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(view.context)
            adapter = this@AdditionalInfoPresenter.adapter
        }
        view.findViewById<Button>(R.id.btn_next).setOnClickListener { listener.onNextClicked() }
        readRequest()
    }

    /**
     * Every row again, the car rows read from the request.
     */
    fun notifyAdapter() {
        readRequest()
        adapter.notifyDataSetChanged()
    }

    /**
     * Only the row at [position] again, with the value the screen gave it.
     */
    fun notifyAdapter(position: Int) {
        if (position >= 0) adapter.notifyItemChanged(position) else adapter.notifyDataSetChanged()
    }

    private fun readRequest() {
        makeItem.value = allstateRequest?.make
        modelItem.value = allstateRequest?.model
        yearItem.value = allstateRequest?.year?.toString()
        colorItem.value = allstateRequest?.color?.key ?: allstateRequest?.serviceRequestInfo?.color
    }

    private fun item(kind: AdditionalInfoAdapter.Kind, titleResId: Int, value: String?) =
        AdditionalInfoAdapter.Item.ContentItem(kind, titleResId, value)
}
