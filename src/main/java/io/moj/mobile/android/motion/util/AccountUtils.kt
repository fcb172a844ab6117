package io.moj.mobile.android.motion.util

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import io.moj.java.sdk.Environment
import io.moj.java.sdk.auth.AccessToken
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment

/**
 * The user's sign-in, kept in the Android account of the app: the token, its refresh token and
 * expiry, the environment it belongs to and the database key. The user-data keys are the ones
 * MojioAccountAuthenticator reads.
 */
object AccountUtils {

    private const val KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN"
    private const val KEY_EXPIRES_TIMESTAMP = "KEY_EXPIRES_TIMESTAMP"
    private const val KEY_ENVIRONMENT = "KEY_ENVIRONMENT"
    private const val KEY_DATABASE_KEY = "KEY_DATABASE_KEY"

    fun getMojioAccountType(context: Context): String = context.getString(R.string.account_type)

    /** A missing refresh token keeps the stored one. */
    fun storeAccessToken(context: Context, account: Account, accessToken: AccessToken, environment: Environment?) {
        val manager = AccountManager.get(context)
        manager.setAuthToken(account, getMojioAccountType(context), accessToken.accessToken)
        accessToken.refreshToken?.let { manager.setUserData(account, KEY_REFRESH_TOKEN, it) }
        manager.setUserData(account, KEY_EXPIRES_TIMESTAMP, accessToken.expirationTimestamp.toString())
        (environment as? BrandedMojioEnvironment)?.let {
            manager.setUserData(account, KEY_ENVIRONMENT, EnvironmentUtils.getKey(it))
        }
    }

    fun getDatabaseKey(context: Context, account: Account): String? =
        AccountManager.get(context).getUserData(account, KEY_DATABASE_KEY)

    fun storeDatabaseKey(context: Context, account: Account, key: String?) {
        AccountManager.get(context).setUserData(account, KEY_DATABASE_KEY, key)
    }
}
