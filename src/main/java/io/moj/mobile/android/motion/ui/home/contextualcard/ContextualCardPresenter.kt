/*
 * Binds a contextual card model onto one shared card layout on the home screen by checking which
 * capability interfaces the card implements and filling in only the matching views. displayCard is
 * the single entry point: it sets the title, title color, click target and content, and then runs
 * card-specific updates for roadside-request and low-fuel cards. Roadside cards show a two- or
 * three-step progress tracker whose colors come from the request status. Last-trip content is
 * handed to a delegated LastTripCardPresenter, and every click is sent to one listener callback.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible

import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus.*
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType.TOW
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.home.contextualcard.card.ContextualCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasButtonAction
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasColorfulTitleRes
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasDrawableResContent
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasFormattedStringResContent
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasFormattedTitleRes
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasImageButtonAction
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasLastTripContent
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasLayoutAction
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasStringContent
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasStringResContent
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasStyledButtonAction
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasTitle
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasTitleRes
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OpisLowFuelCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.getTitleColor
import io.moj.mobile.android.motion.ui.widget.LineView
import io.moj.mobile.android.motion.util.extension.app
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.extension.resolveColorId
import io.moj.mobile.module.utility.android.extension.resolveColorRes

import java.math.RoundingMode
import java.text.DecimalFormat

import org.koin.android.ext.android.get

/**
 * Implements LastTripCardPresenter by delegation, so displayLastTripContent runs in the passed
 * presenter. By default that presenter is built on the same root and listener, so both write into
 * one layout. The class is also the click listener for every action target it registers.
 */
