package io.moj.mobile.module.utility.android.image

import android.graphics.Bitmap

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * The bitmap as a map marker icon.
 */
fun Bitmap.toBitmapDescriptor(): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(this)
