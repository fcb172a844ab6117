/*
 * A full-screen single-select dialog that lists every AssetColor except DEFAULT, marks the color
 * passed in when it was created, and returns the color the user picks. newInstance stores the
 * current color's key in the arguments, and onCreateView turns that key back into selectedColor
 * before the base class builds the view. requestData fills the list, and each row is bound against
 * selectedColor. A tap puts the chosen color in a result intent, reports RESULT_OK through
 * onResult and closes the dialog. Callers read the color back with getColorFromResultIntent.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Screen
import io.moj.mobile.android.motion.data.model.AssetColor

class AllstateColorFragment : SingleSelectDialogFragment<AssetColor>() {

    companion object {
        private const val EXTRA_RESULT = "EXTRA_RESULT"
        const val EXTRA_SELECTED_COLOR = "EXTRA_SELECTED_COLOR"
        val TAG: String = AllstateColorFragment::class.java.simpleName

        fun newInstance(data: AssetColor?): AllstateColorFragment {
            return AllstateColorFragment().apply { arguments = newArguments(data) }
        }

        /**
         * Get the selected {@link AssetColor} from the result intent
         *
         * @param intent The result {@link Intent}
         * @return The {@link AssetColor} previously selected
         */
        fun getColorFromResultIntent(intent: Intent?): AssetColor {
            // Reads the value that onItemSelected stored under EXTRA_RESULT.
            return intent?.getSerializableExtra(EXTRA_RESULT) as AssetColor
        }

        fun newArguments(selected: AssetColor?): Bundle {
            return Bundle().apply {
                // Only the color's key is stored, and it is stored only when there is a selection.
                // A null selection leaves the bundle empty.
                selected?.let { putString(EXTRA_SELECTED_COLOR, it.key) }
            }
        }
    }

    private var selectedColor: AssetColor? = null

    override fun getScreen(): Screen? = null

    override fun getTitleResId(): Int = R.string.roadside_assistance_additional_info_select_color_screen_title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The key saved by newArguments is mapped back to an AssetColor. The rows later compare
        // each color against this value to decide which one is shown as selected.
        selectedColor = AssetColor.fromString(arguments?.getString(EXTRA_SELECTED_COLOR))

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun initAdapter(): BaseSingleSelectDialogFragmentAdapter<AssetColor, BaseSingleSelectDialogFragmentAdapter.BaseHolder<AssetColor>> {
        return ColorSimpleLineItemAdapter()
    }

    /**
     * The item is sent back as a Serializable extra, which is the form getColorFromResultIntent
     * reads.
     */
    override fun onItemSelected(item: AssetColor?) {
        val intent = Intent()
        intent.putExtra(EXTRA_RESULT, item)
        onResult(Activity.RESULT_OK, intent)
        dismiss()
    }

    override fun requestData() {
        val colors = arrayListOf<AssetColor>()
        // DEFAULT is filtered out, so it is never offered as a choice even though ColorHolder has
        // a label for it. map is used only to add each remaining color to the list.
        AssetColor.values().filterNot { it == AssetColor.DEFAULT }.map(colors::add)
        setData(colors)
    }

    private inner class ColorSimpleLineItemAdapter : BaseSingleSelectDialogFragmentAdapter<AssetColor, BaseSingleSelectDialogFragmentAdapter.BaseHolder<AssetColor>>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder<AssetColor> {
            return ColorHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_allstate_color,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: BaseHolder<AssetColor>, position: Int) {
            (holder as ColorHolder).bindHolder(context!!, getItem(position), selectedColor!!)
            // The adapter's listener is this fragment, so a row tap reaches onItemSelected.
            holder.setListener(listener)
        }
    }
}
