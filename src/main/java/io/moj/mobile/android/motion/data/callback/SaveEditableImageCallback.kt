package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.data.model.values.Image
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands an uploaded image to the listener, with [isEditMode] telling it whether the upload was for
 * a new document (false) or a changed one (true). Every failure goes to onApiSaveImageError.
 */
class SaveEditableImageCallback<T>(
    private val isEditMode: Boolean,
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false
) : BaseCallback<Image>(listener, requestCode, isUserTriggered)
        where T : BaseFragment, T : SaveEditableImageCallback.Listener {

    override fun onResponseSuccess(call: Call<Image>, response: Response<Image>) {
        listener.onApiSaveImageSuccess(isEditMode, response.body())
    }

    override fun onResponseError(call: Call<Image>, response: Response<Image>) {
        listener.onApiSaveImageError(isEditMode, call, response)
    }

    override fun onResponseServerError(call: Call<Image>, response: Response<Image>) {
        listener.onApiSaveImageError(isEditMode, call, response)
    }

    override fun onResponseFailure(call: Call<Image>, t: Throwable) {
        listener.onApiSaveImageError(isEditMode, call, null)
    }

    interface Listener {
        fun onApiSaveImageSuccess(isEditMode: Boolean, image: Image?)
        fun onApiSaveImageError(isEditMode: Boolean, call: Call<Image>?, response: Response<Image>?)
    }
}
