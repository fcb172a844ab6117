/*
 * Collects a password and checks it with the server before the glovebox opens. authenticate()
 * rejects an empty field locally; otherwise it disables the unlock button and enqueues the request
 * with an AuthenticationCallback. The callback sends the answer back to onAuthenticated, which
 * sets the result and finishes, or to onAuthenticationFailed, which re-enables the button and
 * shows the error under the password field. Only one request can be pending at a time, because the
 * button stays disabled until a failure.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.authentication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputLayout

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.GloveboxAuthentication
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.module.utility.android.view.ToolbarUtils

import org.koin.android.ext.android.get

import retrofit2.Call
import retrofit2.Response

/**
 * Asks for the signed-in user's password before the glovebox opens. Ends with RESULT_OK once the
 * server has confirmed the password; backing out ends it with RESULT_CANCELED.
 */
class GloveBoxAuthenticationActivity : AuthenticatedActivity() {

    private lateinit var passwordLayout: TextInputLayout
    private lateinit var passwordInput: EditText
    private lateinit var unlockButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_glovebox_authentication)
        ToolbarUtils.setupActionBar(this as AppCompatActivity, findViewById<Toolbar>(R.id.toolbar), true, R.string.glovebox_authentication_title)

        // The vehicle name fills the message's placeholder; without the extra it is an empty
        // string.
        findViewById<TextView>(R.id.txt_message).text =
            getString(R.string.glovebox_authentication_message, intent.getStringExtra(EXTRA_VEHICLE_NAME) ?: "")
        passwordLayout = findViewById(R.id.container_password)
        passwordInput = findViewById(R.id.input_password)
        unlockButton = findViewById(R.id.btn_unlock)
        unlockButton.setOnClickListener { authenticate() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun authenticate() {
        val password = passwordInput.text?.toString().orEmpty()
        // An empty password shows the required-field error and sends no request.
        if (password.isEmpty()) {
            passwordLayout.error = getString(R.string.glovebox_authentication_password_required)
            return
        }
        passwordLayout.error = null
        // Disabled so that further taps cannot send a second request. Only onAuthenticationFailed
        // enables it again, since success finishes the screen.
        unlockButton.isEnabled = false
        // When the API or the call is null, the elvis branch shows the network error at once, so
        // the button is not left disabled.
        get<MojioClient>().gloveboxAuthApi?.authenticate(GloveboxAuthentication(password))
            ?.enqueue(AuthenticationCallback(this))
            ?: onAuthenticationFailed(R.string.glovebox_authentication_network_error)
    }

    private fun onAuthenticated() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun onAuthenticationFailed(messageRes: Int) {
        unlockButton.isEnabled = true
        passwordLayout.error = getString(messageRes)
    }

    /**
     * Holds the screen weakly, so a late answer for a closed screen is dropped.
     */
    private class AuthenticationCallback(parent: GloveBoxAuthenticationActivity) :
        LoggingCallback<Void>(parent, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<Void>, response: Response<Void>) {
            // A cleared or finishing screen gets nothing, so no result is set on a screen that is
            // already closing.
            val screen = parent?.takeIf { !it.isFinishing } ?: return
            when {
                response.isSuccessful -> screen.onAuthenticated()
                // Any 4xx code, such as 401 or 403, is shown as a wrong password; every other
                // non-successful code, such as 500, is shown as a network error.
                response.code() in 400..499 -> screen.onAuthenticationFailed(R.string.glovebox_authentication_wrong_password)
                else -> screen.onAuthenticationFailed(R.string.glovebox_authentication_network_error)
            }
        }

        override fun onCallbackFailure(call: Call<Void>, t: Throwable) {
            // A request that never got an answer shows the network error and lets the user try
            // again.
            parent?.takeIf { !it.isFinishing }?.onAuthenticationFailed(R.string.glovebox_authentication_network_error)
        }
    }

    companion object {
        private val TAG: String = GloveBoxAuthenticationActivity::class.java.simpleName
        private const val EXTRA_VEHICLE_NAME = "EXTRA_VEHICLE_NAME"

        /**
         * A null vehicleName leaves the extra unset, so the message shows an empty name.
         */
        fun newIntent(context: Context, vehicleName: String?): Intent =
            Intent(context, GloveBoxAuthenticationActivity::class.java)
                .putExtra(EXTRA_VEHICLE_NAME, vehicleName)
    }
}
