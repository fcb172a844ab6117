/*
 * Creates an EntityLoader for one User and forwards its result to a Listener. Callers build the
 * init arguments with newArguments and pass them to LoaderManager, which hands them back to
 * onCreateLoader. The user id travels between the two under ARG_USER_ID.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle

import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import io.moj.java.sdk.model.User

class UserLoaderCallbacks(private val context: Context,
                          private val listener: Listener) : LoaderManager.LoaderCallbacks<User> {

    companion object {
        private const val ARG_USER_ID = "ARG_USER_ID"

        fun newArguments(userId: String?): Bundle {
            val arguments = Bundle()
            arguments.putString(ARG_USER_ID, userId)
            return arguments
        }

        fun newInstance(context: Context, listener: Listener): UserLoaderCallbacks {
            return UserLoaderCallbacks(context, listener)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<User> {
        // If args is null or lacks the key, userId is null and is passed to EntityLoader as it is.
        val userId = args?.getString(ARG_USER_ID)
        return EntityLoader(context, User::class.java, userId)
    }

    override fun onLoadFinished(loader: Loader<User>, data: User?) {
        // The user may be null, so listeners must handle a missing result.
        listener.onUserLoaded(data)
    }

    override fun onLoaderReset(loader: Loader<User>) {
    }

    interface Listener {
        fun onUserLoaded(user: User?)
    }
}
