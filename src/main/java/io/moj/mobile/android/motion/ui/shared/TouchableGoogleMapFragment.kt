package io.moj.mobile.android.motion.ui.shared

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.SupportMapFragment

/**
 * A map fragment that also reports the touches on its map to a [View.OnTouchListener] (a
 * presenter stops following the assets once the user drags the map). The listener only watches:
 * the map still gets every touch.
 */
class TouchableGoogleMapFragment : SupportMapFragment() {

    private var touchListener: View.OnTouchListener? = null

    fun setOnTouchListener(listener: View.OnTouchListener?) {
        touchListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mapView = super.onCreateView(inflater, container, savedInstanceState)
        return TouchableWrapper(inflater.context).apply {
            addView(mapView)
        }
    }

    private inner class TouchableWrapper(context: Context) : FrameLayout(context) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            touchListener?.onTouch(this, event)
            return super.dispatchTouchEvent(event)
        }
    }

    companion object {
        /** The key under which the map fragment reads its options. */
        private const val ARG_MAP_OPTIONS = "MapOptions"

        fun newInstance() = TouchableGoogleMapFragment()

        fun newInstance(options: GoogleMapOptions) = TouchableGoogleMapFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_MAP_OPTIONS, options) }
        }
    }
}
