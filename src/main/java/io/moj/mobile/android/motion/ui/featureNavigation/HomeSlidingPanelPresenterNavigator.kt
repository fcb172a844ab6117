/*
 * Builds the home screen's sliding panel presenter from a class that a string resource names, so
 * that a flavour can supply its own. The class name is read once, when the navigator is
 * constructed. presenter() then finds that class by reflection and calls its four-argument
 * constructor with the root view, the listeners and the panel layout that this navigator was
 * given.
 */
package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import android.view.View
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.HomeSlidingPanelPresenter
import io.moj.mobile.android.motion.ui.home.HomeToolbarPresenter

class HomeSlidingPanelPresenterNavigator(
    private val context: Context,
    private val root: View,
    private val listener: HomeSlidingPanelPresenter.OnSlidingPanelEventListener,
    private val toolbarListener: HomeToolbarPresenter.OnClickListener,
    private val slidingUpPanelLayout: SlidingUpPanelLayout
) : FeatureNavigator {

    /**
     * This is read from resources during construction, so the context must already be able to
     * resolve strings.
     */
    override val entryPointClassName: String =
        context.getString(R.string.home_sliding_panel_presenter_entry_point_class_name)

    /**
     * Each call creates a new presenter. A missing class makes Class.forName throw
     * ClassNotFoundException, and an exception inside the constructor comes back wrapped in
     * InvocationTargetException.
     */
    fun presenter(): HomeSlidingPanelPresenter {
        // The configured class needs a constructor taking exactly (View,
        // OnSlidingPanelEventListener, HomeToolbarPresenter.OnClickListener, SlidingUpPanelLayout),
        // as HomeSlidingPanelPresenter's own. A class that is not a HomeSlidingPanelPresenter
        // throws ClassCastException.
        return Class
            .forName(entryPointClassName)
            .getDeclaredConstructor(
                View::class.java,
                HomeSlidingPanelPresenter.OnSlidingPanelEventListener::class.java,
                HomeToolbarPresenter.OnClickListener::class.java,
                SlidingUpPanelLayout::class.java
            )
            .newInstance(root, listener, toolbarListener, slidingUpPanelLayout) as HomeSlidingPanelPresenter
    }
}
