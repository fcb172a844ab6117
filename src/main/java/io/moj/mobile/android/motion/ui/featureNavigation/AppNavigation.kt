package io.moj.mobile.android.motion.ui.featureNavigation

/**
 * The app-wide navigation that view models are handed through Koin (see DocumentCategoriesVM).
 * The screens still navigate themselves, from the events their view models post, so no caller
 * uses a member of it yet.
 */
interface AppNavigation