class ContextualCardPresenter(
        private val root: View,
        private val listener: ContextualCardListener,
        lastTripCardPresenter: LastTripCardPresenter = LastTripCardPresenterImpl(root, listener)
) : View.OnClickListener, LastTripCardPresenter by lastTripCardPresenter {

    /**
     * onClick calls onCardActionClicked for every registered target, so the callback gets no hint
     * of which view was tapped.
     */
    interface ContextualCardListener {
        fun onCardActionClicked()
        fun onLastTripPolylineRequired(vehicleId: String, lastTripId: String)
    }

    /**
     * The colors below are resolved once, at construction. In the roadside tracker the "on" colors
     * mark the active step, textOffColor marks pending steps and textBlackColor marks completed
     * ones.
     */
    private val context: Context = root.context

    private val imageOnColor1 = context.resolveColorAttr(R.attr.primaryBackgroundColor)
    private val textOnColor = context.resolveColorAttr(R.attr.primaryBackgroundColor)
    private val textOffColor = context.resolveColorRes(R.color.warm_grey)
    private val textBlackColor = context.resolveColorRes(R.color.greyish_brown)

    /**
     * Each view is looked up on first use, so a layout only needs the ids for the card types it
     * will show. An id missing from the layout only fails once code for that card reaches it.
     */
    private val title by lazy { root.findViewById<TextView>(R.id.txt_title) }
    private val contentMessage by lazy { root.findViewById<AppCompatTextView>(R.id.txt_message) }
    private val action by lazy { root.findViewById<Button>(R.id.btn_action) }
    private val actionImage by lazy { root.findViewById<ImageView>(R.id.img_btn_action) }
    private val image by lazy { root.findViewById<ImageView>(R.id.image) }

    /**
     * Roadside tracker: three steps, each a label plus a status image, joined by two LineViews.
     */
    private val findProviderTextView by lazy { root.findViewById<TextView>(R.id.find_provider_tv) }
    private val providerEnRouteTextView by lazy { root.findViewById<TextView>(R.id.provider_en_route_tv) }
    private val towingTextView by lazy { root.findViewById<TextView>(R.id.towing_tv) }
    private val line1 by lazy { root.findViewById<LineView>(R.id.line) }
    private val line2 by lazy { root.findViewById<LineView>(R.id.line2) }
    private val status1Image by lazy { root.findViewById<ImageView>(R.id.status_first_image) }
    private val status2Image by lazy { root.findViewById<ImageView>(R.id.status_second_image) }
    private val status3Image by lazy { root.findViewById<ImageView>(R.id.status_third_image) }

    /**
     * Views used only by the low-fuel card.
     */
    private val gasStationAmountTextView by lazy { root.findViewById<TextView>(R.id.txt_stations_amount) }
    private val mileageTextView by lazy { root.findViewById<TextView>(R.id.txt_mileage) }
    private val pricesTextView by lazy { root.findViewById<TextView>(R.id.txt_stations_prices) }

    /**
     * Each when picks the first interface that matches. A card that is both HasTitle and
     * HasTitleRes therefore gets its plain title string. Views and click listeners that a card
     * doesn't touch keep whatever an earlier call set.
     */
    fun displayCard(card: ContextualCard) {

        when (card) {
            is HasTitle -> title.text = card.title
            is HasFormattedTitleRes -> title.text = context.getString(card.titleRes, *card.titleResArgs)
            is HasTitleRes -> title.setText(card.titleRes)
            else -> Unit
        }

        // Cards with HasColorfulTitleRes supply their own color resource. All others use the
        // getTitleColor extension. Either id is resolved to a color int before it is applied.
        title.setTextColor(context.resolveColorId(if (card is HasColorfulTitleRes) card.titleColorRes else card.getTitleColor()))

        // HasButtonAction is checked before HasImageButtonAction, so a card with both shows the
        // text button. Each branch hides the other action view, so only one of them is visible.
        when (card) {
            is HasButtonAction -> {
                actionImage?.isVisible = false
                action.isVisible = true
                action.setText(card.actionTitleRes)
                action.setOnClickListener(this)
                if (card is HasStyledButtonAction) {
                    // Styled buttons are tinted with the title color, so the button matches the
                    // title.
                    action.backgroundTintList = ColorStateList.valueOf(context.resolveColorId(card.getTitleColor()))
                }
            }
            is HasImageButtonAction -> {
                action.isVisible = false
                // When the image button is hidden, the card is tappable only as a whole, and only
                // if it also has HasLayoutAction.
                if (card.showButton) {
                    actionImage.isVisible = true
                    actionImage.setImageResource(card.imageResId)
                    actionImage.setBackgroundColor(ContextCompat.getColor(context, card.backgroundColorResId))
                    actionImage.setOnClickListener(this)
                } else {
                    actionImage.isVisible = false
                    if (card is HasLayoutAction) {
                        root.setOnClickListener(this)
                    }
                }
            }
            is HasLayoutAction -> root.setOnClickListener(this)
            else -> Unit
        }

        when {
            // Only the first matching content source is used. Last-trip content goes to the
            // delegate instead of contentMessage.
            card is HasStringContent -> contentMessage.text = card.content
            card is HasFormattedStringResContent -> contentMessage.text = context.getString(card.contentRes, *card.contentResArgs)
            card is HasStringResContent -> contentMessage.setText(card.contentRes)
            card is HasLastTripContent -> displayLastTripContent(card)
        }

        if (card is HasDrawableResContent) {
            image.setImageResource(card.drawableRes)
        }

        // The three labels are set from the card first. The reset in updateRoadsideServiceRequest
        // then sets the first two labels again, and sets the third one for tow requests.
        if (card is RoadsideRequestCard) {
            findProviderTextView.setText(card.firstTextRes)
            providerEnRouteTextView.setText(card.secondTextRes)
            towingTextView.setText(card.thirdTextRes)
            updateRoadsideServiceRequest(card.allstateRequestResponse)
        } else if (card is OpisLowFuelCard) {
            updateOpisFuelCard(card)
        }
    }

    /**
     * Shows the station count, with 0 when the list is null, a tinted fuel icon and a price range
     * built from the unleaded prices of the first and last station. DecimalFormat(".00") with
     * RoundingMode.DOWN truncates: 3.459 becomes "3.45", and 0.5 becomes ".50" with no leading
     * zero. A missing price falls back to 0f, which prints as ".00".
     */
    private fun updateOpisFuelCard(card: OpisLowFuelCard) {
        gasStationAmountTextView?.let { tv ->
            tv.text = context.getString(R.string.card_opis_low_fuel_message, card.gasStations?.size ?: 0)
        }
        pricesTextView?.setCompoundDrawablesWithIntrinsicBounds(getGasStationIcon(card), null, null, null)
        val priceRangeText = if (!card.gasStations.isNullOrEmpty()) {
            val format = DecimalFormat(".00").apply { roundingMode = RoundingMode.DOWN }
            // The mileage text is updated only when stations exist. For an empty list it keeps its
            // earlier value, and the price text becomes " - " plus the label.
            mileageTextView?.text = getFormattedDistance(DecimalFormat())
            "$${format.format(card.gasStations!!.first().unleadedPrice ?: 0f)} - $${format.format(card.gasStations!!.last().unleadedPrice ?: 0f)} ${context.getString(R.string.landing_low_fuel_price_range)}"
        } else {
            " - ${context.getString(R.string.landing_low_fuel_price_range)}"
        }
        pricesTextView?.text = priceRangeText
    }

    /**
     * Converts the fixed value 5 with the MILES converter from the Koin-provided
     * UnitConversionManager. The "mi" or "km" label follows the manager's current distanceUnit.
     * The default DecimalFormat() keeps up to three fraction digits, so 1.23456 prints as "1.235"
     * in an English locale.
     */
    private fun getFormattedDistance(df: DecimalFormat): String {
        val converter = context.app.get<UnitConversionManager>().getConverter(DistanceUnit.MILES)
        val convertedDistance = converter.convert(5f)
        val distanceLabel = if (context.app.get<UnitConversionManager>().distanceUnit == DistanceUnit.MILES) context.getString(R.string.mi) else context.getString(R.string.km)
        return context.getString(R.string.landing_low_fuel_range, df.format(convertedDistance), distanceLabel)
    }

    /**
     * Tints the icon with the card's title color in SRC_IN mode, so the icon's opaque pixels take
     * the tint and its transparent pixels stay clear. Returns null only if there is no existing
     * left drawable and the resource also fails to load.
     */
    private fun getGasStationIcon(card: OpisLowFuelCard): Drawable? {
        //If drawable wasn't set by modular card part, first time we populate it with original gas station icon
        return pricesTextView.compoundDrawables[0]?.let { drawable ->
            DrawableCompat.wrap(drawable).apply {
                DrawableCompat.setTint(this, context.resolveColorId(card.titleColorRes))
                DrawableCompat.setTintMode(this, PorterDuff.Mode.SRC_IN)
            }
        } ?: context.getDrawable(R.drawable.ic_overview_fuel)?.let {
            DrawableCompat.wrap(it).apply {
                DrawableCompat.setTint(this, context.resolveColorId(card.titleColorRes))
                DrawableCompat.setTintMode(this, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * The reset runs first so that every status starts from the same baseline: step one active,
     * step two pending, and step three shown only for tow requests. Each branch below then
     * overrides that baseline. Statuses that match no branch keep the baseline unchanged.
     */
    private fun updateRoadsideServiceRequest(data: RoadsideCardData) {
        resetRoadsideRequestCardView(data.serviceType == TOW)
        val providerName = data.providerName
        when (data.request.status) {
            // Hides the whole card root. The reset above never changes root visibility.
            COMPLETED, CANCELLED -> root.isVisible = false
            // Hides every step label, status image and line, so only the title, message and action
            // stay visible.
            UNKNOWN -> {
                findProviderTextView.isVisible = false
                status1Image.isVisible = false
                line1.isVisible = false
                providerEnRouteTextView.isVisible = false
                status2Image.isVisible = false
                line2.isVisible = false
                towingTextView.isVisible = false
                status3Image.isVisible = false
            }
            // Step three becomes active and bold, and steps one and two are shown as done. For
            // non-tow requests the reset has already hidden the step-three views, so only the
            // step-two text change and the two done steps are visible.
            LOADED, AT_DROP_OFF -> {
                status3Image.isEnabled = true
                status3Image.setColorFilter(imageOnColor1)
                towingTextView.isEnabled = true
                towingTextView.setTextColor(textOnColor)
                towingTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                providerEnRouteTextView.setText(R.string.home_allstate_request_provider_picked_car)
                providerEnRouteTextView.setTextColor(textBlackColor)
                status2Image.setColorFilter(textBlackColor)
                findProviderTextView.setTextColor(textBlackColor)
                status1Image.setColorFilter(textBlackColor)
                setFindProviderText(providerName)
            }
            // Second step is active with the arrived text. The first icon shows as done.
            ONSITE -> {
                towingTextView.setTextColor(textOffColor)
                providerEnRouteTextView.setText(R.string.home_allstate_request_provider_arrived)
                providerEnRouteTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                providerEnRouteTextView.setTextColor(textOnColor)
                status2Image.setColorFilter(textOnColor)
                findProviderTextView.setTextColor(textBlackColor)
                status1Image.setColorFilter(textBlackColor)
                status3Image.setColorFilter(textOffColor)
                towingTextView.setTextColor(textOffColor)
                setFindProviderText(providerName)
            }
            // Step two is active with the approaching text, and step one is shown as done.
            APPROACHING -> {
                providerEnRouteTextView.setText(R.string.home_allstate_request_provider_approaching)
                providerEnRouteTextView.setTextColor(textOnColor)
                status2Image.setColorFilter(imageOnColor1)
                findProviderTextView.setTextColor(textBlackColor)
                status1Image.setColorFilter(textBlackColor)
                setFindProviderText(providerName)
            }
            // Same coloring as APPROACHING, but keeps the en-route text set by the reset.
            ENROUTE -> {
                status2Image.setColorFilter(imageOnColor1)
                providerEnRouteTextView.setTextColor(textOnColor)
                findProviderTextView.setTextColor(textBlackColor)
                status1Image.setColorFilter(textBlackColor)
                setFindProviderText(providerName)
            }
            // Step one keeps its active colors from the reset. Only its text switches to the
            // provider name.
            BOOKED -> {
                setFindProviderText(providerName)
            }
            else -> Unit
        }
    }

    /**
     * A null name shows the unknown-provider string. An empty name is shown as it is.
     */
    private fun setFindProviderText(providerName: String?) {
        if (providerName != null) {
            findProviderTextView.setText(
                providerName
            )
        } else {
            findProviderTextView.setText(R.string.roadside_assistance_unknown)
        }
    }

    /**
     * Restores the text, color and visibility of each step view, and for tow requests the
     * step-three views too. Typeface and root visibility are left as they are.
     */
    private fun resetRoadsideRequestCardView(isTow: Boolean) {
        findProviderTextView.isVisible = true
        status1Image.isVisible = true
        findProviderTextView.setText(R.string.home_allstate_request_finding_provider)
        findProviderTextView.setTextColor(textOnColor)
        status1Image.setColorFilter(imageOnColor1)
        line1.isVisible = true
        providerEnRouteTextView.isVisible = true
        status2Image.isVisible = true
        status2Image.setColorFilter(textOffColor)
        providerEnRouteTextView.setTextColor(textOffColor)
        providerEnRouteTextView.setText(R.string.home_allstate_request_provider_en_route)
        // Non-tow requests have only two steps, so the second line and the whole third step are
        // hidden.
        if (!isTow) {
            line2.isVisible = false
            towingTextView.isVisible = false
            status3Image.isVisible = false
        } else {
            line2.isVisible = true
            towingTextView.isVisible = true
            status3Image.isVisible = true
            status3Image.setColorFilter(textOffColor)
            towingTextView.setTextColor(textOffColor)
            towingTextView.setText(R.string.home_allstate_request_towing_to_mechanic)
        }
    }

    /**
     * The clicked view is ignored. A button, an image button or the whole root all call the same
     * callback.
     */
    override fun onClick(v: View?) {
        listener.onCardActionClicked()
    }
}
