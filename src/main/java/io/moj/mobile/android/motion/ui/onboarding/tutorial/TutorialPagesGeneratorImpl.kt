/*
 * Builds the ordered list of tutorial page fragments: the new intro page first, then four fixed
 * feature pages, then a services page and a glovebox page that are each added only when a runtime
 * check passes. Each feature page goes through the addNewPage extension, which wraps an image, a
 * header and a message into OnboardingTutorialNewPageFragment. The class and generate are open, so
 * a subclass can supply its own list, and the protected addNewPage lets that subclass reuse the
 * helper.
 */
package io.moj.mobile.android.motion.ui.onboarding.tutorial

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.FlavourManager
import org.koin.android.ext.android.getKoin

open class TutorialPagesGeneratorImpl {

    /**
     * The order of the add calls is the page order. The list holds five pages when neither
     * optional check passes and seven when both do, for example intro, four features, services and
     * glovebox.
     */
    open fun generate(context: Context): ArrayList<Fragment> = arrayListOf<Fragment>().apply {

        add(OnboardingTutorialPageNewIntroFragment.newInstance())

        addNewPage(
            imageRes = R.drawable.onboarding_tutorial_my_vehicle,
            header = context.getString(R.string.onboarding_tutorial_page_my_vehicle_header),
            message = context.getString(R.string.onboarding_tutorial_page_my_vehicle_desc)
        )

        addNewPage(
            imageRes = R.drawable.onboarding_tutorial_dashboard,
            header = context.getString(R.string.onboarding_tutorial_page_dashboard_header),
            message = context.getString(R.string.onboarding_tutorial_page_dashboard_desc)
        )

        addNewPage(
            imageRes = R.drawable.onboarding_tutorial_vehicle_selector,
            header = context.getString(R.string.onboarding_tutorial_page_vehicle_selector_header),
            message = context.getString(R.string.onboarding_tutorial_page_vehicle_selector_desc)
        )

        addNewPage(
            imageRes = R.drawable.onboarding_tutorial_contextual_card,
            header = context.getString(R.string.onboarding_tutorial_page_contextual_card_header),
            message = context.getString(R.string.onboarding_tutorial_page_contextual_card_desc)
        )

        // Looks up FlavourManager in the Koin root scope of the application. The application
        // context must be App, or this cast throws ClassCastException.
        if ((context.applicationContext as App).getKoin().rootScope.get<FlavourManager>().supportServices()) {
            addNewPage(
                imageRes = R.drawable.onboarding_tutorial_services,
                header = context.getString(R.string.onboarding_tutorial_page_services_header),
                message = context.getString(R.string.onboarding_tutorial_page_services_desc)
            )
        }

        // The glovebox page depends only on a boolean resource, so it can differ between resource
        // configurations.
        if (context.resources.getBoolean(R.bool.glovebox_enabled)) {
            addNewPage(
                imageRes = R.drawable.onboarding_tutorial_glovebox,
                header = context.getString(R.string.onboarding_tutorial_page_glovebox_header),
                message = context.getString(R.string.onboarding_tutorial_page_glovebox_desc)
            )
        }

    }

    /**
     * Nulls pass straight through to newInstance. Defined on ArrayList so calls inside the apply
     * block append to the list being built.
     */
    protected fun ArrayList<Fragment>.addNewPage(
        @DrawableRes imageRes: Int?,
        header: String?,
        message: String?
    ) {
        add(
            OnboardingTutorialNewPageFragment.newInstance(
                imageRes,
                header,
                message
            )
        )
    }
}
