/*
 * Creates the overview presenter by reflection, passing on the view and menu listener given to
 * this navigator, so the presenter class can be swapped through string resources.
 */
package io.moj.mobile.android.motion.ui.featureNavigation

import android.view.View
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.common.overview.OverviewPresenter

class OverviewPresenterNavigator(
    private val view: View,
    private val overviewMenuListener: OverviewPresenter.OnOverviewMenuListener
) : FeatureNavigator {

    override val entryPointClassName: String? = view.context.getString(R.string.overview_presenter_entry_point_class_name)

    fun presenter(): OverviewPresenter {
        return entryPointClassName
            ?.let {
                // The named class must declare a constructor with exactly View and
                // OnOverviewMenuListener parameters, in that order.
                Class
                    .forName(it)
                    .getDeclaredConstructor(
                        View::class.java,
                        OverviewPresenter.OnOverviewMenuListener::class.java
                    )
                    .newInstance(view, overviewMenuListener)
            }
            .let {
                // Unchecked cast: a loaded class that isn't an OverviewPresenter throws
                // ClassCastException here rather than giving null.
                it as OverviewPresenter
            }
    }
}
