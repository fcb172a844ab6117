/*
 * Drives the app's account authenticator as the system would. After a sign-in against the test
 * backend, the stored expiry is set to 0. The test then binds the authenticator service and calls
 * getAuthToken through its binder interface. The response stub captures the result bundle, which
 * must carry a new token, and the expiry stored on the account must no longer be 0.
 */
package io.moj.mobile.android.motion.service.auth

import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.Intent
import android.os.Bundle
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountAuthenticatorTest {

    /** Android asks the app's authenticator service for the account's token; a run-out one is refreshed. */
    @Test
    fun expiredTokenIsRefreshedThroughTheServer() {
        AppDriver.signIn(Backend.start())
        val app = AppDriver.app
        val type = app.getString(R.string.account_type)
        val accounts = AccountManager.get(app)
        val account = accounts.getAccountsByType(type).single()
        val old = accounts.peekAuthToken(account, type)
        // An expiry timestamp of 0 lies in the past, so the authenticator has to treat the cached
        // token as run out and ask the server for a new one.
        accounts.setUserData(account, MojioAccountAuthenticator.KEY_EXPIRES_TIMESTAMP, "0")

        // The system's AccountManager binds the service and calls it
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER")
        val binder = Robolectric.buildService(MojioAccountAuthenticatorService::class.java).create().get()
            .onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        var result: Bundle? = null
        // The result is read right after this call, so the test relies on onResult having been
        // called before getAuthToken returns.
        IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle) { result = value }
            override fun onRequestContinued() {}
            override fun onError(errorCode: Int, errorMessage: String?) {}
        }, account, type, Bundle())

        val token = result!!.getString(AccountManager.KEY_AUTHTOKEN)
        assertNotNull(token)
        assertNotEquals(old, token)
        // The expiry user data must have been rewritten from 0 for the refreshed token.
        assertNotEquals(0L, accounts.getUserData(account, MojioAccountAuthenticator.KEY_EXPIRES_TIMESTAMP).toLong())
    }
}
