package io.moj.mobile.android.motion.ui.features.vehicles.glovebox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.squareup.picasso.Picasso

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.model.Document
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentSubcategoriesFragment
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.enabledSubcategories
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu.DocumentFragment
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.list.DocumentListFragment
import io.moj.mobile.android.motion.util.imagesRetrievalApiUrl
import io.moj.mobile.module.utility.android.view.ToolbarUtils

import org.koin.android.ext.android.get

/**
 * The glovebox screens of one vehicle: a category's document list, a document shown or edited, a
 * new document. What it opens with comes from the intent; the screens move on through
 * [GloveBoxNavigation]. Opened to create a document ([newIntentForCreateDocument]) it ends with
 * RESULT_OK and the new document's id under [KEY_DOCUMENT_ID] once the document is saved.
 */
class GloveBoxActivity : AuthenticatedActivity(), GloveBoxNavigation {

    private val screen: Int by lazy { intent.getIntExtra(EXTRA_SCREEN, SCREEN_LIST) }
    private val assetId: String? by lazy { intent.getStringExtra(EXTRA_ASSET_ID) }
    private val assetName: String by lazy { intent.getStringExtra(EXTRA_ASSET_NAME) ?: "" }
    private val category: DocumentCategory by lazy {
        DocumentCategory.values()[intent.getIntExtra(EXTRA_DOCUMENT_CATEGORY, 0)]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        ToolbarUtils.setupActionBar(this as AppCompatActivity, findViewById<Toolbar>(R.id.toolbar), true, assetName)

        // On recreation the fragment manager brings back the screens itself.
        if (savedInstanceState == null) {
            addFragment(FRAGMENT_CONTAINER, firstScreen(), addToBackStack = false, allowStateLoss = false)
        }
    }

    private fun firstScreen(): Fragment = when (screen) {
        SCREEN_DOCUMENT -> DocumentFragment.newDisplayDocumentInstance(
            assetId ?: "", assetName, intent.getStringExtra(EXTRA_DOCUMENT_ID) ?: "", category)
        SCREEN_CREATE -> createScreen(intent.getParcelableExtra(EXTRA_PHOTO_URI), assetId, category)
        else -> DocumentListFragment.newInstance(assetId ?: "", assetName, category)
    }

