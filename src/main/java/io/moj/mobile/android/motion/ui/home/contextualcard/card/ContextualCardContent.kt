/*
 * Picks a card's title colour from its risk severity alone.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * HIGH and MEDIUM return colour resources, while LOW and any other value return theme attributes,
 * so callers must handle both kinds of id.
 */
val RiskSeverity.color: Int
    get() {
        return when (this) {
            RiskSeverity.HIGH -> R.color.risk_severity_high
            RiskSeverity.MEDIUM -> R.color.risk_severity_medium
            RiskSeverity.LOW -> R.attr.headerTextColor
            else -> R.attr.statusZeroColor
        }
    }

val ContextualCard.titleColor: Int
    get() {
        return riskSeverity.color
    }
