/*
 * Shows the home screen for a user who has no device, with an add-device button and a learn-more
 * link. onCreateView inflates the layout and registers this fragment as the click listener for
 * both views. It also makes the toolbar the action bar, which requires the host to be an
 * AppCompatActivity. onClick routes by view id, and each branch records an analytics event before
 * it opens the product site, forwards a menu tap to the home activity, or either starts device
 * onboarding or shows an error dialog when onboarding is disabled.
 */
package io.moj.mobile.android.motion.ui.home.empty

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.helper.isOnboardingEnabled
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.home.HomeBaseFragment
import io.moj.mobile.android.motion.ui.onboarding.devices.OnboardingDeviceActivity
import io.moj.mobile.android.motion.util.UrlUtils
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class HomeEmptyFragment : HomeBaseFragment(), View.OnClickListener {
    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_home_empty_new, container, false)

        root.findViewById<View>(R.id.btn_add_device).setOnClickListener(this)
        root.findViewById<View>(R.id.txt_learn_more).setOnClickListener(this)

        val toolBar = root.findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupMenuNavigation(toolBar, R.attr.bodyTextOneColor)
        ToolbarUtils.setupActionBar(activity as AppCompatActivity, toolBar, true, 0)

        return root
    }

    override fun onClick(v: View?) {

        // Ids without a matching branch do nothing.
        when (v!!.id) {
            R.id.txt_learn_more -> {
                trackEvent(Event.HOME_EMPTY_STATE_LEARN_MORE)
                val context = context
                if (context != null) {
                    UrlUtils.launch(context, R.string.home_product_site_url)
                }
            }
            R.id.btn_menu -> {
                trackEvent(Event.HOME_EMPTY_STATE_MENU_TAPPED)
                homeActivity?.onMenuPressed()
            }
            R.id.btn_add_device -> {
                trackEvent(Event.HOME_EMPTY_STATE_ADD_DEVICE_TAPPED)

                val context = context
                // The disabled-onboarding dialog needs both a context and a dialog helper; without
                // a helper the tap only records the event.
                if (context != null && !context.isOnboardingEnabled) {
                    val dialogHelper = dialogHelper
                    if (dialogHelper != null) {
                        val message = getString(R.string.onboarding_disabled_dialog_message)
                        dialogHelper.showErrorMessageDialog(R.string.onboarding_disabled_dialog_title, message, true)
                    }
                } else {
                    // Reached whenever onboarding is enabled; the true flag matches the one the
                    // selector screen passes when adding a device.
                    startActivity(OnboardingDeviceActivity.newIntent(context!!, true))
                }
            }
        }
    }

    companion object {
        private const val ARG_IS_FIRST_LOGIN = "ARG_IS_FIRST_LOGIN"

        /**
         * The first-login flag travels in the fragment arguments, which the framework keeps when
         * it recreates the fragment.
         */
        fun newInstance(isFirstLogin: Boolean): HomeEmptyFragment {
            val fragment = HomeEmptyFragment()
            val arguments = newArguments(isFirstLogin)
            fragment.arguments = arguments
            return fragment
        }

        private fun newArguments(isFirstLogin: Boolean): Bundle {
            val args = Bundle()
            args.putBoolean(ARG_IS_FIRST_LOGIN, isFirstLogin)
            return args
        }
    }
}
