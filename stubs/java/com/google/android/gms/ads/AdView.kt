// Stands in for the Google Mobile Ads SDK's banner view (play-services-ads), which isn't used
// here. A loaded banner is a plain grey band of the requested size.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

/** A banner ad view: measures to its AdSize and turns grey once its ad has loaded. */
class AdView(context: Context) : View(context) {
    private var adSize: AdSize? = null
    private var adUnitId: String? = null

    fun setAdSize(size: AdSize) {
        adSize = size
        requestLayout()
    }

    fun setAdUnitId(id: String) {
        adUnitId = id
    }

    /** The "ad" arrives asynchronously, like a network load would. */
    fun loadAd(request: AdRequest) {
        post { setBackgroundColor(Color.LTGRAY) }
    }

    /** Nothing is held that needs releasing. */
    fun destroy() {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val density = resources.displayMetrics.density
        setMeasuredDimension((size.width * density).toInt(), (size.height * density).toInt())
    }
}
