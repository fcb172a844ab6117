package io.moj.mobile.android.motion.ui.onboarding.devices

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.onboarding.shared.OnboardingNavigation
import io.moj.mobile.android.motion.ui.onboarding.shared.OnboardingNavigationFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment

/**
 * Adds a device to the user's account in two steps: its IMEI (scanned from the barcode, or typed
 * in), which claims it, then plugging it in. A device already claimed starts at the second step.
 */
class OnboardingDeviceActivity : AuthenticatedActivity(), OnboardingNavigation {

    /** Whether this is the user's first device, added as part of getting started. */
    val isOnboarding: Boolean
        get() = intent.getBooleanExtra(EXTRA_IS_ONBOARDING, false)

    /** The back / pages / next bar, once its view exists. */
    val navigationFragment: OnboardingNavigationFragment?
        get() = (supportFragmentManager.findFragmentById(R.id.container_navigation) as? OnboardingNavigationFragment)
            ?.takeIf { it.view != null }

    private var page = PAGE_IMEI

    override val pageCount: Int
        get() = PAGE_COUNT

    override fun getFragment(): BaseFragment? =
        supportFragmentManager.findFragmentById(R.id.container_content) as? BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_device)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_navigation, OnboardingNavigationFragment.newInstance())
                .commitNow()
            if (intent.getBooleanExtra(EXTRA_PLUG_IN, false)) {
                showPlugIn(intent.getStringExtra(EXTRA_IMEI))
            } else {
                addFragment(R.id.container_content, OnboardingBarcodeFragment.newInstance(), false, false, false)
                onPageShown(PAGE_IMEI)
            }
        } else {
            page = savedInstanceState.getInt(KEY_PAGE)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        onPageShown(page)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PAGE, page)
    }

    /** Back leaves the flow: once the device is claimed there is no step to go back to. */
    override fun navigateBack() {
        onBackPressed()
    }

    /** Next is only enabled on the last step, where it finishes the flow. */
    override fun navigateNext() {
        if (page == PAGE_PLUG_IN) finish()
    }

    /** The IMEI is typed in instead of scanned. */
    fun onManualEntry() {
        addFragment(R.id.container_content, OnboardingImeiFragment.newInstance(), true)
    }

    /** Says where the IMEI is printed. */
    fun onFindIMEI() {
        AlertDialogFragment.Builder(this)
            .title(R.string.onboarding_find_imei_title)
            .message(R.string.onboarding_find_imei_message)
            .positiveButton(R.string.ok)
            .show(supportFragmentManager, TAG_DIALOG_FIND_IMEI)
    }

    /** The device is the user's now: on to plugging it in. */
    fun onDeviceClaimed(imei: String?) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        showPlugIn(imei)
    }

    private fun showPlugIn(imei: String?) {
        addFragment(R.id.container_content, OnboardingPlugInFragment.newInstance(imei), false, true)
        onPageShown(PAGE_PLUG_IN)
    }

    private fun onPageShown(page: Int) {
        this.page = page
        navigationFragment?.run {
            onPageSelected(page)
            onBackEnabled(true)
            onNextEnabled(page == PAGE_PLUG_IN)
        }
    }

    companion object {
        private const val EXTRA_IS_ONBOARDING = "EXTRA_IS_ONBOARDING"
        private const val EXTRA_PLUG_IN = "EXTRA_PLUG_IN"
        private const val EXTRA_IMEI = "EXTRA_IMEI"

        private const val KEY_PAGE = "KEY_PAGE"
        private const val TAG_DIALOG_FIND_IMEI = "TAG_DIALOG_FIND_IMEI"

        private const val PAGE_IMEI = 0
        private const val PAGE_PLUG_IN = 1
        private const val PAGE_COUNT = 2

        /**
         * Starts with the IMEI step.
         *
         * @param isOnboarding the device is added as part of getting started.
         */
        fun newIntent(context: Context, isOnboarding: Boolean): Intent =
            Intent(context, OnboardingDeviceActivity::class.java)
                .putExtra(EXTRA_IS_ONBOARDING, isOnboarding)

        /**
         * Starts with plugging in a device already claimed: the one with [imei] (when null, the
         * step tells how to plug a device in, with no status).
         */
        fun newIntentForPlugIn(context: Context, imei: String? = null): Intent =
            Intent(context, OnboardingDeviceActivity::class.java)
                .putExtra(EXTRA_PLUG_IN, true)
                .putExtra(EXTRA_IMEI, imei)
    }
}