    /**
     * A category with subcategories asks for one first; the others go straight to the new
     * document.
     */
    private fun createScreen(photoUri: Uri?, vehicleId: String?, category: DocumentCategory): Fragment =
        if (category.enabledSubcategories(this).isNotEmpty()) {
            DocumentSubcategoriesFragment.newInstance(photoUri, vehicleId ?: "", category)
        } else {
            DocumentFragment.newCreateDocumentInstance(photoUri, vehicleId ?: "", assetName, category)
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onShowDocumentCreateScreen(photoUri: Uri?, vehicleId: String?, category: DocumentCategory) {
        addFragment(FRAGMENT_CONTAINER, createScreen(photoUri, vehicleId ?: assetId, category), addToBackStack = true, allowStateLoss = true)
    }

    override fun onShowDocumentEditScreen(vehicleId: String?, documentId: String, category: DocumentCategory) {
        addFragment(FRAGMENT_CONTAINER,
            DocumentFragment.newEditDocumentInstance(vehicleId ?: assetId ?: "", assetName, documentId, category),
            addToBackStack = true, allowStateLoss = true)
    }

    override fun onShowDocumentDisplayScreen(assetId: String?, assetName: String, documentId: String, category: DocumentCategory) {
        addFragment(FRAGMENT_CONTAINER,
            DocumentFragment.newDisplayDocumentInstance(assetId ?: this.assetId ?: "", assetName, documentId, category),
            addToBackStack = true, allowStateLoss = true)
    }

    /**
     * Opened to create a document, the activity ends with the new document's id. Otherwise an
     * edited document goes back to its display screen, and a new one back to where the user
     * started (the list).
     */
    override fun onDocumentCreated(document: Document?) {
        val fm = supportFragmentManager
        val entries = fm.backStackEntryCount
        when {
            screen == SCREEN_CREATE && (entries == 0 || isFirstScreenCreate(fm)) -> {
                setResult(Activity.RESULT_OK, Intent().putExtra(KEY_DOCUMENT_ID, document?.id))
                finish()
            }
            entries >= 2 && fm.getBackStackEntryAt(entries - 2).name == DocumentFragment::class.java.simpleName ->
                fm.popBackStack()
            entries > 0 -> fm.popBackStack(fm.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            else -> finish()
        }
    }

    /** The subcategory question was the first screen, and the new document followed it. */
    private fun isFirstScreenCreate(fm: FragmentManager): Boolean =
        fm.backStackEntryCount == 1 && fm.getBackStackEntryAt(0).name == DocumentFragment::class.java.simpleName

    /**
     * Shows the document's photo over the screen.
     */
    fun onFullDocument(photoUri: Uri) {
        val imageView = ImageView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            adjustViewBounds = true
        }
        val url = get<MojioClient>().environment?.let { imagesRetrievalApiUrl(it, photoUri.toString(), this) }
        get<Picasso>().load(url).into(imageView)
        AlertDialog.Builder(this)
            .setView(imageView)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    companion object {
        private val FRAGMENT_CONTAINER = R.id.container_content

        /** The id of a created document, in the result of [newIntentForCreateDocument]. */
        const val KEY_DOCUMENT_ID = "KEY_DOCUMENT_ID"

        private const val EXTRA_SCREEN = "EXTRA_SCREEN"
        private const val EXTRA_ASSET_ID = "EXTRA_ASSET_ID"
        private const val EXTRA_ASSET_NAME = "EXTRA_ASSET_NAME"
        private const val EXTRA_DOCUMENT_CATEGORY = "EXTRA_DOCUMENT_CATEGORY"
        private const val EXTRA_DOCUMENT_ID = "EXTRA_DOCUMENT_ID"
        private const val EXTRA_PHOTO_URI = "EXTRA_PHOTO_URI"

        private const val SCREEN_LIST = 0
        private const val SCREEN_DOCUMENT = 1
        private const val SCREEN_CREATE = 2

        /** The documents of [category] of the vehicle [assetId]. */
        fun newIntent(context: Context, assetId: String, assetName: String, category: DocumentCategory): Intent =
            Intent(context, GloveBoxActivity::class.java)
                .putExtra(EXTRA_SCREEN, SCREEN_LIST)
                .putExtra(EXTRA_ASSET_ID, assetId)
                .putExtra(EXTRA_ASSET_NAME, assetName)
                .putExtra(EXTRA_DOCUMENT_CATEGORY, category.ordinal)

        /** One document, shown. */
        fun newIntentForShowDocument(context: Context, vehicleId: String, documentId: String, category: DocumentCategory, vehicleName: String?): Intent =
            Intent(context, GloveBoxActivity::class.java)
                .putExtra(EXTRA_SCREEN, SCREEN_DOCUMENT)
                .putExtra(EXTRA_ASSET_ID, vehicleId)
                .putExtra(EXTRA_ASSET_NAME, vehicleName)
                .putExtra(EXTRA_DOCUMENT_ID, documentId)
                .putExtra(EXTRA_DOCUMENT_CATEGORY, category.ordinal)

        /** A new document of [category], with the photo [imageUri] (null: none). */
        fun newIntentForCreateDocument(context: Context, imageUri: Uri?, vehicleId: String, category: DocumentCategory, vehicleName: String?): Intent =
            Intent(context, GloveBoxActivity::class.java)
                .putExtra(EXTRA_SCREEN, SCREEN_CREATE)
                .putExtra(EXTRA_ASSET_ID, vehicleId)
                .putExtra(EXTRA_ASSET_NAME, vehicleName)
                .putExtra(EXTRA_PHOTO_URI, imageUri)
                .putExtra(EXTRA_DOCUMENT_CATEGORY, category.ordinal)
    }
}
