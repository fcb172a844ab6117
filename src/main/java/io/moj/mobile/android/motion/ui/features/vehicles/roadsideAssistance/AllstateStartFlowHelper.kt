/*
 * Runs the roadside assistance start flow for one vehicle. It first checks the VIN and any request
 * already in progress, then asks the Allstate API whether service is available at the vehicle's
 * location. After that it requests service credits for a device id and retries while the server
 * answers 204. Credits on an active account become an AllstateRequest handed to
 * RoadsideAssistanceActivity; otherwise the user's Mojio devices are fetched into a queue and each
 * id is tried in turn. The three callbacks feed back into proceed, processMojios and
 * retrieveCredits, sharing currentCheckingMojio, mojiosFetched and the id queue, which startFlow
 * resets.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.android.gms.maps.model.LatLng

import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.response.ListResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.data.model.allstate.AllstateServiceCredits
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateAccountStatus
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.widget.EnterVinDialog
import io.moj.mobile.module.utility.android.extension.getTAG

import java.util.ArrayDeque
import java.util.Queue

import retrofit2.Call
import retrofit2.Response

class AllstateStartFlowHelper(
  private val fragment: BaseFragment,
  private val mojioClient: MojioClient,
  private val decoratedVehicle: DecoratedVehicle
) {

  /**
   * Device id whose credits are being requested: it starts as the vehicle's own mojioId, then each
   * id polled from the queue replaces it.
   */
  private var currentCheckingMojio: String? = null

  /**
   * Set once the device list has arrived, so proceed walks the queue instead of fetching the list
   * again.
   */
  private var mojiosFetched = false

  private val context = fragment.context

  private val callback = AllstateCreditsCallback(context)
  private val getMojiosCallback = GetMojiosCallback(context)

  /**
   * FIFO of device ids still to try, filled by processMojios and drained by checkNextMojio.
   */
  private val mojioIds: Queue<String> = ArrayDeque<String>()

  /**
   * Every error path ends here: it dismisses the progress dialog and opens the activity in error
   * mode, passing "" when the vehicle has no id. It throws when the fragment has no context.
   */
  fun displayCallAllstateDialog(titleId: Int, msgId: Int) {
    fragment.dialogHelper?.dismissProgress()
    context ?: throw KotlinNullPointerException()
    context.startActivity(RoadsideAssistanceActivity.newIntentForAllstateError(context, decoratedVehicle.vehicle.id
      ?: "", titleId, msgId))
  }

  fun displayNoPairedDevicesError() {
    fragment.dialogHelper?.dismissProgress()
    context ?: throw KotlinNullPointerException()
    context.startActivity(RoadsideAssistanceActivity.newIntentNoPairedDevicesError(context))
  }

  fun displayNoClaimedDevicesError() {
    fragment.dialogHelper?.dismissProgress()
    context ?: throw KotlinNullPointerException()
    context.startActivity(RoadsideAssistanceActivity.newIntentNoClaimedDevicesError(context))
  }

  /**
   * Credits count only when creditsAvailable is non-zero and the account is ACTIVE; for example 2
   * credits with ACTIVE builds a request, while 0 credits falls through to trying other devices.
   */
  fun proceed(allstateServiceCredits: AllstateServiceCredits) {
    if (allstateServiceCredits.creditsAvailable != 0 && allstateServiceCredits.status == AllstateAccountStatus.ACTIVE) {
      fragment.dialogHelper?.dismissProgress()

      val vehicleImage = VehiclesStorage.getVehicle(decoratedVehicle.vehicle.id)?.vehicleImage

      AllstateRequest().apply {
        vehicleId = decoratedVehicle.vehicle.id
        mojioId = currentCheckingMojio ?: decoratedVehicle.vehicle.mojioId
        // Coordinates pass through Float, so the request carries float precision, the same as the
        // availability query.
        setVehicleLocation(LatLng(decoratedVehicle.vehicle.location.lat.toFloat().toDouble(),
          decoratedVehicle.vehicle.location.lng.toFloat().toDouble()))
        vehicleIconResId = decoratedVehicle.decoration!!.model!!.onlineIconId
        credits = allstateServiceCredits.creditsAvailable
        setVin(decoratedVehicle.vehicle.vin)
        // Make, model and year prefer non-empty values from the stored vehicle image, else VIN
        // details; a non-numeric image year also falls back.
        make = vehicleImage?.make?.takeIf { it.isNotEmpty() } ?: decoratedVehicle.vehicle.vinDetails?.make
        model = vehicleImage?.model?.takeIf { it.isNotEmpty() } ?: decoratedVehicle.vehicle.vinDetails?.model
        year = vehicleImage?.year?.takeIf { it.isNotEmpty() }?.toIntOrNull()
          ?: decoratedVehicle.vehicle.vinDetails?.year

      }.apply {
        // Inside an Allstate fragment the host activity, cast to RoadsideAssistanceActivity, takes
        // the request; elsewhere a new menu activity is started.
        if (fragment is BaseAllstateFragment) {
          (fragment.activity as RoadsideAssistanceActivity).onAccountRetrieved(this)
        } else {
          context?.startActivity(RoadsideAssistanceActivity.newIntentForAllstateMenu(context, this))
        }
      }
    } else if (!this.mojioIds.isEmpty() || mojiosFetched || this.currentCheckingMojio != decoratedVehicle.vehicle.mojioId) {

      checkNextMojio()

    } else {
      val api = mojioClient.rest()
      api.mojios.enqueue(getMojiosCallback)
    }
  }

  /**
   * The attempt is stored on the shared callback before enqueueing so its 204 handler knows how
   * many tries were made; a null allstateApi sends nothing.
   */
  fun retrieveCredits(attempt: Int) {
    callback.attempt = attempt
    mojioClient.allstateApi?.getCredits(currentCheckingMojio)?.enqueue(callback)
  }

  fun startFlow() {
    fragment.trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_CAR)

    // Ask for the VIN when it is missing
    if (decoratedVehicle.vehicle.vin == null) {
      context?.let {
        EnterVinDialog(it, fragment.childFragmentManager).show(decoratedVehicle.vehicle.id ?: "")
      }
      return
    }
    // Don't allow access when request already in progress
    if (AllStateUtils.hasRequestInProgress(fragment.context!!,
        decoratedVehicle.vehicle.id)) {
      if (context != null) {
        displayCallAllstateDialog(
          R.string.allstate_error_service_in_progress_title,
          R.string.allstate_error_service_in_progress_msg
        )
      }
      return
    }
    // Resetting here makes a repeated tap start again from the vehicle's own device.
    currentCheckingMojio = decoratedVehicle.vehicle.mojioId
    mojiosFetched = false
    fragment.dialogHelper?.showProgress(R.string.roadside_assistance_checking_acc_status)
    processAvailability()
  }

  /**
   * An empty list means the user has no claimed devices; otherwise the ids are queued and the
   * first is polled.
   */
  fun processMojios(mojios: List<Mojio>) {
    if (mojios.isEmpty()) {
      displayNoClaimedDevicesError()
      return
    }
    mojiosFetched = true
    mojioIds.addAll(mojios.map { it.id })
    if (mojioIds.isNullOrEmpty()) {
      displayNoPairedDevicesError()
    } else {
      checkNextMojio()
    }
  }

  /**
   * An empty queue means every device was tried without usable credits.
   */
  private fun checkNextMojio() {
    if (mojioIds.isNullOrEmpty()) {
      displayCallAllstateDialog(
        R.string.roadside_assistance_no_benefits, R.string.roadside_assistance_no_benefits_msg
      )
    } else {
      currentCheckingMojio = mojioIds.poll()
      retrieveCredits(1)
    }
  }

  interface Listener {
    fun onApiGetError(throwable: Throwable)
    fun onApiGetSuccess(initialAllstateRequest: AllstateRequest)
  }

  /**
   * Without a location the flow stops at the unavailable dialog; with one, the !! throws if
   * allstateApi is null.
   */
  fun processAvailability() {
    decoratedVehicle.vehicle.location?.let {
      mojioClient.allstateApi?.getAvailability(it.lat.toFloat(), it.lng.toFloat())!!
        .enqueue(AllstateAvailabilityCallback(context))
    } ?: run {
      displayCallAllstateDialog(
        R.string.allstate_error_service_unavailable_title,
        R.string.allstate_error_service_unavailable_msg
      )
    }
  }

  private inner class AllstateAvailabilityCallback(val context: Context?) :
    LoggingCallback<Boolean>(context, fragment.getTAG()) {

    override fun onCallbackResponse(call: Call<Boolean>, response: Response<Boolean>) {
      if (response.isSuccessful) {
        if (response.body()!!) {
          // A null id means the vehicle has no device of its own, so the device list is fetched
          // straight away.
          if (currentCheckingMojio == null) {
            mojioClient.rest().mojios.enqueue(getMojiosCallback)
          } else {
            retrieveCredits(1)
          }
        } else {
          displayCallAllstateDialog(
            R.string.allstate_error_service_unavailable_title,
            R.string.allstate_error_service_unavailable_msg
          )
        }
      } else {
        displayCallAllstateDialog(
          R.string.allstate_error_service_unable_to_connect_title,
          R.string.allstate_error_service_unable_to_connect_msg
        )
      }
    }

    override fun onCallbackFailure(call: Call<Boolean>, t: Throwable) {
      displayCallAllstateDialog(
        R.string.allstate_error_service_unable_to_connect_title,
        R.string.allstate_error_service_unable_to_connect_msg
      )
    }
  }

  internal inner class AllstateCreditsCallback(val context: Context?) :
    LoggingCallback<AllstateServiceCredits>(context, fragment.getTAG()) {

    /**
     * Set by retrieveCredits before each call; the shared instance keeps it between retries.
     */
    var attempt = 0

    /**
     * Trace: attempt 1 gets 204, waits 3 s, attempt 2 gets 204, attempt 3 gets 204, and 3 < 3
     * fails, so the error dialog shows after at most three calls.
     */
    private val MAX_ATTEMPTS = 3

    override fun onCallbackResponse(
      call: Call<AllstateServiceCredits>,
      response: Response<AllstateServiceCredits>
    ) {
      // 204 counts as successful in Retrofit, so it is excluded here; the retry is posted on the
      // current thread's looper.
      if (response.isSuccessful && response.code() != 204) {
        proceed(response.body()!!)
      } else if (response.code() == 204 && attempt < MAX_ATTEMPTS) {
        // No content yet, ask again after a short delay
        Handler(Looper.myLooper()).postDelayed({ retrieveCredits(attempt + 1) }, 3000)
      } else {
        displayCallAllstateDialog(
          R.string.allstate_error_service_unable_to_connect_title,
          R.string.allstate_error_service_unable_to_connect_msg
        )
      }
    }

    override fun onCallbackFailure(call: Call<AllstateServiceCredits>, t: Throwable) {
      displayCallAllstateDialog(
        R.string.allstate_error_service_unable_to_connect_title,
        R.string.allstate_error_service_unable_to_connect_msg
      )
    }
  }

  private inner class GetMojiosCallback(val context: Context?) :
    LoggingCallback<ListResponse<Mojio>>(context, fragment.getTAG()) {

    override fun onCallbackResponse(
      call: Call<ListResponse<Mojio>>,
      response: Response<ListResponse<Mojio>>
    ) {
      if (response.isSuccessful) {
        // A null body or data list ends without reaching processMojios.
        response.body()?.data?.let {
          processMojios(mojios = it)
        }
      } else {
        displayCallAllstateDialog(
          R.string.allstate_error_service_unable_to_connect_title,
          R.string.allstate_error_service_unable_to_connect_msg
        )
      }
    }

    override fun onCallbackFailure(call: Call<ListResponse<Mojio>>, t: Throwable) {
      displayCallAllstateDialog(
        R.string.allstate_error_service_unable_to_connect_title,
        R.string.allstate_error_service_unable_to_connect_msg
      )
    }
  }

  companion object {
    private val TAG = AllstateStartFlowHelper::class.java.simpleName
  }
}
