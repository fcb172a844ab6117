/*
 * Shows one tutorial page: an image, a header and a message read from its arguments, plus a finish
 * button shown only on the last page of the activity's `pages` list. When the image is the
 * dashboard drawable, it instead runs a looping animation. Four overlay runnables form a fixed
 * cycle, base → yellow fuel → red fuel → red fuel engine → base, and each draws its layers and
 * posts the next on the shared handler after OFFSET. The handler is cleared when the view is
 * destroyed or the tutorial is finished, which stops the loop.
 */
package io.moj.mobile.android.motion.ui.onboarding.tutorial

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import kotlinx.android.synthetic.main.fragment_onboarding_tutorial_new_page.view.*
import java.lang.ref.WeakReference

/**
 * A page fragment for the onboarding tutorial.
 */
class OnboardingTutorialNewPageFragment : Fragment() {
  /**
   * Set in onCreate by a cast, so this fragment only works hosted in OnboardingTutorialActivity.
   */
  private lateinit var tutorialActivity: OnboardingTutorialActivity
  private var imageRes: Int? = null
  private var header: String? = null
  private var message: String? = null
  /**
   * Created lazily on first use, on the thread of that first call; every overlay posts to this one
   * handler, so a single clear stops the whole cycle.
   */
  private val dashboardAnimationHandler by lazy { Handler() }

