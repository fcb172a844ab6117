/*
 * Lets the user pick which backend environment the app talks to and, when debug info is enabled,
 * edit the individual service URLs stored in preferences. The dialog builds its list from the
 * environment enum, hides the last entry unless debug info is on, and preselects the stored
 * environment. Eight text fields are bound to URL preferences through one map that is filled on
 * creation. Tapping the same row ten times in a row toggles debug info, which shows or hides the
 * URL fields and the last environment. Confirming writes the fields back, applies the chosen
 * environment and restarts the app from the splash screen.
 */
package io.moj.mobile.android.motion.ui.login

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import io.moj.java.sdk.MojioEnvironment
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.featureNavigation.SplashActivityFeatureNavigator
import io.moj.mobile.android.motion.ui.shared.BaseDialogFragment
import io.moj.mobile.android.motion.util.imagesApiUrl
import io.moj.mobile.android.motion.util.servicesApiUrl
import io.moj.mobile.android.motion.util.xMojioApiUrl
import io.moj.mobile.module.utility.android.extension.enableTopScrollIndicators
import io.moj.mobile.module.utility.android.extension.visible
import io.moj.mobile.module.utility.android.os.IntentUtils

class EnvironmentSwitchDialogFragment : BaseDialogFragment(), AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    private var adapter: EnvironmentPickerAdapter? = null
    /**
     * Counts consecutive taps on the same row, and is reset when a different row is tapped or
     * after a toggle.
     */
    private var numberOfTaps = 0
    /**
     * Filled by initializeCustomFields during onCreateDialog, so the read and write helpers must
     * not run before that.
     */
    private lateinit var editTextPreferenceMap: HashMap<EditText, Preference>
    /**
     * This is an index into the adapter's list, and it is also used directly as an index into
     * MojioEnvironment.values(). That works because the list is either all values or all but the
     * last, so positions equal ordinals.
     */
    private var selectedIndex = 0
    private var containerCustomUrl: View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        var currentEnvironment: MojioEnvironment? = null
        val dialogView = inflater.inflate(R.layout.fragment_environment_selector, null, false)
        initializeCustomFields(dialogView)
        var environments: List<MojioEnvironment> = MojioEnvironment.values().toList()

        containerCustomUrl = dialogView.findViewById(R.id.container_custom_url)
        if (Preference.SHOW_DEBUG_INFO.getBooleanValue(context!!, false))
            containerCustomUrl?.visible(true)
        else
            environments = environments.dropLast(1)
        for (e in MojioEnvironment.values()) {
            if (Preference.ENVIRONMENT.getValue(context!!) == e.name) {
                currentEnvironment = e
                break
            }
        }
        // Falls back to the first environment when the stored name matches none.
        selectedIndex = currentEnvironment?.ordinal ?: 0
        adapter = EnvironmentPickerAdapter(context!!).apply {
            setEnvironmentList(environments)
            setEnvironment(selectedIndex)
        }
        dialogView.findViewById<ListView>(R.id.list).apply {
            enableTopScrollIndicators()
            adapter = this@EnvironmentSwitchDialogFragment.adapter
            onItemClickListener = this@EnvironmentSwitchDialogFragment
        }
        val alertDialog = AlertDialog.Builder(context!!)
                .setView(dialogView)
                .setPositiveButton(R.string.set, this)
                .setNegativeButton(R.string.cancel, this)
                .setCancelable(false)
                .create()
        // Both the dialog and the fragment are made non-cancelable, so back presses and outside
        // touches do not dismiss it and only the two buttons close it.
        isCancelable = false
        return alertDialog
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        adapter?.setEnvironment(position)
        // Example: tapping row 2 ten times makes numberOfTaps reach 10 on the last tap, which
        // passes the check below. A tap on row 3 in between restarts the count at 1.
        if (selectedIndex != position) {
            numberOfTaps = 0
        }
        selectedIndex = position
        numberOfTaps++
        if (numberOfTaps > 9) {
            context?.let {
                val showDebugInfo = Preference.SHOW_DEBUG_INFO.getBooleanValue(it, false)
                Preference.SHOW_DEBUG_INFO.setValue(it, !showDebugInfo)
                containerCustomUrl?.visible(!showDebugInfo)
                // showDebugInfo holds the value from before the toggle, so true here means debug
                // info was just turned off.
                if (showDebugInfo) {
                    adapter!!.setEnvironmentList(MojioEnvironment.values().toList().dropLast(1))
                    // If the selection was the now hidden last entry, it moves back to the first.
                    if (selectedIndex >= MojioEnvironment.values().size - 1) {
                        selectedIndex = 0
                        adapter!!.setEnvironment(selectedIndex)
                    }
                } else {
                    adapter!!.setEnvironmentList(MojioEnvironment.values().toList())
                    // Turning debug info on refills the URL preferences and fields from the
                    // currently selected environment, overwriting any custom values.
                    resetUrls(BrandedMojioEnvironment(context!!, MojioEnvironment.values()[selectedIndex]))
                }
                // Entries whose keys start with the HIDE_SELECTED_DEBUG_INFO key are cleared on
                // every toggle, whichever direction it goes.
                Preference.clearListWithPrefix(it, Preference.HIDE_SELECTED_DEBUG_INFO.key)
                numberOfTaps = 0
            }
        }
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Field values are saved first, even when the fields are hidden. The environment is
            // then applied and the splash screen is started with the back stack cleared. Cancel
            // does nothing here beyond the dialog's own dismissal.
            writeFromEditTextToPreference()
            app.setEnvironment(BrandedMojioEnvironment(context!!, MojioEnvironment.values()[selectedIndex]))
            val splashIntent =  SplashActivityFeatureNavigator(context!!).newIntent()
            splashIntent?.let { startActivity(IntentUtils.addClearBackstackFlags(it)) }
        }
    }

    private fun resetUrls(env: BrandedMojioEnvironment) {
        context?.let { context: Context ->
            Preference.ENVIRONMENT_URL_IDENTITY.setValue(context, env.getAccountsUrl())
            Preference.ENVIRONMENT_URL_V1_API.setValue(context, env.getApiUrl(1))
            Preference.ENVIRONMENT_URL_LEGACY_API.setValue(context, env.getApiUrl())
            Preference.ENVIRONMENT_URL_SF_API.setValue(context, xMojioApiUrl(env, context))
            Preference.ENVIRONMENT_URL_PUSH.setValue(context, env.getPushUrl())
            Preference.ENVIRONMENT_URL_SERVICE.setValue(context, servicesApiUrl(env, context))
            Preference.ENVIRONMENT_URL_WEBSOCKET.setValue(context, env.getWsUrl())
            Preference.ENVIRONMENT_URL_IMAGE.setValue(context, imagesApiUrl(env, context))
        }
        writeFromPreferenceToEditText()
    }

    private fun writeFromEditTextToPreference() {
        for ((editText, preference) in editTextPreferenceMap) {
            context?.let { preference.setValue(it, editText.text.toString()) }
        }
    }

    private fun writeFromPreferenceToEditText() {
        for ((editText, preference) in editTextPreferenceMap) {
            context?.let { editText.setText(preference.getValue(it)) }
        }
    }

    private fun initializeCustomFields(rootView: View) {
        editTextPreferenceMap = hashMapOf(
                rootView.findViewById<EditText>(R.id.txt_environment_url_identity) to Preference.ENVIRONMENT_URL_IDENTITY,
                rootView.findViewById<EditText>(R.id.txt_environment_url_v1_api) to Preference.ENVIRONMENT_URL_V1_API,
                rootView.findViewById<EditText>(R.id.txt_environment_url_legacy_api) to Preference.ENVIRONMENT_URL_LEGACY_API,
                rootView.findViewById<EditText>(R.id.txt_environment_url_sf_api) to Preference.ENVIRONMENT_URL_SF_API,
                rootView.findViewById<EditText>(R.id.txt_environment_url_push) to Preference.ENVIRONMENT_URL_PUSH,
                rootView.findViewById<EditText>(R.id.txt_environment_url_service) to Preference.ENVIRONMENT_URL_SERVICE,
                rootView.findViewById<EditText>(R.id.txt_environment_url_websocket) to Preference.ENVIRONMENT_URL_WEBSOCKET,
                rootView.findViewById<EditText>(R.id.txt_environment_url_image) to Preference.ENVIRONMENT_URL_IMAGE
        )
        writeFromPreferenceToEditText()
    }

    companion object {

        val TAG = EnvironmentSwitchDialogFragment::class.java.simpleName

        fun newInstance(): EnvironmentSwitchDialogFragment {
            return EnvironmentSwitchDialogFragment()
        }
    }
}
