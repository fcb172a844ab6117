package io.moj.mobile.android.motion.service.shared

import android.app.Service
import android.os.Binder

/**
 * The binder a bound service hands out: clients in the same process reach the service itself.
 */
class GenericBinder<T : Service>(val service: T) : Binder()
