package io.moj.mobile.android.motion.data.model.allstate.enums

/**
 * The states of a roadside request, in the order the server moves it through them. LOADED and
 * AT_DROP_OFF only happen for tows; CANCELLED can follow any state before COMPLETED.
 */
enum class AllstateRequestStatus {
    /** Sent, no provider yet. */
    NEW_JOB,

    /** A provider took the job and gave an ETA. */
    BOOKED,

    /** The driver is on the way. */
    ENROUTE,

    /** The driver is close. */
    APPROACHING,

    /** The driver reached the vehicle. */
    ONSITE,

    /** The vehicle is on the tow truck. */
    LOADED,

    /** The tow truck reached the destination. */
    AT_DROP_OFF,

    COMPLETED,
    CANCELLED,

    /** A status this app does not know; the card shows none of its steps. */
    UNKNOWN
}
