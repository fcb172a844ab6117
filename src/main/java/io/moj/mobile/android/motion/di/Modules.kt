package io.moj.mobile.android.motion.di

import io.moj.mobile.android.motion.data.database.EntityRegistry
import io.moj.mobile.android.motion.ui.featureNavigation.AppNavigation
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Qualifies the dispatcher for blocking (IO) work. */
val DISPATCHER_IO_QUALIFIER = named("DISPATCHER_IO")

/**
 * Every module of the app, for startKoin. The database's Cupboard is set up first, because the
 * app module hands it out.
 */
fun getModules(): List<Module> {
    EntityRegistry.register()
    return listOf(appModule, repositoryModule, interactorModule, viewModelModule, navigationModule)
}

/** The app-wide navigation that DocumentCategoriesVM is handed. */
val navigationModule = module {
    single<AppNavigation> { object : AppNavigation {} }
}
