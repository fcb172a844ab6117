/*
 * Registers Koin factories that build a new interactor on every request, keyed by an id the caller
 * supplies when resolving it.
 */
package io.moj.mobile.android.motion.di

import io.moj.mobile.android.motion.data.interactor.AssetDeviceDefaultInteractor
import io.moj.mobile.android.motion.data.interactor.AssetDeviceInteractor
import io.moj.mobile.android.motion.data.interactor.vehicles.GloveBoxDefaultInteractor
import io.moj.mobile.android.motion.data.interactor.vehicles.GloveBoxInteractor
import org.koin.dsl.module

val interactorModule = module {
    factory<AssetDeviceInteractor> { (assetDeviceId: String) ->
        AssetDeviceDefaultInteractor(
            assetDeviceRepository = get(),
            assetDeviceId = assetDeviceId,
        )
    }

    // The vehicle id is read by position, so callers must pass it as the first parameter.
    factory<GloveBoxInteractor> { parameters ->
        GloveBoxDefaultInteractor(
            vehicleId = parameters[0],
        )
    }
}
