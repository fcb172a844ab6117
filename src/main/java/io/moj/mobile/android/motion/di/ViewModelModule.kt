/*
 * Binds three view models into Koin. Both trip view models get the shared singleton trip
 * repository and the dispatcher registered under DISPATCHER_IO_QUALIFIER, so their background work
 * runs on that same dispatcher.
 */
package io.moj.mobile.android.motion.di

import io.moj.mobile.android.motion.migration.domain.TripRepository
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategoriesVM
import io.moj.mobile.android.motion.ui.features.vehicles.tripDetails.TripDetailsViewModel
import io.moj.mobile.android.motion.ui.features.vehicles.tripDetails.TripScoringViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {
    // The trip id is handed to the view model's initialize by the screen, not resolved from the
    // graph.
    viewModel<TripDetailsViewModel> {
        TripDetailsViewModel(tripRepository = get(), backgroundDispatcher = get(DISPATCHER_IO_QUALIFIER))
    }
    viewModel<TripScoringViewModel> {
        TripScoringViewModel(
            tripRepository = get<TripRepository>(),
            ioDispatcher = get(DISPATCHER_IO_QUALIFIER),
        )
    }
    // The navigation controller must be passed as the first parameter when requesting this view
    // model, while app navigation comes from the graph.
    viewModel<DocumentCategoriesVM> { parameters ->
        DocumentCategoriesVM(appNavigation = get(), navController = parameters.get(0))
    }
}
