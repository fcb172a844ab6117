package io.moj.mobile.android.motion.ui.home.contextualcard.card

/*
 * What a contextual card shows and how it is acted on. ContextualCardPresenter picks the views to
 * fill from the traits a card has.
 */

/** A card whose title is a ready-made text. */
interface HasTitle {
    val title: String
}

/** A card whose title is a string resource. */
interface HasTitleRes {
    val titleRes: Int
}

/** A card whose title is a string resource formatted with titleResArgs. */
interface HasFormattedTitleRes : HasTitleRes {
    val titleResArgs: Array<String>
}

/**
 * A card whose title colour is its own (a color resource or a theme attribute) rather than the one
 * of its severity.
 */
interface HasColorfulTitleRes : HasTitleRes {
    val titleColorRes: Int
}

/** A card whose message is a ready-made text. */
interface HasStringContent {
    val content: String
}

/** A card whose message is a string resource. */
interface HasStringResContent {
    val contentRes: Int
}

/** A card whose message is a string resource formatted with contentResArgs. */
interface HasFormattedStringResContent : HasStringResContent {
    val contentResArgs: Array<String>
}

/** A card showing a picture. */
interface HasDrawableResContent {
    val drawableRes: Int
}

/** A card acted on through its text button. */
interface HasButtonAction {
    val actionTitleRes: Int
}

/** A card whose text button is tinted with the card's title colour. */
interface HasStyledButtonAction : HasButtonAction

/** A card acted on through an image button, shown only when showButton is true. */
interface HasImageButtonAction {
    val showButton: Boolean
    val imageResId: Int
    val backgroundColorResId: Int
}

/** A card acted on by tapping anywhere on it. */
interface HasLayoutAction

/** A card whose action button is shown only under a condition of its data. */
interface HasButtonVisibilityCondition {
    val isActionButtonVisible: Boolean
}

/**
 * The colour of the title when the card gives none of its own: the colour of its severity, a
 * color resource for HIGH and MEDIUM and a theme attribute otherwise.
 */
fun ContextualCard.getTitleColor(): Int = titleColor
