/*
 * Runs the startup chain for the splash screen, from Play Services and FCM registration through to
 * handing loaded data to the host SplashActivity. Control passes one server call at a time.
 * initialize starts FCM registration, and its broadcast leads to fetching the user and then
 * updating the push observer. startAppWithUser checks phone verification before fetching vehicles,
 * then Mojios, then storage. A storage step may first divert to roadside terms or a show-on-map
 * save before finalizeInit. Each syncData request code matches one callback that starts the next
 * step, and results are kept in shared fields. The exitLock flag lets only one login or phone
 * screen be launched until onActivityResult releases it.
 */
package io.moj.mobile.android.motion.ui.splash

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson

import io.moj.java.sdk.MojioRestApi
import io.moj.java.sdk.MojioStorageApi
import io.moj.java.sdk.Resource
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.User
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.push.Observer
import io.moj.java.sdk.model.push.Timing
import io.moj.java.sdk.model.push.Transport
import io.moj.java.sdk.model.response.DataResponse
import io.moj.java.sdk.model.response.ListResponse
import io.moj.java.sdk.model.values.StorageEntry
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.GetMojiosCallback
import io.moj.mobile.android.motion.data.callback.GetStorageCallback
import io.moj.mobile.android.motion.data.callback.GetVehiclesCallback
import io.moj.mobile.android.motion.data.callback.GetVehiclesDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.UpdateNotificationTokenCallback
import io.moj.mobile.android.motion.data.callback.UpdateObserverCallback
import io.moj.mobile.android.motion.data.callback.UpdateStorageCallback
import io.moj.mobile.android.motion.data.helper.StorageHelper
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.data.util.VehiclesStorageUtils
import io.moj.mobile.android.motion.helper.shouldAskForUserPhoneOnSignUp
import io.moj.mobile.android.motion.receiver.FcmRegistrationBroadcastReceiver
import io.moj.mobile.android.motion.service.auth.MojioAuthenticator
import io.moj.mobile.android.motion.service.fcm.FcmRegistrationService
import io.moj.mobile.android.motion.task.LogoutTask
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.RoadsideAssistanceActivity
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.login.LoginActivity
import io.moj.mobile.android.motion.ui.phone.AddUpdatePhoneActivity
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.sms.SmsVerificationActivity
import io.moj.mobile.android.motion.util.ShowOnMapUtils
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.mojio.UserUtils
import io.moj.mobile.module.utility.android.view.applyAttributeColor

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean

import nl.qbusict.cupboard.ProviderCompartment

import org.koin.android.ext.android.get

import retrofit2.Response

/**
 * Acts as the listener for every callback it creates, so each success or error method below is one
 * step of the chain started by syncData. Activity results come back through onActivityResult under
 * separate request codes.
 */
