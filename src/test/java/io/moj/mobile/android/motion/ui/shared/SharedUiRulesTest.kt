/*
 * Checks shared UI pieces in isolation under Robolectric: the error-dialog helper, alert dialog
 * fragments, the PIN and sticky input layouts, the data-sync state holder and the street view
 * screen. Dialog tests attach a view-less HostFragment to a plain FragmentActivity. They then idle
 * the main looper so that shown dialog fragments exist before their AlertDialog is looked up by
 * tag. Button clicks are observed through what the host records: retried request codes and
 * activity results.
 */
package io.moj.mobile.android.motion.ui.shared

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.model.LatLng
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.streetview.StreetViewActivity
import io.moj.mobile.android.motion.ui.widget.PinTextInputLayout
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.HashSet

@RunWith(RobolectricTestRunner::class)
class SharedUiRulesTest {

    /** A screen: it records what the error dialogs hand back and what its dialogs answer. */
    class HostFragment : Fragment(), ErrorDialogHelper.Listener {
        /**
         * Collects the codes passed to the set-taking retry callback; the no-argument callbacks
         * and cancel callbacks record nothing.
         */
        val retried = HashSet<Int>()
        /**
         * Holds (requestCode, resultCode) pairs in arrival order, filled when a dialog answers its
         * target fragment.
         */
        val results = mutableListOf<Pair<Int, Int>>()
        override fun onRetryRequest() {}
        override fun onRetryRequest(requestCodes: HashSet<Int>) { retried.addAll(requestCodes) }
        override fun onCancelRequest() {}
        override fun onCancelRequest(requestCodes: HashSet<Int>) {}
        override fun onNetworkSettings() {}
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            results += requestCode to resultCode
        }
    }

    /**
     * The theme is set before setup runs onCreate, so the activity and the dialogs it hosts use
     * it. commitNow adds the fragment at once, giving it a parentFragmentManager to show dialogs
     * on.
     */
    private fun host(): Pair<FragmentActivity, HostFragment> {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(R.style.BrandTheme_Branded)
        val activity = controller.setup().get()
        val fragment = HostFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
        return activity to fragment
    }

    /**
     * Runs queued main-looper work, including the fragment transactions that show and that button
     * callbacks post.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Both casts throw if the tag is missing or if a different fragment or dialog type holds it.
     */
    private fun alert(fragment: Fragment, tag: String) =
        (fragment.parentFragmentManager.findFragmentByTag(tag) as AlertDialogFragment).dialog as AlertDialog

    /** A server error offers a retry with the server message; Retry replays every failed request. */
    @Test
    fun serverErrorOffersRetryOfEveryFailedRequest() {
        val (activity, fragment) = host()
        val helper = ErrorDialogHelper(activity, fragment)
        // The helper is resumed before errors are shown, as a live screen would be.
        helper.onResume()
        // The two failures, codes 7 and 8, end up in one dialog under the network-error tag, which
        // shows the server message. Its positive button hands both codes to the host in one call.
        helper.showRetryError(true, 7)
        helper.showNetworkError(true, 8)
        idle()
        val dialog = alert(fragment, ErrorDialogHelper.TAG_NETWORK_ERROR_DIALOG)
        assertEquals(activity.getString(R.string.error_server), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(setOf(7, 8), fragment.retried)
    }

    /** An alert's buttons answer its target: positive is RESULT_OK, the others their button code. */
    @Test
    fun alertAnswersItsTargetWithTheButton() {
        val (activity, fragment) = host()
        // A builder-made alert aimed at the fragment with request code 3; a negative click reports
        // BUTTON_NEGATIVE (-2) as the result code.
        AlertDialogFragment.Builder(activity).message("Remove?").positiveButton(R.string.ok)
            .negativeButton(R.string.cancel).target(fragment, 3).show(fragment.parentFragmentManager, "a")
        idle()
        alert(fragment, "a").getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf(3 to DialogInterface.BUTTON_NEGATIVE), fragment.results)
        // The same result path works for a newInstance alert whose target is set after creation
        // with code 4; a positive click reports RESULT_OK (-1).
        AlertDialogFragment.newInstance(0, "Sure?", "Yes", null, null, true, null).apply {
            setTargetFragment(fragment, 4)
            show(fragment.parentFragmentManager, "b")
        }
        idle()
        alert(fragment, "b").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(4 to Activity.RESULT_OK, fragment.results.last())
    }

    /** The PIN field takes digits only, at most a full PIN, and reports each change. */
    @Test
    fun pinFieldReportsTheCompletedPin() {
        val (activity, _) = host()
        val pins = mutableListOf<String>()
        val field = PinTextInputLayout(activity)
        field.setOnPinChangedListener(object : PinTextInputLayout.OnPinChangedListener {
            override fun onPinChanged(pin: String) { pins += pin }
        })
        // Six digits go in, but the text keeps only the first four, and the last reported pin is
        // as long as the field's digits.
        field.setText("123456")
        assertEquals("1234", field.text)
        assertEquals(field.digits, pins.last().length)
        // Setting an error from a resource and then null leaves the field with no error.
        field.setError(R.string.sms_verification_error_invalid_code)
        field.setError(null)
        assertEquals(null, field.error)
    }

    /** A field's error goes away as soon as the user edits the field. */
    @Test
    fun editingAFieldClearsItsError() {
        val (activity, _) = host()
        val field = StickyTextInputLayout(activity)
        // The watcher is built with the field it clears and is added to that same field, tying its
        // edits to its own error.
        field.addTextChangedListener(ClearErrorTextWatcher(field))
        field.setError("Enter a valid email")
        assertTrue(field.hasError())
        // setText counts as an edit, so this alone clears the error.
        field.setText("ada@example.com")
        assertFalse(field.hasError())
    }

    /** Data counts as synced once both the database and the server have answered. */
    @Test
    fun dataIsSyncedOnceBothSourcesAnswered() {
        // Starts from an empty list. A server answer alone, even a false one, leaves data neither
        // synced nor locally available; once the database answers true as well, it counts as
        // synced.
        val state = DataSyncStateMachineGeneric(listOf<String>())
        state.loadedFromServer(false)
        assertFalse(state.isDataFullySynced)
        assertFalse(state.isDataAvailableAtLeastLocally())
        state.loadedFromDatabase(true)
        assertTrue(state.isDataFullySynced)
        state.data = listOf("trip")
        // reset clears the answered state and empties data again, so nothing counts as locally
        // available.
        state.reset()
        assertFalse(state.isDataAvailableAtLeastLocally())
        assertEquals(listOf<String>(), state.data)
    }

    /** Street view keeps its title bar when it is made again, as on a rotation. */
    @Test
    fun streetViewKeepsItsTitleWhenRecreated() {
        val intent = StreetViewActivity.newIntent(RuntimeEnvironment.getApplication(), LatLng(49.28, -123.12), "Blue Civic")
        // recreate destroys and rebuilds the activity as a configuration change does, so the title
        // must survive that cycle and not just the first setup.
        val screen = Robolectric.buildActivity(StreetViewActivity::class.java, intent).setup().recreate().get()
        assertEquals("Blue Civic", screen.supportActionBar?.title)
    }
}
