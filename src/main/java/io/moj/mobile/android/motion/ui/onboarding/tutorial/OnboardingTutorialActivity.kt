/*
 * Assembles and shows the onboarding tutorial as a swipeable pager. In onCreate it optionally
 * hides the status and action bars, then fills `pages` in one of two ways: from a generator class
 * named in a string resource, or from a fixed sequence of page fragments gated by boolean
 * resources and the app flavour. The filled list goes to a pager adapter, a fade transformer and a
 * page indicator. Page fragments read the public `pages` list to find their own position, so it is
 * filled before the adapter exists.
 */
package io.moj.mobile.android.motion.ui.onboarding.tutorial

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.ui.BaseActivity
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.os.DeviceUtils
import kotlinx.android.synthetic.main.activity_onboarding_tutorial.*
import org.koin.android.ext.android.get

/**
 * An activity for the onboarding tutorial.
 */
class OnboardingTutorialActivity : BaseActivity() {
  /**
   * Page fragments look themselves up here by identity to learn their index and whether they are
   * the last page; it is filled once, by addPages.
   */
  var pages = ArrayList<Fragment>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_onboarding_tutorial)
    if (resources.getBoolean(R.bool.show_new_tutorial_fullscreen)) {
      with(window.decorView) { systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN }
      actionBar?.hide()
    }
    initViewPager()
  }

  private fun initViewPager() {
    addPages()
    // A limit equal to the page count keeps every page attached while swiping; with 6 pages, none
    // is torn down and recreated.
    viewPager.offscreenPageLimit = pages.size
    viewPager.adapter = OnboardingTutorialPageAdapter(pages.toTypedArray(), supportFragmentManager)
    viewPager.setPageTransformer(true, PageTransformer())
    pageIndicator.setViewPager(viewPager)
  }

  private fun addPages() {
    if (resources.getBoolean(R.bool.show_new_tutorial)) {
      // The new tutorial's pages come only from Generator; if it yields nothing, the pager has no
      // pages.
      pages.addAll(Generator(this).generate())
    } else {
      pages.add(OnboardingTutorialPageIntroFragment.newInstance())
      // The roadside page, when enabled, follows the intro, and the same flag also suppresses the
      // services page below.
      getBoolean(R.bool.onboarding_show_roadside_tutorial).run {
        if (this) pages.add(OnboardingTutorialPageRoadsideFragment.newInstance())
      }
      addPage(pages, R.drawable.ic_onboarding_tutorial_track,
          R.drawable.img_onboarding_tutorial_track, getString(R.string.onboarding_tutorial_track_message))
      addPage(pages, R.drawable.ic_onboarding_tutorial_notification,
          R.drawable.img_onboarding_tutorial_notification, getString(R.string.onboarding_tutorial_notification_message))
      addPage(pages, R.drawable.ic_onboarding_tutorial_wifi,
          R.drawable.img_onboarding_tutorial_wifi, getString(R.string.onboarding_tutorial_wifi_message))
      // The services page needs flavour support and no roadside page, so at most one of the two
      // appears.
      if (get<FlavourManager>().supportServices() && !getBoolean(R.bool.onboarding_show_roadside_tutorial)) {
        addPage(pages, R.drawable.ic_onboarding_tutorial_service,
            R.drawable.img_onboarding_tutorial_service, getString(R.string.onboarding_tutorial_services_message))
      }
      if (resources.getBoolean(R.bool.glovebox_enabled)) {
        addPage(pages, R.drawable.ic_onboarding_tutorial_documents,
            R.drawable.img_onboarding_tutorial_documents, getString(R.string.onboarding_tutorial_documents_message))
      }
      addPage(pages, R.drawable.ic_onboarding_tutorial_history,
          R.drawable.img_onboarding_tutorial_history, getString(R.string.onboarding_tutorial_history_message))
    }
  }

  private fun addPage(pages: ArrayList<Fragment>, @DrawableRes logoRes: Int, @DrawableRes imageRes: Int, message: String) {
    pages.add(OnboardingTutorialPageFragment.newInstance(logoRes, imageRes, message))
  }

  override fun onBackPressed() {
    when {
      // The preference defaults to true when unset. If it, or the DeviceUtils check against the
      // saved app version, says the tutorial is still due, back sends the whole task to the
      // background instead of closing this screen.
      Preference.SHOW_ONBOARDING_TUTORIAL.getBooleanValue(this, true) ||
          DeviceUtils.shouldShowTutorial(this, Preference.SAVED_APP_VERSION.getValue(baseContext)) -> moveTaskToBack(true)
      else -> super.onBackPressed()
    }
  }

  class Generator(private val context: Context) {
    /**
     * An empty resource string becomes null, meaning no generator is configured.
     */
    private val entryPointClassName: String? = context.getString(R.string.onboarding_tutorial_entry_point_pages_generator_class_name)
        .ifEmpty { null }

    /**
     * Loads the named class by reflection and creates it with its no-argument constructor. A class
     * that is not a TutorialPagesGeneratorImpl, or no class name at all, gives an empty list; a
     * name that cannot be loaded throws from Class.forName.
     */
    fun generate(): ArrayList<Fragment> {
      entryPointClassName?.let {
        val generatorClass = Class.forName(it)
        val entryPoint = generatorClass.newInstance() as? TutorialPagesGeneratorImpl
        entryPoint?.let {
          return entryPoint.generate(context)
        }
      }
      return arrayListOf()
    }
  }

  private class PageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
      when {
        // Pages a full width or more off-centre are hidden.
        position <= -1.0f || position >= 1.0f -> {
          view.translationX = view.width * position
          view.alpha = 0.0f
        }
        position == 0.0f -> {
          view.translationX = view.width * position
          view.alpha = 1.0f
        }
        else -> {
          // position is between -1.0f & 0.0f OR 0.0f & 1.0f
          view.translationX = view.width * -position
          // For position 0.25, translationX is -0.25 × width, which offsets the pager's own
          // scroll, and alpha is 0.75, so neighbouring pages cross-fade in place rather than
          // slide.
          view.alpha = 1.0f - Math.abs(position)
        }
      }
    }
  }

  companion object {
    /**
     * Returns an intent that starts this activity.
     */
    fun newIntent(context: Context): Intent = Intent(context, OnboardingTutorialActivity::class.java)
  }
}
