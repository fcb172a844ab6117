package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * One could use this fragment to pass in a list of items and display them to user.
 * Add an override method {@link #requestData} to set any data with {@link #setData(ArrayList)}.
 * Provide the title as a string resource id with {@link #getTitleResId}.
 */
abstract class SingleSelectDialogFragment<T> : ResultDialogFragment(),
    BaseSingleSelectDialogFragmentAdapter.OnItemClickListener<T>, View.OnClickListener {

    companion object {
        val TAG: String = SingleSelectDialogFragment::class.java.simpleName
    }

    /**
     * Created in onCreateDialog. setData before then fails on the non-null assertion.
     */
    private var adapter: BaseSingleSelectDialogFragmentAdapter<T, BaseSingleSelectDialogFragmentAdapter.BaseHolder<T>>? = null

    protected abstract fun getTitleResId(): Int

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_simple_selector_layout, null, false)

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(getTitleResId())
            ToolbarUtils.setupBackNavigation(this, R.attr.bodyTextOneColor)
            setNavigationOnClickListener(this@SingleSelectDialogFragment)
        }

        view.findViewById<RecyclerView>(R.id.recycler).apply {
            val ctx = this@SingleSelectDialogFragment.context
            layoutManager = LinearLayoutManager(ctx)
            // The adapter is created and given this fragment as listener before requestData runs,
            // because setData writes through it.
            this@SingleSelectDialogFragment.adapter = initAdapter()
            this@SingleSelectDialogFragment.adapter!!.listener = this@SingleSelectDialogFragment
            setAdapter(this@SingleSelectDialogFragment.adapter)

            // Runs once per dialog creation. Subclasses may call setData here directly or later.
            requestData()
        }

        // The inflated layout is wrapped in a full-screen themed dialog with no buttons. It closes
        // through the toolbar or by choosing an item.
        return AlertDialog.Builder(context!!, R.style.AppTheme_Dialog_Fullscreen).setView(view).create()
    }

    /**
     * Only the toolbar navigation icon is wired to this, so it closes the dialog without calling
     * onResult.
     */
    override fun onClick(v: View) {
        dismiss()
    }

    /**
     * Initialize your list adapter here
     *
     * @return a class that extends {@link BaseSingleSelectDialogFragmentAdapter}
     */
    abstract fun initAdapter(): BaseSingleSelectDialogFragmentAdapter<T, BaseSingleSelectDialogFragmentAdapter.BaseHolder<T>>

    /**
     * Get any required data and display it to the user
     * <p>
     * Use {@link this#setData(ArrayList)} to display the data
     * </p>
     */
    abstract fun requestData()

    /**
     * Set the data for this list adapter
     *
     * @param data a list of items to display
     */
    fun setData(data: ArrayList<T>) {
        adapter!!.setData(data)
    }

    /**
     * A {@link BaseSingleSelectDialogFragmentAdapter} implementation that uses the {@link StringHolder}
     */
    class StringSimpleLineItemAdapter : BaseSingleSelectDialogFragmentAdapter<String, BaseSingleSelectDialogFragmentAdapter.BaseHolder<String>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder<String> {
            return StringHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_allstate_year,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: BaseHolder<String>, position: Int) {
            // String rows use the one-argument bindHolder, which also records the item for clicks.
            holder.bindHolder(getItem(position))
            holder.setListener(listener)
        }
    }
}
