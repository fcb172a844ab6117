package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.sos.SosContact
import retrofit2.Callback

/**
 * Stores the user's SOS contacts as the server lists them: the stored contacts are replaced by the
 * answer, so a contact removed elsewhere goes too.
 */
class SosContactsDataPersistingCallback(app: App?, callback: Callback<Array<SosContact>>? = null) :
    DataCallback<Array<SosContact>, List<SosContact>>(app, callback) {

    init {
        withDelete(SosContact::class.java)
    }

    override fun onTransform(rawResponseBody: Array<SosContact>): List<SosContact> = rawResponseBody.toList()
}
