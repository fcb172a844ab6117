package io.moj.mobile.android.motion.ui.onboarding.devices

import android.os.Bundle
import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.BaseCallback
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.ui.onboarding.shared.OnboardingBaseFragment
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response

/**
 * A step of OnboardingDeviceActivity that claims a device by its IMEI: a subclass sets [imei] and
 * calls syncData. A claimed device is stored (so the app's lists show it) and the activity moves on
 * to plugging it in; a device already claimed, by this user or another, or not provisioned gets
 * its dialog.
 */
abstract class OnboardingDeviceFragment : OnboardingBaseFragment() {

    /** The hosting activity; the steps exist only inside it. */
    protected val onboardingActivity: OnboardingDeviceActivity
        get() = activity as OnboardingDeviceActivity

    private var assetDeviceMap: AssetDeviceMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isOnboarding = onboardingActivity.isOnboarding
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        super.onAssetDeviceMapLoaded(assetDeviceMap, isFirstLoad)
        this.assetDeviceMap = assetDeviceMap
    }

    /**
     * Every request code claims the device of [imei]; there is no other request here.
     */
    override fun syncData(requestCode: Int) {
        val imei = imei ?: return
        dialogHelper?.showProgress(R.string.onboarding_claiming)
        get<MojioClient>().rest().claimMojio(Mojio(imei))
            .enqueue(DataPersistingCallback.wrap(app, ClaimCallback(this, requestCode)))
    }

    protected open fun onClaimSuccess(mojio: Mojio?) {
        dialogHelper?.dismissProgress()
        onboardingActivity.onDeviceClaimed(mojio?.imei ?: imei)
    }

    /**
     * 404: no device has this IMEI yet; 409: the device has an owner, this user when it is among
     * the user's devices. Other errors say what the server answered.
     */
    protected open fun onClaimError(call: Call<Mojio>, response: Response<Mojio>) {
        when (response.code()) {
            HTTP_NOT_FOUND -> onImeiNotProvisioned()
            HTTP_CONFLICT ->
                if (assetDeviceMap?.devices?.any { it.imei == imei } == true) onAlreadyClaimedByUser()
                else onAlreadyClaimedByOther()
            else -> {
                dialogHelper?.dismissProgress()
                dialogHelper?.showErrorMessageDialog(R.string.dialog_title_network_error, getString(R.string.error_server), true)
            }
        }
    }

    private class ClaimCallback(private val parent: OnboardingDeviceFragment, requestCode: Int) :
        BaseCallback<Mojio>(parent, requestCode, true) {

        override fun onResponseSuccess(call: Call<Mojio>, response: Response<Mojio>) {
            if (parent.isAdded) parent.onClaimSuccess(response.body())
        }

        override fun onResponseError(call: Call<Mojio>, response: Response<Mojio>) {
            if (parent.isAdded) parent.onClaimError(call, response)
        }

        override fun onResponseServerError(call: Call<Mojio>, response: Response<Mojio>) {
            parent.dialogHelper?.dismissProgress()
            super.onResponseServerError(call, response)
        }

        override fun onResponseFailure(call: Call<Mojio>, t: Throwable) {
            parent.dialogHelper?.dismissProgress()
            super.onResponseFailure(call, t)
        }
    }

    companion object {
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_CONFLICT = 409
    }
}
