/*
 * Shows, creates and edits one glovebox document for a vehicle, with display or edit mode chosen
 * by the arguments that the companion factories put in. onCreateView builds a DocumentPresenter
 * that holds the document and its menu items. When a document id is present, it also queues a
 * server fetch and starts a loader, whose result replaces the presenter's document. Saving first
 * validates fields by category root. It may then upload the image on a background task, and the
 * upload callback continues with the POST or PUT of the document. Date pickers and photo selection
 * report back through onActivityResult and onPhotoSelected, and both update presenter menu items.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.CreateUpdateDocumentCallback
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.SaveEditableImageCallback
import io.moj.mobile.android.motion.data.loader.DocumentLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.android.motion.data.model.values.Image
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.GloveBoxActivity
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.GloveBoxNavigation
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.root
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.titleScreen
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.getEditTitleRes
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.toServerType
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.photo.DocumentPhotoSelectorBaseFragment
import io.moj.mobile.android.motion.ui.shared.DatePickerDialogFragment
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.extension.int
import io.moj.mobile.module.utility.android.extension.setSubtitle
import io.moj.mobile.module.utility.android.extension.setTitleSupport
import io.moj.mobile.module.utility.android.extension.string
import io.moj.mobile.module.utility.android.extension.TAG
import io.moj.mobile.module.utility.android.image.BitmapUtils

import java.util.Date
import java.util.UUID

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.koin.android.ext.android.get

import retrofit2.Call
import retrofit2.Response

class DocumentFragment :
    DocumentPhotoSelectorBaseFragment(),
    DocumentEditAdapter.OnEditListener,
    DocumentLoaderCallbacks.Listener,
    CreateUpdateDocumentCallback.Listener,
    SaveEditableImageCallback.Listener,
    DocumentDisplayAdapter.OnPhotoClickListener {

    /**
     * Photo picked in this session but not yet uploaded. onDocumentLoaded copies it onto each
     * loaded document so a reload does not drop the new photo. It is cleared once the image upload
     * succeeds.
     */
    private var editedImageUri: String? = null

    private val documentCategory: DocumentCategory by lazy {
        // The factories store the category as its enum ordinal, so indexing values() turns it back
        // into the same constant.
        DocumentCategory.values()[arguments.int(ARG_DOCUMENT_CATEGORY)]
    }

    /**
     * Null for instances made by newCreateDocumentInstance. That decides whether a loader runs and
     * whether saving POSTs or PUTs.
     */
    private val documentId: String? by lazy {
        arguments.string(ARG_DOCUMENT_ID)
    }

    private val vehicleId: String? by lazy {
        arguments.string(ARG_VEHICLE_ID)
    }

    internal lateinit var presenter: DocumentPresenter

    override fun getFragmentLayout(): Int = R.layout.fragment_document_details

    override fun getFragmentTitle(): Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!

        setHasOptionsMenu(true)


        // The title comes from the category, and any subtitle left by a previous screen is
        // cleared.
        setTitleSupport(documentCategory.titleScreen(context!!))
        setSubtitle(null)

        val screenMode = arguments!!.getInt(ARG_SCREEN_MODE)
        // Only the create factory puts a photo URI. The presenter then starts from a new Document
        // holding that URI; otherwise it gets null. Any Parcelable that is not a Uri also gives
        // null.
        val document = (arguments!!.getParcelable<Parcelable>(ARG_PHOTO_URI) as? Uri)?.let {
            Document(imageUri = it.toString())
        }
        // The presenter must exist before the loader below starts, because onDocumentLoaded writes
        // into presenter.document.
        presenter = DocumentPresenter(view, this, screenMode, documentCategory, document, arguments!!.getString(ARG_VEHICLE_NAME), this)

        // Only display and edit instances carry an id, so a new document never triggers a fetch or
        // a load.
        if (documentId != null) {
            // fetch the latest documents from the server
            syncData(RC_SYNC_DOCUMENT)

            // preload document
            loaderManager.initLoader(LOADER_ID_DOCUMENT, DocumentLoaderCallbacks.newArguments(documentId!!), DocumentLoaderCallbacks(context!!, this))
        }

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Display mode offers an edit action and edit mode offers save. Any other mode value
        // throws, so arguments must come from the companion factories.
        val menuRes = when (presenter.screenMode) {
            SCREEN_MODE_DISPLAY -> R.menu.menu_edit
            SCREEN_MODE_EDIT -> R.menu.menu_save_text
            else -> throw IllegalStateException("Invalid document screen mode")
        }

        inflater.inflate(menuRes, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // documentId!! relies on display instances, the only ones that inflate this item,
            // always carrying an id.
            R.id.edit -> {
                (activity as GloveBoxNavigation).onShowDocumentEditScreen(vehicleId, documentId!!, documentCategory)
            }
            R.id.save -> {
                // Only insurance saves are tracked; other categories send no event.
                when (documentCategory) {
                    DocumentCategory.INSURANCE -> trackEvent(Event.ADD_DOCUMENT_INSURANCE_SAVE_TAPPED)
                    else -> {
                    }
                }
                // A null or empty id means the document does not exist on the server yet, so it is
                // POSTed; otherwise it is PUT to that id.
                if (checkByCategory()) {
                    if (documentId.isNullOrEmpty()) {
                        createDocument()
                    } else {
                        updateDocument()
                    }
                } else {
                    showValidationError()
                }
            }
        }
        // The menu is rebuilt after every item, and true is returned even for items not handled
        // here.
        activity?.invalidateOptionsMenu()
        return true
    }

    override fun onPhotoClicked(photoUri: Uri) {
        (activity as GloveBoxActivity).onFullDocument(photoUri)
    }

    /**
     * Checks the fields required by the category's root: receipts need a name and a cost,
     * insurance needs a policy number and a carrier, and other documents need a name. Any other
     * root returns false, which blocks saving. VEHICLE_REGISTRATION is exempt from the name rule,
     * but only when its root falls in the OTHER branch.
     */
    private fun checkByCategory(): Boolean {
        when (documentCategory.root()) {
            DocumentCategory.RECEIPT -> {
                return presenter.document.name.isNullOrEmpty().not() &&
                    presenter.document.receipt?.cost != null
            }
            DocumentCategory.INSURANCE -> {
                return presenter.document.vehicleInsurance?.policyNumber.isNullOrEmpty().not() &&
                    presenter.document.vehicleInsurance?.carrier.isNullOrEmpty().not()
            }
            DocumentCategory.OTHER, DocumentCategory.OTHER_DOCUMENT -> {
                return if (documentCategory == DocumentCategory.VEHICLE_REGISTRATION) true else presenter.document.name.isNullOrEmpty().not()
            }
            else -> return false
        }
    }

    /**
     * Picks the error dialog to match the checkByCategory branch that failed. A root outside these
     * three shows nothing.
     */
    private fun showValidationError() {
        when (documentCategory.root()) {
            DocumentCategory.RECEIPT -> {
                dialogHelper?.showErrorMessageDialog(R.string.glovebox_category_title_receipt, getString(R.string.glovebox_blank_receipt_error), true)
            }
            DocumentCategory.INSURANCE -> {
                dialogHelper?.showErrorMessageDialog(R.string.glovebox_category_title_insurance, getString(R.string.glovebox_blank_insurance_error), true)
            }
            DocumentCategory.OTHER, DocumentCategory.OTHER_DOCUMENT -> {
                dialogHelper?.showErrorMessageDialog(R.string.glovebox_category_title_other_document, getString(R.string.glovebox_blank_other_docs_error), true)
            }
            else -> {
            }
        }
    }

    /**
     * Dialog button clicks are ignored.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {}

    override fun onMenuItemEdit(item: DocumentMenuItem) {
        // The photo picker only opens for documents that already have an id; in create mode,
        // tapping the photo item does nothing.
        if (item is DocumentPhotoMenuItem) {
            if (documentId != null) {
                showPhotoOptionSelectorFragment()
            }
        } else if (item is DocumentDateMenuItem) {
            // the effective date may not pass the expiration date; the expiration date may not lie in the past
            val expirationTime = presenter.document.vehicleInsurance?.expirationDate?.time
            // Builds the allowed range in epoch milliseconds. For example, with a stored
            // expiration of 1_700_000_000_000, the effective-date picker is limited to
            // 0..1_700_000_000_000. The expiration picker starts at the current time. Every other
            // case is unbounded.
            val range = when {
                item.type == DocumentMenuItemType.EFFECTIVE_DATE && expirationTime != null -> 0L..expirationTime
                item.type == DocumentMenuItemType.EXPIRATION_DATE -> System.currentTimeMillis()..Long.MAX_VALUE
                else -> 0L..Long.MAX_VALUE
            }
            // The picker opens on the item's current date, or on now when the item has none.
            val dialogFragment = DatePickerDialogFragment.newInstance(
                getString(getEditTitleRes(item)),
                (item.date ?: Date()).time,
                range
            )

            // The item type's ordinal is the request code, so onActivityResult can map the result
            // back to the menu item type. The type name serves as the fragment tag.
            dialogFragment.setTargetFragment(this, item.type.ordinal)
            dialogFragment.show(fragmentManager!!, item.type.name)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request codes below the number of menu item types are treated as date picker
        // results; other codes are left to the base class call above. A cancelled picker changes
        // nothing.
        if (requestCode < DocumentMenuItemType.values().size && resultCode == Activity.RESULT_OK) {
            val item = DocumentMenuItemType.values()[requestCode]

            presenter.updateMenuItem(item) { menuItem ->
                (menuItem as? DocumentDateMenuItem)?.date = DatePickerDialogFragment.getDate(data)
            }
        }
    }

    override fun onPhotoSelected(imageUri: Uri?) {
        // The URI is kept as a string so a later document reload keeps the new photo, and the
        // photo menu item shows it straight away.
        editedImageUri = imageUri.toString()
        presenter.updateMenuItem(DocumentMenuItemType.PHOTO) { menuItem ->
            (menuItem as? DocumentPhotoMenuItem)?.imageUri = imageUri
        }
    }

    override fun syncData(requestCode: Int) {
        when (requestCode) {
            RC_SYNC_DOCUMENT -> {
                // Fetched documents are persisted through DataPersistingCallback rather than
                // handled here; this screen's document arrives through onDocumentLoaded.
                val fetchCallback = DataPersistingCallback<List<Document>>(app, TAG, "GetDocuments").withDelete(Document::class.java)
                // Asks only for documents of this category's server type. If gloveboxApi is null,
                // no request is made.
                get<MojioClient>().gloveboxApi?.getDocuments(listOf(documentCategory.toServerType().serverKey))?.enqueue(fetchCallback)
            }
        }
    }

    // region Document Request/Response

    override fun onDocumentLoaded(doc: Document?) {
        // Re-applies a pending photo before the loaded document replaces the presenter's copy. A
        // null document leaves the presenter unchanged.
        editedImageUri?.let { doc?.imageUri = it }
        doc?.let { presenter.document = it }
    }

    private fun createDocument() {
        // The progress dialog stays up until one of the save callbacks dismisses it.
        dialogHelper?.showProgress(R.string.saving)

        // For a new document, any image URI is uploaded first and the POST follows from
        // onApiSaveImageSuccess. The elvis branch runs only when there is no image, since execute
        // returns the task itself.
        presenter.document.imageUri?.let {
            SaveImageAsyncTask(this, false).execute(it)
        } ?: createDocumentWithUploadedImage()
    }

    private fun createDocumentWithUploadedImage() {
        val document = presenter.document
        // Links the document to this vehicle and lets the receipt, if any, fill its subtype from
        // the category before sending.
        document.assetIds = listOf(vehicleId)
        document.receipt?.fillSubtype(documentCategory)

        val call = get<MojioClient>().gloveboxApi?.postDocument(document)
        // The wrapper persists the server response and then hands it to
        // CreateUpdateDocumentCallback, which calls back into onApiCreateUpdateDocumentSuccess or
        // onApiCreateUpdateDocumentError.
        call?.enqueue(DataPersistingCallback.wrap(app, CreateUpdateDocumentCallback(this, RC_CREATE_UPDATE_DOCUMENT)))
    }

    private fun updateDocument() {
        dialogHelper?.showProgress(R.string.updating)

        // Only a URI starting with "file" is uploaded again. An image URI from the server, for
        // example one starting with "https", goes straight to the PUT.
        presenter.document.imageUri?.takeIf { it.isNotUploaded() }?.let {
            SaveImageAsyncTask(this, true).execute(it)
        } ?: updateDocumentWithUploadedImage()
    }

    /**
     * A null receiver gives false.
     */
    private fun String?.isNotUploaded(): Boolean {
        return this != null && this.startsWith("file")
    }

    private fun updateDocumentWithUploadedImage() {
        val document = presenter.document
        document.assetIds = listOf(vehicleId)
        document.receipt?.fillSubtype(documentCategory)

        // Reached only with a non-empty documentId, as chosen in onOptionsItemSelected.
        val call = get<MojioClient>().gloveboxApi?.putDocument(documentId!!, document)
        call?.enqueue(DataPersistingCallback.wrap(app, CreateUpdateDocumentCallback(this, RC_CREATE_UPDATE_DOCUMENT)))
    }

    override fun onApiSaveImageSuccess(isEditMode: Boolean, image: Image?) {
        // The pending photo is now on the server, so it no longer needs re-applying on reload. The
        // returned Image is stored on the photo menu item before the document request reads
        // presenter.document.
        editedImageUri = null
        presenter.updateMenuItem(DocumentMenuItemType.PHOTO, false) { menuItem ->
            (menuItem as? DocumentPhotoMenuItem)?.image = image
        }
        // isEditMode travels from SaveImageAsyncTask through saveImage and the callback, so the
        // save resumes with the same request it started.
        if (isEditMode) {
            updateDocumentWithUploadedImage()
        } else {
            createDocumentWithUploadedImage()
        }
    }

    /**
     * A failed upload stops the save: no document request is sent, and a generic server error is
     * shown.
     */
    override fun onApiSaveImageError(isEditMode: Boolean, call: Call<Image>?, response: Response<Image>?) {
        dialogHelper?.dismissProgress()
        dialogHelper?.showErrorMessageDialog(R.string.dialog_title_network_error, resources.getString(R.string.error_server_long), true)
    }

    /**
     * Hands the server's copy, which may be null, to the navigation host.
     */
    override fun onApiCreateUpdateDocumentSuccess(call: Call<Document>?, response: Response<Document>?) {
        dialogHelper?.dismissProgress()
        (activity as GloveBoxNavigation).onDocumentCreated(response?.body())
    }

    override fun onApiCreateUpdateDocumentError(call: Call<Document>?, response: Response<Document>?) {
        dialogHelper?.dismissProgress()
        dialogHelper?.showErrorMessageDialog(R.string.dialog_title_network_error, resources.getString(R.string.error_server_long), true)
    }

    /**
     * Runs off the main thread: it decodes the picked image, resizes it, and sends it as a
     * multipart part named "image". Its file name is built from the category and a random UUID.
     * The fragment is held weakly, so if it is gone the task does nothing and the progress dialog
     * is never dismissed. saveImage is called from this background thread; enqueue then runs the
     * request asynchronously.
     */
    private class SaveImageAsyncTask constructor(parent: DocumentFragment, val isEditMode: Boolean) : AsyncTask<String, Void, Void>() {

        private val parent by weak(parent)

        override fun doInBackground(vararg params: String?): Void? {
            parent?.let {
                // Only the first URI passed to execute is used.
                val uri = Uri.parse(params.first())
                val context = it.requireContext()
                val bitmapPhoto = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
                // 760 is passed to BitmapUtils.resize as the size limit for the uploaded image.
                val resized = BitmapUtils.resize(bitmapPhoto, 760)
                val imageType = MediaType.parse("image/png")
                val imageBody = RequestBody.create(imageType, BitmapUtils.toFile(it.context!!, resized))
                val image = MultipartBody.Part.createFormData("image", "Document_${it.documentCategory}_${UUID.randomUUID()}", imageBody)

                it.saveImage(image, isEditMode)
            }
            return null
        }
    }

    private fun saveImage(image: MultipartBody.Part, isEditMode: Boolean) {
        // imageApi!! throws when the client has no image API. The encryption flag comes from a
        // boolean resource and falls back to false once the context is gone.
        get<MojioClient>().imageApi!!
            .saveImage(image, context?.getBoolean(R.bool.glovebox_image_encryption_enabled) ?: false)
            .enqueue(SaveEditableImageCallback(isEditMode, this, RC_API_SAVE_IMAGE, false))
    }

    // endregion

    companion object {

        /**
         * Read in onCreateOptionsMenu to choose the options menu.
         */
        const val SCREEN_MODE_DISPLAY = 1
        const val SCREEN_MODE_EDIT = 2

        private const val LOADER_ID_DOCUMENT = 0

        /**
         * Request codes passed to syncData and the API callbacks; they are separate from the date
         * picker codes, which are menu item type ordinals.
         */
        private const val RC_SYNC_DOCUMENT = 100
        private const val RC_CREATE_UPDATE_DOCUMENT = 101
        private const val RC_API_SAVE_IMAGE = 102

        private const val ARG_SCREEN_MODE = "SCREEN_MODE"
        private const val ARG_DOCUMENT_ID = "DOCUMENT_ID"
        private const val ARG_DOCUMENT_CATEGORY = "DOCUMENT_CATEGORY"
        private const val ARG_VEHICLE_ID = "VEHICLE_ID"
        private const val ARG_PHOTO_URI = "ARG_PHOTO_URI"
        private const val ARG_VEHICLE_NAME = "ARG_VEHICLE_NAME"

        /**
         * New document: edit mode with no id, so saving POSTs. photoUri may be null, and the
         * presenter then starts with no document.
         */
        fun newCreateDocumentInstance(photoUri: Uri?, vehicleId: String, vehicleName: String, documentCategory: DocumentCategory) =
            DocumentFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_VEHICLE_ID, vehicleId)
                    putString(ARG_VEHICLE_NAME, vehicleName)
                    putInt(ARG_SCREEN_MODE, SCREEN_MODE_EDIT)
                    putInt(ARG_DOCUMENT_CATEGORY, documentCategory.ordinal)
                    putParcelable(ARG_PHOTO_URI, photoUri)
                }
            }

        /**
         * Existing document shown read-only, with an edit action that opens the edit screen.
         */
        fun newDisplayDocumentInstance(vehicleId: String, vehicleName: String, id: String, documentCategory: DocumentCategory) =
            DocumentFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_VEHICLE_ID, vehicleId)
                    putString(ARG_VEHICLE_NAME, vehicleName)
                    putInt(ARG_SCREEN_MODE, SCREEN_MODE_DISPLAY)
                    putString(ARG_DOCUMENT_ID, id)
                    putInt(ARG_DOCUMENT_CATEGORY, documentCategory.ordinal)
                }
            }

        /**
         * Existing document in edit mode: it loads by id, and saving PUTs to that id.
         */
        fun newEditDocumentInstance(vehicleId: String, vehicleName: String, id: String, documentCategory: DocumentCategory) =
            DocumentFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_VEHICLE_ID, vehicleId)
                    putString(ARG_VEHICLE_NAME, vehicleName)
                    putInt(ARG_SCREEN_MODE, SCREEN_MODE_EDIT)
                    putString(ARG_DOCUMENT_ID, id)
                    putInt(ARG_DOCUMENT_CATEGORY, documentCategory.ordinal)
                }
            }
    }
}
