package io.moj.mobile.android.motion.ui.featureNavigation

/**
 * A feature whose entry point is a class named by a string resource, so that a flavour can swap it.
 */
interface FeatureNavigator {
    val entryPointClassName: String?
}
