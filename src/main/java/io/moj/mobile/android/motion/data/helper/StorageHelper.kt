package io.moj.mobile.android.motion.data.helper

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.moj.java.sdk.Resource
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.AsyncWriterTask
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.model.VehicleSound
import io.moj.mobile.android.motion.data.preferences.Preference
import org.koin.android.ext.android.getKoin
import retrofit2.Callback

/**
 * Reads and writes values of the signed-in user's server storage, which the app keeps a copy of as
 * Storage rows (Id = the storage key).
 */
object StorageHelper {

    private val TAG = StorageHelper::class.java.simpleName

    const val TOS_ACCEPTED = "accepted"
    const val TOS_DECLINED = "declined"

    /**
     * Saves whether the user accepted the terms stored under [key]: at once in the local copy, and
     * in the server storage, whose answer is stored again and handed to [callback]. Without a
     * context or a signed-in user nothing is saved.
     */
    @JvmStatic
    @JvmOverloads
    fun updateTosStatus(context: Context?, key: String, accepted: Boolean, callback: Callback<String>? = null) {
        val app = context?.applicationContext as? App ?: return
        val userId = Preference.PRIMARY_USER.getValue(app)
        if (userId == null) {
            Log.w(TAG, "No signed-in user to store $key for")
            return
        }

        val value = if (accepted) TOS_ACCEPTED else TOS_DECLINED
        AsyncWriterTask(app, Storage(key, value)).execute()

        app.getKoin().get<MojioClient>().storage()
            .updateStorage(Resource.USER.path, userId, key, value)
            .enqueue(StorageUpdateDataPersistingCallback(app, key, callback))
    }

    /**
     * Whether a stored terms value says accepted; null when there is no value.
     */
    @JvmStatic
    fun isTosAccepted(value: String?): Boolean? = value?.trim()?.trim('"')?.let { it == TOS_ACCEPTED }

    /**
     * The notification sound of each vehicle (by vehicle id) in the "Motion.Sound.Vehicles" storage
     * value; null without a value or when it can't be read.
     */
    @JvmStatic
    fun getVehicleSoundMap(context: Context, storage: Storage?): Map<String, VehicleSound>? {
        val value = storage?.value ?: return null
        val gson = (context.applicationContext as? App)?.getKoin()?.get<Gson>() ?: Gson()
        return try {
            gson.fromJson<HashMap<String, VehicleSound>>(value, object : TypeToken<HashMap<String, VehicleSound>>() {}.type)
        } catch (e: JsonSyntaxException) {
            Log.w(TAG, "Unreadable vehicle sounds", e)
            null
        }
    }
}
