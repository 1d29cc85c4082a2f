package cz.welnorex.ads.presentation.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Scrolling area that hosts AdViews. An AdView measures its ads and their visibility against the
 * nearest AdContainer above it, and an interscroller's picture is shown here, behind the content,
 * seen through the transparent window the AdView leaves open.
 */
class AdContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var backgroundImage: ImageView? = null

    /**
     * Loads the interscroller picture into the image behind the content, created on first use.
     */
    fun loadImg(url: String) {
        val image = backgroundImage ?: ImageView(context).also {
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(it, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            backgroundImage = it
        }
        Glide.with(context.applicationContext).load(url).into(image)
    }
}
