package cc.garterex.lecy

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Native error screen displayed over the WebView when the page fails to load.
 * Shows app icon + name, error message, retry button, and store link.
 */
class ErrorOverlayView(context: Context) : FrameLayout(context) {

    var onRetry: (() -> Unit)? = null
    var storeUrl: String = ""
        set(value) {
            field = value
            // An empty URL hides the store link; any non-empty value shows it.
            storeButton.visibility = if (value.isEmpty()) GONE else VISIBLE
        }

    private val messageLabel: TextView
    private val retryButton: Button
    private val progressBar: ProgressBar
    private val storeButton: Button

    init {
        // Full-screen solid dark background (#1F2430), under the white text and the blue button
        setBackgroundColor(Color.parseColor("#1F2430"))
        // Starts hidden; the host shows it on error and hides it when the page loads.
        visibility = GONE

        // Converts dp to pixels with the screen density; for example, 64 dp at density 2.75 gives
        // 176 px (rounded down).
        val dp = { value: Int -> (value * resources.displayMetrics.density).toInt() }

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        // App icon (with zoom for adaptive icons)
        val iconView = ImageView(context).apply {
            val pm = context.packageManager
            val appIcon = pm.getApplicationIcon(context.applicationInfo)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appIcon is AdaptiveIconDrawable) {
                // Adaptive icons have padding — zoom past it for a fuller look
                setImageDrawable(appIcon.foreground)
                // The scale is applied to the view and not the drawable, so it can draw past the
                // 64 dp bounds set below.
                scaleX = 1.5f
                scaleY = 1.5f
            } else {
                setImageDrawable(appIcon)
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(dp(64), dp(64))
        }
        container.addView(iconView)

        // App name
        val nameLabel = TextView(context).apply {
            text = context.applicationInfo.loadLabel(context.packageManager)
            // An alpha of 217 out of 255 is about 85%, on this view's dark background.
            setTextColor(Color.argb(217, 255, 255, 255)) // white at 85% opacity
            textSize = 15f
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
        }
        container.addView(nameLabel)

        // Heading
        val headingLabel = TextView(context).apply {
            text = "Something went wrong"
            setTextColor(Color.WHITE)
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(20) }
        }
        container.addView(headingLabel)

        // Error message
        messageLabel = TextView(context).apply {
            setTextColor(Color.argb(115, 255, 255, 255)) // white at 45%
            textSize = 14f
            gravity = Gravity.CENTER
            visibility = GONE
            maxWidth = dp(280)
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        }
        container.addView(messageLabel)

        // Retry button
        retryButton = Button(context).apply {
            text = "Try Again"
            setTextColor(Color.WHITE)
            textSize = 15f
            typeface = Typeface.create(typeface, Typeface.BOLD)
            isAllCaps = false
            val bg = GradientDrawable().apply {
                setColor(Color.parseColor("#3B82F6")) // blue
                // A 22 dp radius on a 44 dp tall button makes the ends fully rounded.
                cornerRadius = dp(22).toFloat()
            }
            background = bg
            layoutParams = LinearLayout.LayoutParams(
                dp(160),
                dp(44)
            ).apply { topMargin = dp(20) }
            // The listener reads onRetry when tapped, so it can be set or replaced after
            // construction.
            setOnClickListener { onRetry?.invoke() }
        }
        container.addView(retryButton)

        // Progress bar (hidden by default)
        progressBar = ProgressBar(context).apply {
            visibility = GONE
            indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        }
        container.addView(progressBar)

        // Store link (hidden by default)
        storeButton = Button(context).apply {
            text = "Visit Store \u2192"
            setTextColor(Color.argb(128, 255, 255, 255)) // white 50%
            textSize = 14f
            isAllCaps = false
            background = null
            visibility = GONE
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                dp(36)
            ).apply { topMargin = dp(4) }
            setOnClickListener {
                // The button is only visible when storeUrl is non-empty, but the check guards a
                // tap racing a reset to "".
                if (storeUrl.isNotEmpty()) {
                    // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK; a URL that no app can
                    // handle leaves the error screen as it is.
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
                            .addFlags(if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: ActivityNotFoundException) {}
                }
            }
        }
        container.addView(storeButton)

        addView(container, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Restores full opacity each time the view is shown, in case a fade-out left alpha below
        // 1.
        if (visibility == VISIBLE) alpha = 1f
    }

    fun setMessage(msg: String?) {
        // Null or empty hides the label, so no blank gap appears under the heading.
        if (msg.isNullOrEmpty()) {
            messageLabel.visibility = GONE
        } else {
            messageLabel.text = msg
            messageLabel.visibility = VISIBLE
        }
    }

    fun setLoading(isLoading: Boolean) {
        // While loading, the button stays visible but is disabled to block repeated retries.
        retryButton.isEnabled = !isLoading
        progressBar.visibility = if (isLoading) VISIBLE else GONE
    }
}