  private var tutorialImageView: ImageView? = null
  private var tutorialMessageTextView: TextView? = null
  private var tutorialFinishTextView: TextView? = null
  private var tutorialHeaderTextView: TextView? = null
  /**
   * Each overlay is built once with the fragment and reused on every pass of the cycle.
   */
  private var baseOverlay = BaseOverlay(this)
  private var yellowFuelOverlay = YellowFuelOverlay(this)
  private var redFuelOverlay = RedFuelOverlay(this)
  private var redFuelEngineOverlay = RedFuelEngineOverlay(this)
  private var pagePosition = -1


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    retainInstance = true
    tutorialActivity = activity as OnboardingTutorialActivity
    // Identity lookup; gives -1 if this instance is not in the activity's list.
    pagePosition = tutorialActivity.pages.indexOf(this)
    arguments?.also {
      // getInt returns 0 for a missing key, so a null imageRes passed to newInstance ends up here
      // as 0, not null.
      imageRes = it.getInt(ARG_IMAGE_RES)
      header = it.getString(ARG_HEADER)
      message = it.getString(ARG_MESSAGE)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_onboarding_tutorial_new_page, container, false).also {
      tutorialImageView = it.imageView
      tutorialMessageTextView = it.messageTextView
      tutorialFinishTextView = it.finishTextView
      tutorialHeaderTextView = it.headerTextView
    }
  }



  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Marks the tutorial as shown each time a page's view is created.
    Preference.tutorialIsShown(requireContext())
    initView()
  }

  private fun clearHandler(){
    dashboardAnimationHandler.removeCallbacksAndMessages(null)
  }

  override fun onDestroyView() {
    clearHandler()
    super.onDestroyView()
  }


  private fun initView() {

    when (imageRes) {

      R.drawable.onboarding_tutorial_dashboard -> {

        // The first frame appears after OFFSET; BaseOverlay then shows the plain dashboard and
        // schedules YellowFuelOverlay.
        dashboardAnimationHandler.postDelayed(baseOverlay, OFFSET)
      }
      else -> imageRes?.run {
        if(imageRes != R.drawable.onboarding_tutorial_dashboard) {
          tutorialImageView?.let { imageView ->
            imageView.setImageResource(imageRes as Int)
          }
        }
      }
    }
    message?.let { message -> tutorialMessageTextView?.let { it.text = message } }
    header?.let { header -> tutorialHeaderTextView?.let { it.text = header } }
    // INVISIBLE rather than GONE keeps the button's layout space on earlier pages.
    tutorialFinishTextView?.visibility = if(tutorialActivity.pages.last() == this) View.VISIBLE else View.INVISIBLE
    tutorialFinishTextView?.setOnClickListener {
      finishTutorial()
    }

  }

  private fun finishTutorial(){
    clearHandler()
    activity?.finish()
  }

  /**
   * hasNext is always true, so the chain never ends by itself; each subclass supplies next to
   * close the cycle.
   */
  abstract class TutorialDashboardOverlay(parent: OnboardingTutorialNewPageFragment) :
      Iterator<TutorialDashboardOverlay>, Runnable {
    /**
     * A weak reference, so a pending post does not keep the fragment alive.
     */
    protected val weakParentRef = WeakReference(parent)
    override fun hasNext(): Boolean = true

    open val resId: Int = R.drawable.onboarding_tutorial_dashboard


    /**
     * The base overlay yields just the dashboard layer; the others stack their own drawable over
     * it.
     */
    private fun Context.getLayerDrawable(): LayerDrawable? {
      return when {
        resId == R.drawable.onboarding_tutorial_dashboard -> {
          LayerDrawable(
              arrayOf(
                  ContextCompat.getDrawable(this, R.drawable.onboarding_tutorial_dashboard),
              )
          )
        }
        else ->  LayerDrawable(
            arrayOf(
                ContextCompat.getDrawable(this, R.drawable.onboarding_tutorial_dashboard),
                ContextCompat.getDrawable(this, resId)
            )
        )
      }
    }

    override fun run() {
      // If the fragment was collected or has no context, nothing is drawn or posted, and the loop
      // ends there.
      weakParentRef.get()?.let { parent ->
        parent.context?.let {
          parent.tutorialImageView?.setImageDrawable(it.getLayerDrawable())
          // Each frame schedules the following one, so one full loop of four frames takes about 2
          // seconds.
          parent.dashboardAnimationHandler.postDelayed(next(), OFFSET)
        }
      }
    }
  }

  class BaseOverlay(val parent: OnboardingTutorialNewPageFragment): TutorialDashboardOverlay(parent) {
    override fun next(): TutorialDashboardOverlay = parent.yellowFuelOverlay
  }
  class YellowFuelOverlay(val parent: OnboardingTutorialNewPageFragment): TutorialDashboardOverlay(parent) {
    override val resId = R.drawable.onboarding_tutorial_yellow_fuel
    override fun next(): TutorialDashboardOverlay = parent.redFuelOverlay
  }

  inner class RedFuelOverlay(val parent: OnboardingTutorialNewPageFragment): TutorialDashboardOverlay(parent) {
    override val resId = R.drawable.onboarding_tutorial_red_fuel
    override fun next(): TutorialDashboardOverlay = parent.redFuelEngineOverlay
  }
  inner class RedFuelEngineOverlay(val parent: OnboardingTutorialNewPageFragment): TutorialDashboardOverlay(parent) {
    override val resId = R.drawable.onboarding_tutorial_red_fuel_engine
    override fun next(): TutorialDashboardOverlay = parent.baseOverlay
  }

  companion object {
    private const val ARG_IMAGE_RES = "ARG_IMAGE_RES"
    private const val ARG_HEADER = "ARG_HEADER"
    private const val ARG_MESSAGE = "ARG_MESSAGE"

    /**
     * Delay in milliseconds before the first frame and between frames.
     */
    private const val OFFSET = 500L

    /**
     * Null arguments are left out of the bundle rather than stored as null.
     */
    fun newInstance(imageRes: Int?, header: String?, message: String?): OnboardingTutorialNewPageFragment {
      return OnboardingTutorialNewPageFragment().apply {
        arguments = Bundle().apply {
          imageRes?.let { putInt(ARG_IMAGE_RES, it) }
          header?.let { putString(ARG_HEADER, it) }
          message?.let { putString(ARG_MESSAGE, it) }
        }
      }
    }
  }
}
