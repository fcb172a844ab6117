package io.moj.mobile.android.motion.data.interactor.vehicles

/**
 * What the glovebox screens do with one vehicle's documents.
 */
interface GloveBoxInteractor