open class SplashFragment : BaseFragment(), FcmRegistrationBroadcastReceiver.Listener, SplashFragmentGetUserCallback.Listener, GetMojiosCallback.Listener, GetVehiclesCallback.Listener,
        GetStorageCallback.Listener, UpdateStorageCallback.Listener, UpdateNotificationTokenCallback.Listener, UpdateObserverCallback.Listener {

    internal lateinit var root: View

    /**
     * Set only when SMS verification or phone entry returns RESULT_OK, and forwarded to
     * SplashActivity.finalizeInit.
     */
    private var firstLogin: Boolean = false
    private var progressBar: ProgressBar? = null
    private var logoTapCount = 0
    /**
     * Makes showPushRegistrationError toast at most once per fragment instance, even when both the
     * token and observer steps fail.
     */
    private var didShowPushRegistrationError: Boolean = false
    /**
     * Set in onApiGetUserSuccess, and required non-null by the notification, storage and
     * show-on-map steps that run after it.
     */
    internal var user: User? = null
    /**
     * Null means the answer is not known yet. It is filled from the login result extra or from the
     * roadside activity result, and read when storage lacks the acceptance key.
     */
    private var roadsideAssistanceTosAcceptance: Boolean? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_splash, container, false)
        root.findViewById<View>(R.id.img_logo).setOnClickListener {
            logoTapCount++
        }

        progressBar = root.findViewById(R.id.progress)
        applyAttributeColor(progressBar!!, context!!, R.attr.welcomeForegroundColor)

        return root
    }

    /**
     * Runs each time the fragment resumes, including after any launched activity returns, so the
     * whole chain restarts from FCM registration. The receiver must be registered before
     * initialize starts the service, or its result broadcast could be missed.
     */
    override fun onResume() {
        super.onResume()
        FCM_REGISTRATION_BROADCAST_RECEIVER.register(this, context!!)
        initialize()
    }

    /**
     * Paired with the registration in onResume, so registration results that arrive while paused
     * are not delivered here.
     */
    override fun onPause() {
        FCM_REGISTRATION_BROADCAST_RECEIVER.unregister(context!!)
        super.onPause()
    }

    /**
     * Login and phone-verification results both release exitLock, which lock took before the
     * activity launched. The no-Play-Services dialog and the roadside terms screen do not take the
     * lock.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult()")
        when (requestCode) {
            REQUEST_CODE_LOGIN -> {
                when (resultCode) {
                    // RESULT_OK needs no action. Any other login result finishes the host
                    // activity, but the lines below still run.
                    Activity.RESULT_OK -> {
                    }
                    else -> {
                        activity!!.finish()
                    }
                }
                // The login screen may report a roadside terms answer. It is kept so the storage
                // step can save it instead of showing the terms screen again.
                if (data != null) {
                    if (data.hasExtra("RESULT_KEY_RA_ACCEPTANCE")) {
                        roadsideAssistanceTosAcceptance = data.getBooleanExtra("RESULT_KEY_RA_ACCEPTANCE", false)
                    }
                }
                // Restarts the chain at the user fetch, now that a session may exist.
                syncData(REQUEST_CODE_API_GET_USER)
                unlock()
            }
            REQUEST_CODE_SMS_VERIFICATION -> {
                when {
                    // Covers both AddUpdatePhoneActivity and SmsVerificationActivity, since both
                    // are launched with this code.
                    resultCode == Activity.RESULT_OK -> firstLogin = true
                    else -> activity!!.finish()
                }
                unlock()
            }
            // Reached through the non-cancelable no-Play-Services dialog, which names this
            // fragment as its target.
            REQUEST_CODE_NO_PLAY_SERVICES -> activity!!.finish()
            REQUEST_CODE_ROADSIDE_ACCEPTED_TERMS -> {
                // Any result other than RESULT_OK counts as declining. The answer is then stored,
                // and its success handler fetches storage again.
                roadsideAssistanceTosAcceptance = resultCode == Activity.RESULT_OK
                syncData(REQUEST_CODE_UPDATE_RA_TOS)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Sends the server request for one step. Each branch enqueues a callback that reports to this
     * fragment, which starts the next step. Request codes that match no branch do nothing.
     */
    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_UPDATE_NOTIFICATION_TOKEN_MOJIO -> {
                Log.d(TAG, "Updating notification token...")
                getContext()?.let { context ->
                    if (Preference.FCM_INSTANCE_ID.getValue(context) != null) {
                        val transport = Transport.forAndroid(Preference.FCM_INSTANCE_ID.getValue(context))
                        // Builds an observer keyed KEY_OBSERVER_ACTIVITIES on the activities
                        // resource, using the FCM instance id as the Android transport. Its result
                        // goes to onUpdateObserverSuccess or onUpdateObserverError, and both
                        // continue with startAppWithUser.
                        val observer = Observer.Builder(KEY_OBSERVER_ACTIVITIES)
                                .type(Observer.Type.ACTIVITY)
                                .transport(transport)
                                .timing(Timing.EDGE)
                                .throttle(0, 0, 0, 0)
                                .build()
                        get<MojioClient>().push().updateObserver(
                                Resource.ACTIVITIES.getPath(),
                                KEY_OBSERVER_ACTIVITIES,
                                observer)
                                .enqueue(UpdateObserverCallback(this, REQUEST_CODE_API_UPDATE_NOTIFICATION_TOKEN_MOJIO, true, Event.SPLASH_UPDATE_OBSERVER_TIMEOUT))
                    } else {
                        showPushRegistrationError()
                        startAppWithUser(user!!)
                    }
                }
            }
            // Each branch that calls getApp does nothing when no app is available, so the chain
            // stops silently there.
            REQUEST_CODE_API_GET_MOJIOS -> {
                Log.d(TAG, "Getting Mojios from server...")
                getApp()?.let {
                    // The result is persisted locally through DataPersistingCallback with delete
                    // enabled for Mojio. GetMojiosCallback then reports to onApiGetMojiosSuccess.
                    get<MojioRestApi>().getMojios().enqueue(
                            DataPersistingCallback.wrap(it, GetMojiosCallback(this, requestCode, true, Event.SPLASH_GET_MOJIOS_TIMEOUT))
                                    .withDelete(Mojio::class.java))
                }
            }
            // First data step after the user passes the phone checks in startAppWithUser. Its
            // success handler starts the Mojio fetch.
            REQUEST_CODE_API_GET_VEHICLES -> {
                Log.d(TAG, "Getting vehicles from server...")
                getApp()?.let {
                    get<MojioRestApi>()
                            .getVehicles()
                            .enqueue(GetVehiclesDataPersistingCallback(context, it,
                                    GetVehiclesCallback(this, requestCode, true, Event.SPLASH_GET_VEHICLES_TIMEOUT)))
                }
            }
            REQUEST_CODE_API_GET_STORAGE -> {
                Log.d(TAG, "Getting storage from server...")
                getApp()?.let {
                    // Reads the user-scoped storage entries. Success goes to
                    // onApiGetStorageSuccess, and a 404 is also sent there with a null list by
                    // onApiSyncError.
                    get<MojioStorageApi>()
                            .getStorage(Resource.USER.path, user!!.id)
                            .enqueue(DataPersistingCallback.wrap(it,
                                    GetStorageCallback(this, requestCode, true))
                                    .withDelete(Storage::class.java))
                }
            }
            // Entry point of the server chain, reached from either FCM outcome and after login. A
            // null REST client or user call means nothing is enqueued.
            REQUEST_CODE_API_GET_USER -> {
                Log.d(TAG, "Getting user from server...")
                getApp()?.let {
                    get<MojioClient>().rest()?.user?.enqueue(
                            DataPersistingCallback.wrap(it, SplashFragmentGetUserCallback(this, this, requestCode, true, Event.SPLASH_GET_USER_TIMEOUT))
                    )
                }
            }
            REQUEST_CODE_API_UPDATE_SHOW_ON_MAP_STORAGE -> {
                Log.d(TAG, "Updating show-on-map storage from server...")
                // showOnMapToBeSaved must already be set by onApiGetStorageSuccess. It is
                // serialised with Gson and written under the "Motion.Vehicles" key.
                val data = get<Gson>().toJson(showOnMapToBeSaved)
                getApp()?.let {
                    get<MojioClient>().storage().updateStorage(Resource.USER.path,
                            user!!.id,
                            "Motion.Vehicles",
                            data).enqueue(
                            StorageUpdateDataPersistingCallback(it,
                                    "Motion.Vehicles",
                                    UpdateStorageCallback(this, requestCode, true))
                    )
                }
            }
            // Does nothing while the acceptance is still unknown. Otherwise the answer is written
            // to storage, and onUpdateStorageSuccess then fetches storage again to continue.
            REQUEST_CODE_UPDATE_RA_TOS -> {
                roadsideAssistanceTosAcceptance?.let {
                    getApp()?.let { app ->
                        StorageHelper.updateTosStatus(app,
                                getString(R.string.roadside_terms_acceptance_key),
                                it,
                                UpdateStorageCallback(this, requestCode, true))
                    }
                }
            }
        }
    }

    /**
     * Cancelling hides the progress bar and closes the host activity.
     */
    override fun onCancelRequest() {
        super.onCancelRequest()
        progressBar!!.visibility = View.GONE
        activity?.finish()
    }

    /**
     * Cancelling a set of pending requests logs the user out instead. LogoutCallback then opens
     * login if the fragment is still resumed.
     */
    override fun onCancelRequest(requestCodes: HashSet<Int>) {
        super.onCancelRequest()
        progressBar!!.visibility = View.GONE
        app!!.logout(LogoutCallback(this))
    }

    /**
     * A failed FCM registration leads to the same user fetch. The missing token is handled later
     * by the notification step.
     */
    override fun onFcmRegistrationSuccess() {
        Log.d(TAG, "Succeeded registering with FCM")
        syncData(REQUEST_CODE_API_GET_USER)
    }

    override fun onFcmRegistrationFailure() {
        Log.e(TAG, "Failed to register with FCM")
        syncData(REQUEST_CODE_API_GET_USER)
    }

    /**
     * A successful response with no user body is treated as not signed in, so it leads to the
     * login screen.
     */
    override fun onApiGetUserSuccess(user: User?) {
        if (user != null) {
            this.user = user
            syncData(REQUEST_CODE_API_UPDATE_NOTIFICATION_TOKEN_MOJIO)
        } else {
            onAuthenticationFailure(false)
        }
    }

    override fun onApiGetUserError(call: retrofit2.Call<User>?, response: Response<User>?) {
        context?.let {
            // The session-expired dialog appears only for a 401 when a primary user was stored
            // before. Any other error, or a 401 with no stored user, goes straight to login. With
            // no context, nothing happens.
            onAuthenticationFailure(response != null && response.code() == 401 && Preference.PRIMARY_USER.getValue(it) != null)
        }
    }

    /**
     * Network failure, such as no response at all, shows the exception message as a toast and
     * falls back to login.
     */
    override fun onApiGetUserFailure(call: retrofit2.Call<User>?, t: Throwable?) {
        context?.let {
            Toast.makeText(it, t?.localizedMessage ?: "Unknown error", Toast.LENGTH_LONG).show()
            startAppWithoutUser()
        }
    }

    /**
     * Both token outcomes run the observer step again, which reads the token from preferences.
     */
    override fun onUpdateNotificationTokenSuccess() {
        syncData(REQUEST_CODE_API_UPDATE_NOTIFICATION_TOKEN_MOJIO)
    }

    override fun onUpdateNotificationTokenError(call: retrofit2.Call<Void>?, response: Response<Void>?) {
        showPushRegistrationError()
        syncData(REQUEST_CODE_API_UPDATE_NOTIFICATION_TOKEN_MOJIO)
    }

    /**
     * Whether the observer update succeeds or fails, the app continues with the user. A failure
     * only adds the one-time push toast.
     */
    override fun onUpdateObserverSuccess() {
        startAppWithUser(user!!)
    }

    override fun onUpdateObserverError(call: retrofit2.Call<Observer>?, response: Response<Observer>?) {
        showPushRegistrationError()
        startAppWithUser(user!!)
    }

    /**
     * Stops when detached so that no request is started without a context.
     */
    override fun onApiGetVehiclesSuccess(vehicles: List<Vehicle>?) {
        if (context == null) {
            return
        }

        Log.d(TAG, "Successfully retrieved vehicles from server.")

        // Cleared before refilling, so a rerun of the chain replaces the list rather than adding
        // to it. A null list leaves it empty.
        vehicleList.clear()
        vehicles?.let {
            vehicleList.addAll(it)
        }

        syncData(REQUEST_CODE_API_GET_MOJIOS)
    }

    override fun onApiGetVehiclesError(call: retrofit2.Call<ListResponse<Vehicle>>?, response: Response<ListResponse<Vehicle>>?) {
        onApiSyncError(response, REQUEST_CODE_API_GET_VEHICLES)
    }

    /**
     * Needs vehicleList from the previous step to be filled. The storage step that follows reads
     * both lists.
     */
    override fun onApiGetMojiosSuccess(mojios: List<Mojio>?) {
        if (context == null) {
            return
        }

        Log.d(TAG, "Successfully retrieved Mojios from server.")

        mojioList.clear()
        mojios?.let {
            mojioList.addAll(it)
        }

        syncData(REQUEST_CODE_API_GET_STORAGE)
    }

    override fun onApiGetMojiosError(call: retrofit2.Call<ListResponse<Mojio>>?, response: Response<ListResponse<Mojio>>?) {
        onApiSyncError(response, REQUEST_CODE_API_GET_MOJIOS)
    }

    /**
     * Storage is the last fetch. Before building vehicle storage, it may stop to resolve roadside
     * terms, then either saves a new show-on-map state or finishes.
     */
    override fun onApiGetStorageSuccess(storageEntries: List<StorageEntry>?) {
        context?.let {
            // The terms check runs only when the resource flag is on and a real entry list came
            // back without the acceptance key. A null list, as from a 404, skips it.
            if (getBoolean(it, R.bool.sign_up_show_roadside_tos) &&
                    (storageEntries != null && storageEntries.none { it.key == getString(R.string.roadside_terms_acceptance_key) })) {
                // A known answer is saved without asking again. Otherwise the terms screen opens,
                // and its result is saved through onActivityResult. Either way the chain returns
                // here by refetching storage.
                if (roadsideAssistanceTosAcceptance != null) {
                    syncData(REQUEST_CODE_UPDATE_RA_TOS)
                } else {
                    showRoadsideToS()
                }
                return
            }
        }

        // Builds the vehicle storage from the entries, which may be null after a 404, using the
        // injected dependency.
        val storage = VehiclesStorageUtils.fromStorageList(storageEntries, get())

        context?.let {
            // When the state needs initializing, the default vehicle selection is merged into
            // storage and saved first. finalizeInit then runs from onUpdateStorageSuccess with the
            // storage the server returns.
            if (ShowOnMapUtils.shouldInitializeShowOnMapState(it, vehicleList, storage)) {
                // The show-on-map state must be initialized from the vehicles and saved.
                val selectedVehicles: List<String>? = ShowOnMapUtils.getDefaultVehicleListToShowOnMap(it, vehicleList)
                showOnMapToBeSaved = VehiclesStorageUtils.updateShowOnMapState(vehicleList, storage, selectedVehicles)
                syncData(REQUEST_CODE_API_UPDATE_SHOW_ON_MAP_STORAGE)
            } else {
                finalizeInit(mojioList, vehicleList, storage)
            }
        }
    }

    override fun onApiGetStorageError(call: retrofit2.Call<DataResponse<StorageEntry>>?, response: Response<DataResponse<StorageEntry>>?) {
        onApiSyncError(response, REQUEST_CODE_API_GET_STORAGE)
    }

    /**
     * The requestCode tells the two storage writes apart. A terms write loops back to the storage
     * fetch. The show-on-map write parses the returned data and finishes the chain with the lists
     * gathered earlier.
     */
    override fun onUpdateStorageSuccess(storageData: String?, requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_UPDATE_RA_TOS -> syncData(REQUEST_CODE_API_GET_STORAGE)
            else -> {
                val storage: VehiclesStorage? = VehiclesStorageUtils.fromStorage(storageData, get())
                finalizeInit(mojioList, vehicleList, storage)
            }
        }
    }

    /**
     * Storage write errors go through the same handling as fetch errors, keyed by the write's
     * request code.
     */
    override fun onUpdateStorageError(call: retrofit2.Call<String>?, response: Response<String>?, requestCode: Int) {
        onApiSyncError(response, requestCode)
    }

    /**
     * Skips finalizeInit and opens HomeActivity in normal state for the last selected asset.
     */
    open fun onOfflineSyncSuccess() {
        progressBar!!.visibility = View.GONE
        context?.let {
            startActivity(HomeActivity.newNormalStateIntent(it, Preference.SELECTED_ASSET.getValue(it)))
        }
    }

    /**
     * The progress bar stays visible after a Play Services failure, because the FCM service is
     * then never started and no broadcast will arrive.
     */
    private fun initialize() {
        progressBar!!.visibility = View.VISIBLE
        if (checkPlayServices()) {
            context?.let {
                // Android O and later need startForegroundService for this start. Start failures
                // are only logged, which leaves the chain waiting with no FCM result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        it.startForegroundService(FcmRegistrationService.newIntent(it))
                    } catch (e: SecurityException) {
                        Log.e(TAG, "ERROR!! - " + e.message)
                    }
                } else {
                    try {
                        it.startService(FcmRegistrationService.newIntent(it))
                    } catch (ex: IllegalStateException) {
                        Log.e(TAG, "ERROR!! - " + ex.message)
                    } catch (ex: SecurityException) {
                        Log.e(TAG, "ERROR!! - " + ex.message)
                    }
                }
            }
        }
    }

    /**
     * Returns true only when Play Services report SUCCESS. Otherwise it shows a dialog and returns
     * false.
     */
    private fun checkPlayServices(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS) {
            // Errors the user can fix use Google's own error dialog. For all others, a
            // non-cancelable alert returns to onActivityResult as REQUEST_CODE_NO_PLAY_SERVICES,
            // which closes the activity.
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(activity, resultCode, REQUEST_CODE_UPDATE_PLAY_SERVICES).show()
            } else {
                Log.w(TAG, "PetTracker is ineligible for Google Play Services")
                context?.let { context ->
                    AlertDialogFragment.Builder(context)
                            .message(R.string.dialog_no_play_services_message)
                            .positiveButton(R.string.ok)
                            .cancelable(false)
                            .target(this, REQUEST_CODE_NO_PLAY_SERVICES)
                            .show(fragmentManager!!, TAG_DIALOG_GOOGLE_PLAY)
                }
            }
            return false
        }
        return true
    }

    /**
     * Saves the user's id, first email and creation time. Then it either starts the vehicle fetch
     * or sends the user to phone entry or SMS verification first.
     */
    private fun startAppWithUser(user: User) {
        context?.let { context ->
            Preference.PRIMARY_USER.setValue(context, user.id)
            user.emails?.firstOrNull()?.let { email ->
                Preference.USER_EMAIL.setValue(context, email.address)
            }
            // createdOn must be non-null here, or this line throws.
            Preference.USER_CREATED_ON_TIME.setValue(context, user.createdOn!!.toLong())

            val isPhoneListNotEmpty: Boolean = UserUtils.getAnyPhoneNumber(user) != null
            when {
                // Phone checks apply only when shouldAskForUserPhoneOnSignUp allows them.
                // Otherwise login is recorded and syncing starts at once.
                shouldAskForUserPhoneOnSignUp(context) -> {
                    when {
                        isPhoneListNotEmpty -> {
                            // user has phone already at this point
                            val authHelper: MojioAuthenticator = get()
                            val phoneNumber: String? = authHelper.getPhoneNumber()
                            // Proceeds if the authenticator's number is verified on the user, or
                            // if the authenticator has none and the user has any verified number.
                            // Example: authenticator returns null and the user has one unverified
                            // number, so getFirstVerifiedPhoneNumber is null and verification
                            // opens for getLastUnverifiedPhoneNumber.
                            when {
                                (phoneNumber != null && UserUtils.isPhoneNumberVerified(user, phoneNumber)) || (phoneNumber == null && UserUtils.getFirstVerifiedPhoneNumber(user) != null) -> {
                                    Event.login(context, user)
                                    syncData(REQUEST_CODE_API_GET_VEHICLES)
                                }
                                else -> startAppWithUserWithUnverifiedPhone(user, phoneNumber)
                            }
                        }
                        else -> startAppWithUserWithNoPhone(user)
                    }
                }
                else -> {
                    Event.login(context, user)
                    syncData(REQUEST_CODE_API_GET_VEHICLES)
                }
            }
        }
    }

    /**
     * Open so SplashActivity variants can replace it. Only the first caller holding the lock opens
     * login, and onActivityResult releases the lock.
     */
    open fun startAppWithoutUser() {
        Log.d(TAG, "startAppWithoutUser()")
        if (lock()) {
            progressBar!!.visibility = View.GONE
            context?.let { context ->
                startActivityForResult(LoginActivity.newIntent(context), REQUEST_CODE_LOGIN)
            }
        }
    }

    /**
     * Phone entry uses the SMS verification request code, so its result sets firstLogin or closes
     * the activity exactly like verification.
     */
    private fun startAppWithUserWithNoPhone(user: User) {
        Log.d(TAG, "startAppWithUserWithNoPhone()")
        if (lock()) {
            progressBar!!.visibility = View.GONE
            context?.let { context ->
                startActivityForResult(AddUpdatePhoneActivity.newIntent(context, user.id, null, true), REQUEST_CODE_SMS_VERIFICATION)
            }
        }
    }

    /**
     * If the authenticator has no number, the user's last unverified number is verified instead.
     */
    private fun startAppWithUserWithUnverifiedPhone(user: User, phoneNumber: String?) {
        Log.d(TAG, "startAppWithUserWithUnverifiedPhone()")
        if (lock()) {
            progressBar!!.visibility = View.GONE
            context?.let {
                startActivityForResult(
                        SmsVerificationActivity.newIntent(it, user.id, phoneNumber
                                ?: UserUtils.getLastUnverifiedPhoneNumber(user), true),
                        REQUEST_CODE_SMS_VERIFICATION)
            }
        }
    }

    /**
     * Requires the host to be a SplashActivity, or the cast throws. The exitLock is passed along
     * with the data.
     */
    open fun finalizeInit(mojios: List<Mojio>, vehicles: List<Vehicle>, vehiclesStorage: VehiclesStorage?) {
        (this.activity as SplashActivity).finalizeInit(mojios, vehicles, vehiclesStorage, firstLogin, exitLock)
    }


    // region Error Handling


    private fun showPushRegistrationError() {
        // Guards the toast so both push failure paths together show it only once.
        if (!didShowPushRegistrationError) {
            didShowPushRegistrationError = true
            Toast.makeText(context, R.string.error_fcm_registration_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * With showError, a dialog explains the expired session and logs out on OK, and LogoutCallback
     * then opens login. Without it, login opens directly.
     */
    private fun onAuthenticationFailure(showError: Boolean) {
        progressBar?.visibility = View.VISIBLE
        if (showError) {
            val fragment = AlertDialogFragment.newInstance(R.string.dialog_title_network_error,
                    getString(R.string.error_token_refresh), getString(R.string.ok), null, false)
            fragment.setOnClickListener(DialogInterface.OnClickListener { _, _ ->
                app?.logout(LogoutCallback(this))
            })
            fragment.show(fragmentManager!!, TAG_DIALOG_SESSION_EXPIRED)
        } else {
            startAppWithoutUser()
        }
    }

    /**
     * No response means the server could not be reached. A toast names the API group and the user
     * is logged out. A 401 shows the session-expired dialog. Any other code shows the retry dialog
     * for the same requestCode. Example: a null response for REQUEST_CODE_API_GET_STORAGE shows
     * "URL error: V1 API".
     */
    private fun onApiSyncError(response: Response<*>?, requestCode: Int) {
        progressBar!!.visibility = View.GONE
        if (response == null) {
            context?.let {
                // Names the API that could not be reached
                val api = when (requestCode) {
                    REQUEST_CODE_API_GET_USER, REQUEST_CODE_API_GET_MOJIOS, REQUEST_CODE_API_GET_VEHICLES -> "V2 API"
                    REQUEST_CODE_API_UPDATE_NOTIFICATION_TOKEN_MOJIO -> "PUSH"
                    REQUEST_CODE_API_GET_STORAGE, REQUEST_CODE_API_UPDATE_SHOW_ON_MAP_STORAGE, REQUEST_CODE_UPDATE_RA_TOS -> "V1 API"
                    else -> "Unknown"
                }
                Toast.makeText(it, "URL error: $api", Toast.LENGTH_LONG).show()
                app!!.logout(LogoutCallback(this))
            }
        } else if (response.code() == 401) {
            onAuthenticationFailure(true)
        } else if (response.code() == 404) {
            // A 404 on the storage fetch means no storage yet. It continues as a success with no
            // entries, and a 404 on any other request only hides the progress bar.
            if (requestCode == REQUEST_CODE_API_GET_STORAGE) {
                onApiGetStorageSuccess(null)
            }
        } else {
            dialogHelper?.showRetryError(true, requestCode)
        }
    }


    // endregion


    // region nested classes


    private class LogoutCallback(parent: SplashFragment) : LogoutTask.Callback {

        /**
         * Held weakly so a pending logout does not keep a destroyed fragment alive.
         */
        private val parentRef: WeakReference<SplashFragment> = WeakReference(parent)

        /**
         * Opens login only if the fragment still exists and is resumed. Otherwise the logout
         * finishes without navigating, and onResume restarts the chain.
         */
        override fun onLogout() {
            parentRef.get()?.let {
                if (it.isResumed) {
                    it.startAppWithoutUser()
                }
            }
        }

    }

    /**
     * Reads locally persisted vehicles and Mojios off the main thread. It then decides whether the
     * app can continue without a network.
     */
    private class OfflineValidationTask(parent: SplashFragment) : AsyncTask<Void, Void, DataContainer?>() {

        private val parentRef: WeakReference<SplashFragment> = WeakReference(parent)

        /**
         * Returns null if the fragment is already gone, and onPostExecute then does nothing.
         */
        override fun doInBackground(vararg params: Void): DataContainer? {
            parentRef.get()?.let {
                val vehicleUri = ContentUri.forEntity(Vehicle::class.java)
                val vehicles = it.app?.get<ProviderCompartment>()?.query(vehicleUri, Vehicle::class.java)?.list()

                val mojioUri = ContentUri.forEntity(Mojio::class.java)
                val mojios = it.app?.get<ProviderCompartment>()?.query(mojioUri, Mojio::class.java)?.list()

                return DataContainer().apply {
                    this.setMojios(mojios)
                    this.setVehicles(vehicles)
                }
            }
            return null
        }

        /**
         * Acts only while the fragment is still resumed, since it shows a dialog or starts an
         * activity.
         */
        override fun onPostExecute(dataContainer: DataContainer?) {
            parentRef.get()?.let { parent ->
                dataContainer?.let { it ->
                    if (parent.isResumed) {
                        val mojios = it.getMojios()
                        val vehicles = it.getVehicles()
                        // Both lists must be non-empty to continue offline. If either is empty, a
                        // network error dialog is shown for the user fetch request code.
                        if (mojios!!.isEmpty() || vehicles!!.isEmpty()) {
                            Log.w(TAG, "Offline and not enough local data to continue, showing error")
                            parent.dialogHelper!!.showNetworkError(true, REQUEST_CODE_API_GET_USER)
                        } else {
                            Log.v(TAG, "Offline but we have enough data to continue")
                            parent.onOfflineSyncSuccess()
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds copies of the two lists read in the background for onPostExecute. Its getters never
     * return null, even though the types allow it.
     */
    private class DataContainer internal constructor() {

        private val devices = ArrayList<Mojio>()

        private val vehicles = ArrayList<Vehicle>()

        fun getMojios(): List<Mojio>? {
            return devices
        }

        /**
         * Replaces the contents with a copy of the given list. A null list leaves the container
         * empty.
         */
        fun setMojios(devices: List<Mojio>?) {
            this.devices.clear()
            devices?.let {
                this.devices.addAll(it)
            }
        }

        fun getVehicles(): List<Vehicle>? {
            return vehicles
        }

        fun setVehicles(vehicles: List<Vehicle>?) {
            this.vehicles.clear()
            vehicles?.let {
                this.vehicles.addAll(it)
            }
        }
    }

    /**
     * Shows the terms dialog and loads the account id. The result returns as
     * REQUEST_CODE_ROADSIDE_ACCEPTED_TERMS.
     */
    private fun showRoadsideToS() {
        context?.let { context ->
            startActivityForResult(RoadsideAssistanceActivity.newRoadsideAssistanceIntent(context = context, isShowingDialog = true, isLoadingAccountId = true), REQUEST_CODE_ROADSIDE_ACCEPTED_TERMS)
        }
    }

    // endregion


    // region Constants
    companion object {

        private val TAG = SplashFragment::class.java.simpleName

        /**
         * Codes used with startActivityForResult or as a dialog target are matched in
         * onActivityResult. Codes passed to syncData are matched there and in onApiSyncError, so
         * the value 3 is used once in each set.
         */
        private const val REQUEST_CODE_NO_PLAY_SERVICES = 3
        private const val REQUEST_CODE_SMS_VERIFICATION = 4
        const val KEY_OBSERVER_ACTIVITIES = "activities-all"
        private const val REQUEST_CODE_API_GET_USER = 1
        private const val REQUEST_CODE_LOGIN = 2
        private const val REQUEST_CODE_API_UPDATE_NOTIFICATION_TOKEN_MOJIO = 3
        private const val REQUEST_CODE_API_GET_MOJIOS = 6
        private const val REQUEST_CODE_API_GET_VEHICLES = 7
        private const val REQUEST_CODE_API_GET_STORAGE = 8
        private const val REQUEST_CODE_API_UPDATE_SHOW_ON_MAP_STORAGE = 9
        private const val REQUEST_CODE_ROADSIDE_ACCEPTED_TERMS = 10
        private const val REQUEST_CODE_UPDATE_RA_TOS = 11

        private const val REQUEST_CODE_UPDATE_PLAY_SERVICES = 1

        private const val TAG_DIALOG_GOOGLE_PLAY = "TAG_DIALOG_GOOGLE_PLAY"
        private const val TAG_DIALOG_SESSION_EXPIRED = "TAG_DIALOG_SESSION_EXPIRED"

        /**
         * One shared receiver for all instances, registered and unregistered by the resumed
         * fragment in onResume and onPause.
         */
        private val FCM_REGISTRATION_BROADCAST_RECEIVER = FcmRegistrationBroadcastReceiver()

        fun newInstance(): SplashFragment {
            return SplashFragment()
        }
    }

    /**
     * Filled by the vehicle and Mojio steps, then read by the storage step and finalizeInit.
     */
    private val vehicleList = ArrayList<Vehicle>()
    private val mojioList = ArrayList<Mojio>()

    /**
     * Set just before the show-on-map storage write, which serialises it.
     */
    private var showOnMapToBeSaved: VehiclesStorage? = null
    /**
     * False while no login or phone screen is pending. The flag is also passed to
     * SplashActivity.finalizeInit.
     */
    private val exitLock = AtomicBoolean()

    protected open fun lock(): Boolean {
        Log.d(TAG, "Acquiring exit lock...")
        // Atomic compare-and-set lets one caller win. Example: two callbacks both call
        // startAppWithoutUser, the first flips false to true and opens login, and the second gets
        // false and does nothing until unlock.
        val result = exitLock.compareAndSet(false, true)
        if (!result) {
            Log.w(TAG, "Two parallel initializations executed, denying second...")
        }
        return result
    }


    // endregion


    protected open fun unlock() {
        // Clears the flag unconditionally, so the next lock call succeeds even if no lock was
        // taken.
        Log.d(TAG, "Releasing exit lock...")
        exitLock.set(false)
    }
}
