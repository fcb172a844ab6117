// Stands in for the `koin` extension property of Koin's Android module (org.koin.android.ext.android),
// which no served Koin version has (2.0.1, the version in use, has only the function getKoin()).
// DocumentDisplayAdapter reads the Koin container of the application through it.
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import org.koin.core.Koin

/** The Koin container, as getKoin() gives it. */
val ComponentCallbacks.koin: Koin
    get() = getKoin()
