/*
 * Each function hands its context to the Context extension of the same name through a safe call
 * and compares the answer with true, so a null answer also comes out false. Java callers reach
 * them by the @JvmName names ending in For, such as FlavourChecksKt.supportOpisFor(context). The
 * three Apptentive functions at the end are the exception: they take a non-null context and return
 * the extension's value unchanged.
 */
package io.moj.mobile.android.motion.helper

import android.content.Context
import io.moj.java.sdk.model.Mojio

/*
 * The flavour's feature checks (FlavourManager.kt's Context extensions) in the plain form
 * `check(context)` that many callers use; a missing context answers false.
 */

@JvmName("supportsRoadsideAssistanceFor")
fun supportsRoadsideAssistance(context: Context?): Boolean = context?.supportsRoadsideAssistance() == true

/**
 * Here the extension is a property that is read, not a function that is called.
 */
@JvmName("isGloveboxAuthenticationEnabledFor")
fun isGloveboxAuthenticationEnabled(context: Context?): Boolean = context?.isGloveboxAuthenticationEnabled == true

@JvmName("showWiFiAdditionalFeaturesFor")
fun showWiFiAdditionalFeatures(context: Context?, mojio: Mojio? = null): Boolean = context?.showWiFiAdditionalFeatures(mojio) == true

@JvmName("showWiFiAccountSettingsUrlFor")
fun showWiFiAccountSettingsUrl(context: Context?): Boolean = context?.showWiFiAccountSettingsUrl() == true

@JvmName("supportOpisFor")
fun supportOpis(context: Context?): Boolean = context?.supportOpis() == true

@JvmName("supportDriverScoringFor")
fun supportDriverScoring(context: Context?): Boolean = context?.supportDriverScoring() == true

@JvmName("supportsFuelApiFor")
fun supportsFuelApi(context: Context?): Boolean = context?.supportsFuelApi() == true

@JvmName("showWifiDataConsumptionExplanationFor")
fun showWifiDataConsumptionExplanation(context: Context?): Boolean = context?.showWifiDataConsumptionExplanation() == true

/**
 * The device count goes through unchanged, null included; the limit it is checked against belongs
 * to the extension.
 */
@JvmName("allowAddingDeviceFor")
fun allowAddingDevice(context: Context?, numberOfDevices: Int?): Boolean = context?.allowAddingDevice(numberOfDevices) == true

@JvmName("isMenuDevicesEnabledFor")
fun isMenuDevicesEnabled(context: Context?): Boolean = context?.isMenuDevicesEnabled == true

@JvmName("isBrowseFaqEnabledFor")
fun isBrowseFaqEnabled(context: Context?): Boolean = context?.isBrowseFaqEnabled == true

@JvmName("isEngineRPMEnabledFor")
fun isEngineRPMEnabled(context: Context?): Boolean = context?.isEngineRPMEnabled == true

@JvmName("showAverageSpeedOnTripDetailsFor")
fun showAverageSpeedOnTripDetails(context: Context?): Boolean = context?.showAverageSpeedOnTripDetails() == true

@JvmName("shouldShowAccountInformationFor")
fun shouldShowAccountInformation(context: Context?): Boolean = context?.shouldShowAccountInformation() == true

@JvmName("shouldAskForUserPhoneOnSignUpFor")
fun shouldAskForUserPhoneOnSignUp(context: Context?): Boolean = context?.shouldAskForUserPhoneOnSignUp() == true

/**
 * There is no safe call here, so a null passed from Java fails Kotlin's parameter null check
 * instead of answering false.
 */
@JvmName("isApptentiveEnabledFor")
fun isApptentiveEnabled(context: Context): Boolean = context.isApptentiveEnabled

@JvmName("apptentiveKeyFor")
fun apptentiveKey(context: Context): String = context.apptentiveKey()

@JvmName("apptentiveSignatureFor")
fun apptentiveSignature(context: Context): String = context.apptentiveSignature()
