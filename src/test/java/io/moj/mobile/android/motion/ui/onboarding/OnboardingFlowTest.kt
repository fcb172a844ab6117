package io.moj.mobile.android.motion.ui.onboarding

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.service.fcm.FcmMessagingService
import io.moj.mobile.android.motion.ui.home.HomeFragment
import io.moj.mobile.android.motion.ui.home.empty.HomeEmptyFragment
import io.moj.mobile.android.motion.ui.onboarding.tutorial.OnboardingTutorialActivity
import io.moj.mobile.android.motion.ui.shared.camera.CameraSourcePreview
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    private val backend = Backend.start()
    private var newUserId: String? = null

    /** Runs one of Activity's own lifecycle steps, as Android does for a screen that another covers. */
    private fun call(activity: Activity, method: String, vararg args: ClassParameter<*>) {
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, activity, method, *args)
    }

    private fun content(activity: Activity) = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.container_content)

    /** A new account without devices signs in: home shows its empty state; "Learn more" opens the product site; its add button starts adding a device. */
    private fun addDeviceFromEmptyHome(): Activity {
        newUserId = backend.createUser("new@example.com", "Start2024!", "+16045550199")
        Preference.tutorialIsShown(AppDriver.app)
        val home = AppDriver.signIn(backend, "6045550199", "Start2024!")
        AppDriver.settle(4)
        assertTrue(content(home) is HomeEmptyFragment)
        AppDriver.click(home, R.id.txt_learn_more)
        assertEquals("https://www.mobility-platform.example/product", AppDriver.nextScreen()!!.dataString)
        AppDriver.click(home, R.id.btn_add_device)
        return AppDriver.open(AppDriver.nextScreen()!!)
    }

    private fun ownerOf(imei: String) = JsonParser.parseString(backend.table("mojios")).asJsonObject.entrySet()
        .map { it.value.asJsonObject }.first { it["Imei"].asString == imei }["OwnerId"]?.asString

    /** The back camera shows a label with a Code 128 barcode of [number]: one preview frame (NV21, its luminance first). */
    private fun showBarcode(screen: Activity, number: String) {
        val camera = ReflectionHelpers.getField<Camera>(screen.findViewById<CameraSourcePreview>(R.id.preview), "camera")
        val size = camera.parameters.previewSize
        val bars = Code128Writer().encode(number, BarcodeFormat.CODE_128, size.width - 40, 1)
        val frame = ByteArray(size.width * size.height * 3 / 2) { i ->
            val x = i % size.width - 20
            if (i < size.width * size.height && x in 0 until bars.width && bars[x, 0]) 0 else 255.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        Thread.sleep(500)
        AppDriver.settle(4)
    }

    /** The first sign-in opens the tutorial; its pages swipe to the last, whose finish leads back to the map. */
    @Test
    fun firstSignInShowsTutorialPagesThenHome() {
        val home = AppDriver.signIn(backend)
        val opened = AppDriver.settle(4)
        call(home, "performPause"); call(home, "performStop", from(Boolean::class.javaPrimitiveType, true), from(String::class.java, "stop"))
        val tutorial = AppDriver.open(opened.first { it.component!!.className == OnboardingTutorialActivity::class.java.name }) as OnboardingTutorialActivity
        val pager = tutorial.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(7, pager.adapter!!.count)
        pager.currentItem = 6
        AppDriver.settle(1)
        val last = tutorial.pages.last().requireView()
        assertEquals("Glovebox", last.findViewById<TextView>(R.id.headerTextView).text)
        last.findViewById<TextView>(R.id.finishTextView).performClick()
        assertTrue(tutorial.isFinishing)
        assertFalse(Preference.SHOW_ONBOARDING_TUTORIAL.getBooleanValue(tutorial, true))
        call(home, "performRestart", from(Boolean::class.javaPrimitiveType, true))
        call(home, "performResume", from(Boolean::class.javaPrimitiveType, true), from(String::class.java, "resume"))
        AppDriver.settle(4)
        assertTrue(content(home) is HomeFragment)
    }

    /** The camera reads the device label's barcode; its IMEI claims the device, and the flow goes on to plugging it in. */
    @Test
    fun scannedBarcodeClaimsDevice() {
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val onboarding = addDeviceFromEmptyHome()
        showBarcode(onboarding, "356938035643833")
        assertEquals("Waiting for your device to connect…", onboarding.findViewById<TextView>(R.id.txt_status).text)
        assertEquals(newUserId, ownerOf("356938035643833"))
    }

    /** A typed IMEI must be one; one the server does not know, or that another account owns, gets its dialog. */
    @Test
    fun typedImeiIsCheckedAndRefusals() {
        val onboarding = addDeviceFromEmptyHome() as FragmentActivity
        AppDriver.click(onboarding, R.id.enter_manually)
        AppDriver.settle(1)
        fun add(imei: String) { AppDriver.type(onboarding, R.id.edit_imei, imei); AppDriver.click(onboarding, R.id.btn_add_device); AppDriver.settle(3) }
        add("356938035643834")
        assertEquals(onboarding.getString(R.string.wrong_imei_code_dialog_message), onboarding.findViewById<StickyTextInputLayout>(R.id.edit_imei).error)
        add("356938035643825")
        val claimed = onboarding.supportFragmentManager.findFragmentByTag("TAG_DIALOG_CLAIMED_BY_OTHER")!!
        assertEquals("Device already claimed", claimed.requireView().findViewById<TextView>(R.id.txt_title).text)
        assertEquals("u-ben", ownerOf("356938035643825"))
        add("356938035643841")
        assertNotNull(onboarding.supportFragmentManager.findFragmentByTag("TAG_DIALOG_IMEI_NOT_PROVISIONED"))
    }

    /** The backend asks Ada to verify the truck's VIN (not known yet): its push shows a notification, which she taps. */
    private fun openVinCheckFromNotification(): Activity {
        Preference.tutorialIsShown(AppDriver.app)
        AppDriver.signIn(backend)
        backend.reportVehicle("v-f150", """{"VIN": null}""")
        backend.addActivity("""{"Id": "a-vin", "OwnerId": "u-ada", "Type": "VinVerification", "Name": "Verify your VIN", "Summary": "Verify the VIN of Work Truck", "Target": {"Id": "v-f150", "Type": "Vehicle", "Name": "Work Truck"}}""")
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "fcm")
        backend.pushesFor("a-vin").single().forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(FcmMessagingService::class.java, intent).create().startCommand(0, 1)
        AppDriver.settle(2)
        val notification = shadowOf(AppDriver.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
        return AppDriver.open(shadowOf(notification.contentIntent).savedIntent)
    }

    private fun verify(screen: Activity, vin: String) {
        AppDriver.type(screen, R.id.edit_vin, vin)
        AppDriver.click(screen, R.id.btn_verify)
        AppDriver.settle(3)
    }

    private fun vinError(screen: Activity) = screen.findViewById<StickyTextInputLayout>(R.id.edit_vin).error

    /** The VIN check decodes the typed VIN to the car (server's DataOne); confirmed, the VIN is saved to the vehicle. */
    @Test
    fun vinVerificationFromNotification() {
        val screen = openVinCheckFromNotification()
        verify(screen, "1ftfw1et5dfc10312")
        assertEquals("2013 Ford F-150 XLT", screen.findViewById<TextView>(R.id.txt_vehicle).text)
        AppDriver.click(screen, R.id.btn_save)
        AppDriver.settle(3)
        assertEquals("VIN saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(backend.table("vehicles").contains("\"VIN\":\"1FTFW1ET5DFC10312\""))
    }

    /** A VIN is 17 letters and digits without I, O, Q; one the decoder does not know is not offered to save. */
    @Test
    fun vinRulesAndUnknownVin() {
        val screen = openVinCheckFromNotification()
        verify(screen, "1FTFW1ET5DFC1031")
        assertEquals("A VIN has 17 characters", vinError(screen))
        verify(screen, "1FTFW1ET5DFC1031O")
        assertEquals("Use only digits and capital letters", vinError(screen))
        verify(screen, "1FTFW1ET5DFC10313")
        assertEquals("This VIN was not found. Check it and try again.", vinError(screen))
        assertEquals(android.view.View.GONE, screen.findViewById<android.view.View>(R.id.btn_save).visibility)
    }
}
