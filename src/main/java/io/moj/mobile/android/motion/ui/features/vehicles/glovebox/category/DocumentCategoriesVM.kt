package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import io.moj.mobile.android.motion.data.interactor.vehicles.GloveBoxInteractor
import io.moj.mobile.android.motion.ui.BaseVM
import io.moj.mobile.android.motion.ui.ImageVO
import io.moj.mobile.android.motion.ui.featureNavigation.AppNavigation
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.parametersOf

/**
 * The glovebox's landing screen for one vehicle: the vehicle's name and picture, the top-level
 * document categories, and the category the user opens.
 *
 * [navController] is the one parameter the screen hands to Koin: DocumentCategoriesFragment passes
 * its vehicle id (`parametersOf(vehicleId)`), so it holds the id of the vehicle shown.
 */
class DocumentCategoriesVM(
    private val appNavigation: AppNavigation,
    navController: String
) : BaseVM(), KoinComponent {

    /** What the screen needs to open the documents of [category] of the vehicle [assetId]. */
    data class OpenDocumentCategory(val assetId: String, val assetName: String, val category: DocumentCategory)

    private val vehicleId: String = navController

    /** The vehicle's documents and what is stored about it. */
    private val interactor: GloveBoxInteractor by inject { parametersOf(vehicleId) }

    private val mutableTitle = MutableLiveData<String>()
    /** The vehicle's name. */
    val title: LiveData<String> = mutableTitle

    private val mutableCarBackgroundColor = MutableLiveData<Int?>()
    /** The colour behind the vehicle's icon; null lets the screen use white. */
    val carBackgroundColor: LiveData<Int?> = mutableCarBackgroundColor

    private val mutableCarImage = MutableLiveData<ImageVO>()
    /** The vehicle's photo, or its bundled icon. */
    val carImage: LiveData<ImageVO> = mutableCarImage

    /** The categories listed on the landing screen: those that are no other's subcategory. */
    val documentCategories: LiveData<List<DocumentCategory>> =
        MutableLiveData(DocumentCategory.values().filter { it.parent == null })

    init {
        // The vehicle's name, colour and icon, once read from the app's database.
        viewModelScope.launch {
            interactor.getVehicleHeader()?.let { header ->
                mutableTitle.value = header.name
                mutableCarBackgroundColor.value = header.color
                mutableCarImage.value = ImageVO.Resource(header.iconRes)
            }
        }
    }

    private val mutableOpenDocumentCategoryEvent = SingleEvent<OpenDocumentCategory>()
    /** Posted once for each category the user picks; the screen then opens its documents. */
    val openDocumentCategoryEvent: LiveData<OpenDocumentCategory> = mutableOpenDocumentCategoryEvent

    /**
     * Asks the screen to open [category]'s documents of this vehicle, under the vehicle's name as
     * far as it is known (an empty name until [title] has one). Must be called on the main thread.
     */
    fun openDocumentCategory(category: DocumentCategory) {
        mutableOpenDocumentCategoryEvent.value = OpenDocumentCategory(vehicleId, title.value ?: "", category)
    }
}
