/*
 * Runs a photo-selection flow inside one container view. On first creation it adds the selector
 * fragment that the subclass supplies. When that selector calls onPhotoEdit with a chosen image, a
 * round-crop editor is stacked on top with a back-stack entry, so back returns to the selector.
 * The asset name and the document category come lazily from the intent extras.
 */
package io.moj.mobile.android.motion.ui.settings.photo

import android.net.Uri
import android.os.Bundle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.module.utility.android.extension.string

abstract class PhotoSelectorBaseActivity : AuthenticatedActivity(), PhotoEditorFragment.OnPhotoEditedListener {
    companion object {
        const val EXTRA_IS_ONBOARDING = "EXTRA_IS_ONBOARDING"
        val FRAGMENT_CONTAINER_RES_ID = R.id.container_content
    }

    protected val assetName: String by lazy { intent.extras.string("ASSET_NAME") }
    protected val parentCategory: DocumentCategory by lazy {
        // The stored int is used as an index into DocumentCategory.values(), so it must be a valid
        // ordinal; null extras throw here on first access.
        DocumentCategory.values()[intent.extras!!.getInt("DOCUMENT_CATEGORY")]
    }

    /**
     * A null result leaves the container empty after onCreate.
     */
    abstract fun getPhotoSelectorFragment(): PhotoSelectorBaseFragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // Only add the selector on first creation; afterwards it is restored from the saved state
        if (savedInstanceState == null) {
            getPhotoSelectorFragment()?.let { photoEditorFragment ->
                addFragment(
                        FRAGMENT_CONTAINER_RES_ID,
                        fragment = photoEditorFragment,
                        addToBackStack = false,
                        allowStateLoss = false
                )
            }
        }
    }

    fun onPhotoEdit(imageUri: Uri, isCameraIntent: Boolean) {
        PhotoEditorFragment.newCircleEditorInstance(
                imageUri = imageUri,
                isCameraIntent = isCameraIntent,
                isCropRound = true
        ).apply {
            // The editor reports its result back to this activity, which implements
            // OnPhotoEditedListener.
            setOnPhotoEditedListener(this@PhotoSelectorBaseActivity)
            addFragment(
                    FRAGMENT_CONTAINER_RES_ID,
                    fragment = this,
                    addToBackStack = true,
                    allowStateLoss = false
            )
        }
    }
}
