/*
 * Declares the repository graph. Asset-device and vehicle repositories are per-id factories, while
 * the trip repository and its local, remote and timeline data sources are app-wide singletons that
 * Koin builds lazily and wires together by type.
 */
package io.moj.mobile.android.motion.di

import io.moj.mobile.android.motion.data.repository.AssetDeviceDefaultRepository
import io.moj.mobile.android.motion.data.repository.AssetDeviceRepository
import io.moj.mobile.android.motion.data.repository.vehicles.VehicleDefaultRepository
import io.moj.mobile.android.motion.data.repository.vehicles.VehicleRepository
import io.moj.mobile.android.motion.migration.data.TimelineLocalDataSource
import io.moj.mobile.android.motion.migration.data.TripLocalDataSource
import io.moj.mobile.android.motion.migration.data.TripRemoteDataSource
import io.moj.mobile.android.motion.migration.domain.TripRepository
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val repositoryModule = module {
    // Each resolution makes a new repository bound to the given id, so two ids never share an
    // instance.
    factory<AssetDeviceRepository> { (assetDeviceId: String) ->
        AssetDeviceDefaultRepository(
            service = get(),
            assetDeviceId = assetDeviceId,
        )
    }

    factory<VehicleRepository> { (vehicleId: String) ->
        VehicleDefaultRepository(get(), vehicleId)
    }

    single<TripRepository> { TripRepository(get(), get(), get()) }

    single<TripLocalDataSource> {
        // The local source reads through the content resolver of the Android context that Koin was
        // started with.
        TripLocalDataSource(androidContext().contentResolver, get(), get())
    }

    single<TripRemoteDataSource> { TripRemoteDataSource(androidContext(), get()) }

    single<TimelineLocalDataSource> { TimelineLocalDataSource(get()) }
}
