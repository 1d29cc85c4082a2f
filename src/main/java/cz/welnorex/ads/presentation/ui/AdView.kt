/*
 * Shows one ad slot inside a FrameLayout, holding a server interscroller or widesquare image, an
 * AdManager banner, or an AdMob native ad. A caller invokes loadAd, which replays the cached ad
 * for the position. Otherwise, once the enclosing AdContainer is known, loadAd fetches an ad
 * through GetAdUseCase on the IO dispatcher and passes it to displayAd on the main thread; before
 * attachment the load is stored and run from onAttachedToWindow. displayAd picks the rendering
 * path by ad type and reports the resulting pixel height to the IAdStateListener. For the two
 * server types a 100 ms polling job measures on-screen time and sends one visibility event after a
 * continuous second, sharing the position-keyed maps ads and viewIds and currentPosition.
 */
package cz.welnorex.ads.presentation.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

import cz.welnorex.ads.AdViewHolder
import cz.welnorex.ads.WelnorexAds
import cz.welnorex.ads.R
import cz.welnorex.ads.domain.entity.Result
import cz.welnorex.ads.domain.entity.ad.Ad
import cz.welnorex.ads.domain.usecase.GetAdUseCase
import cz.welnorex.ads.domain.usecase.TrackAdVisibilityUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.floor

/**
 * Custom View class for loading ads.
 *
 * @property adVisibilityJob Job for checking visibility of ad.
 * @property labelSize Size of label text.
 * @property labelBottomPadding Bottom padding of label.
 * @property bgColor Background color of ad.
 * @property labelColor Text color of ad label.
 * @property adContentContainer Container for ad (for setting visibility).
 * @property adGroup Group argument for server.
 * @property adMobContainerView containerView for ad. Used only for AdMob ads.
 * @property ads Loaded ads by UI position.
 * @property currentPosition UI position of the last loading ad.
 */
class AdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Property initializers run in declaration order before the init block, so both use cases
     * exist before any layout work.
     */
    private val getAdUseCase = GetAdUseCase(context)
    val trackAdVisibilityUseCase = TrackAdVisibilityUseCase(context)
    private var adLoadJob: Job? = null
    private var adVisibilityJob: Job? = null
    /**
     * Every coroutine of this view is launched in this one scope, including the load job, the
     * visibility poll, tracking calls and native loading.
     */
    private val scope = MainScope()

    private var container: View? = null
    /**
     * The nearest ancestor AdContainer, looked up in onAttachedToWindow. A null value means loadAd
     * defers its network load, and checkAdVisibility throws while it is null.
     */
    private var adContainer: AdContainer? = null
    var adMobContainerView: RelativeLayout? = null
    private var adNativeContainer: NativeAdView? = null
    private var imgWidesquare: ImageView? = null
    var adContentContainer: FrameLayout? = null
    val labelSize: Int
    val labelBottomPadding: Int
    private var adGroup: String? = null
    private var bgColor: Int? = null
    private var labelColor: Int? = null

    /**
     * View id per UI position, set once per position by loadAd and sent with every server request
     * for that position, so repeated loads of one slot reuse the same id.
     */
    private val viewIds = mutableMapOf<Int, Int>()
    /**
     * Cache of displayed ads per UI position together with their visibility state; an entry here
     * makes loadAd replay the ad instead of requesting a new one.
     */
    var ads = mutableMapOf<Int, AdVO>()
    /**
     * Position of the latest loadAd call; displayAd drops any result whose position no longer
     * matches, so a slow response for an older position cannot overwrite the current ad.
     */
    private var currentPosition: Int? = null

    /**
     * Load deferred by loadAd while no AdContainer is known; onAttachedToWindow invokes it, and
     * stopLoad clears it.
     */
    private var loadAdFunc: (() -> Unit)? = null

    /**
     * Resolves the label and background colors, then inflates the ad layout and applies them. With
     * attributes, the theme's windowBackground serves as the fallback if a library color resource
     * cannot be read. The XML attributes override both colors. Without attributes, the library
     * color resources are used directly.
     */
    private fun init(attrs: AttributeSet?) {
        if (attrs != null) {
            context.theme?.run {
                try {
                    val typedValue = TypedValue()
                    resolveAttribute(android.R.attr.windowBackground, typedValue, true)

                    // The styled array is recycled in finally, so it is released even when reading
                    // a color throws.
                    obtainStyledAttributes(attrs, R.styleable.AdView, 0, 0).run {
                        try {
                            val adBgColor = runCatching {
                                ContextCompat.getColor(context, R.color.welnorex_ad_bg_color)
                            }.getOrElse { typedValue.data }

                            val adLabelColor = runCatching {
                                ContextCompat.getColor(context, R.color.welnorex_color_ad_label)
                            }.getOrElse { typedValue.data }

                            adGroup = getString(R.styleable.AdView_adGroup)
                            bgColor = getColor(R.styleable.AdView_bg_color, adBgColor)
                            labelColor = getColor(R.styleable.AdView_label_color, adLabelColor)

                        } finally {
                            recycle()
                        }
                    }
                } catch (e: Throwable) {
                    // If any step above throws, only the colors still unset fall back to the
                    // library resources; values already read from attributes are kept.
                    labelColor = labelColor ?: ContextCompat.getColor(context, R.color.welnorex_color_ad_label)
                    bgColor = bgColor ?: ContextCompat.getColor(context, R.color.welnorex_ad_bg_color)
                }
            }
        } else {
            labelColor = ContextCompat.getColor(context, R.color.welnorex_color_ad_label)
            bgColor = ContextCompat.getColor(context, R.color.welnorex_ad_bg_color)
        }

        // Inflating with this as the root attaches the layout directly to the view, and the
        // lookups below search that inflated tree.
        val view = LayoutInflater.from(context).inflate(R.layout.admob_view, this)
        adMobContainerView = view.findViewById(R.id.adMobContainer)
        adContentContainer = view.findViewById(R.id.adContentContainer)
        adNativeContainer = view.findViewById(R.id.adNativeContainer)
        imgWidesquare = view.findViewById(R.id.imgWidesquare)
        container = view.findViewById(R.id.container)
        findViewById<TextView>(R.id.txtAdLabel)?.let {
            it.setTextColor(labelColor!!)
            it.setBackgroundColor(bgColor!!)
        }

        setBgColor(bgColor!!)
    }

    init {
        init(attrs)

        // labelSize and labelBottomPadding are added to every height reported through onAdShown.
        labelSize = context.resources.getDimensionPixelSize(R.dimen.welnorex_label_text_size)
        labelBottomPadding = context.resources.getDimensionPixelSize(R.dimen.welnorex_label_bottom_padding)
    }

    /**
     * Cached entry per position. firstVisibleIn holds the millisecond timestamp at which the ad
     * became continuously visible and is reset to null whenever it drops out of view.
     * wasUserVisible becomes true once the visibility event has been sent, or once a send has been
     * attempted.
     */
    data class AdVO(
        val ad: Ad,
        var firstVisibleIn: Long? = null,
        var wasUserVisible: Boolean = false
    )

    private fun setStateLoading() {
        /**
         * Passing loading = true hides the content without telling the listener that loading
         * failed.
         */
        dismissAds(loading = true)
    }

    private fun interscrollerHeight(containerHeight: Int, ratio: Double): Int {
        // The ratio is applied to the container height and truncated: a 1600 px container with a
        // ratio of 0.8 gives 1280 px.
        return (containerHeight * ratio).toInt()
    }

    /**
     * The whole view becomes clickable and opens the click-through URL as an ACTION_VIEW intent.
     * The background turns transparent, the content container is sized to the ratio of the
     * AdContainer height, and the picture is handed to that AdContainer's loadImg. Nothing is
     * sized or loaded while adContainer is null.
     */
    private fun showInterscroller(interscroller: Ad.Interscroller) {
        adContentContainer?.visibility = VISIBLE
        setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(interscroller.clickThroughUrl))
            ContextCompat.startActivity(context, browserIntent, null)
        }
        setBgColor(ContextCompat.getColor(context, android.R.color.transparent))

        adContainer?.let {
            adContentContainer?.layoutParams?.apply {
                height = interscrollerHeight(it.height, interscroller.height)
            }.let { params ->
                adContentContainer?.layoutParams = params
            }

            it.loadImg(interscroller.pictureUrl)
        }

        // Hides the AdMob and widesquare views and destroys any banner, so only the interscroller
        // remains.
        adMobContainerView?.visibility = GONE
        imgWidesquare?.visibility = GONE
        removeAdMobViews()
    }

    private fun setWrapContent() {
        // Reassigning the modified params through the setter makes the view request a new layout,
        // so the height change takes effect.
        adContentContainer?.layoutParams?.apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }.let { params ->
            adContentContainer?.layoutParams = params
        }
    }

    /**
     * Restores the configured background, which a previous interscroller may have made
     * transparent. The picture is loaded with Glide into the widesquare image, and the container
     * is set to wrap it.
     */
    private fun showWidesquare(widesquare: Ad.Widesquare) {
        adContentContainer?.visibility = VISIBLE
        setBgColor(bgColor!!)
        removeAdMobViews()
        setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(widesquare.clickThroughUrl))
            ContextCompat.startActivity(context, browserIntent, null)
        }

        adMobContainerView?.visibility = GONE
        imgWidesquare?.visibility = VISIBLE
        imgWidesquare?.let {
            val url = widesquare.pictureUrl
            Glide.with(context.applicationContext).load(url).into(it)
        }

        setWrapContent()
    }

    private fun stopVisbilityCheck() {
        adVisibilityJob?.cancel()
    }

    /**
     * Starts the one-second visibility poll for an Interscroller or Widesquare at this position.
     * It does nothing when tracking is globally disabled, when no ad is cached there, or when that
     * ad was already counted. Any earlier poll is cancelled first, so only one poll runs per view.
     */
    private fun startVisibilityCheck(position: Int) {
        if (!WelnorexAds.visibilityTrackingEnabled) {
            return
        }

        ads[position]?.run {
            if (!wasUserVisible) {
                when (ad) {
                    is Ad.Interscroller, is Ad.Widesquare -> {
                        val adVO = this
                        adVisibilityJob?.cancel()
                        adVisibilityJob = scope.launch(Dispatchers.Main) {
                            // Poll every 100 ms until the ad counts as seen by the user
                            do {
                                // The view checks and the cache map are touched only on the main
                                // thread.
                                withContext(Dispatchers.Main) {
                                    // Example: the ad becomes visible at time t, so firstVisibleIn
                                    // = t. On the first tick at or after t + 1000 ms, visibleTime
                                    // reaches 1000 and the event is sent. If the ad leaves the
                                    // screen at t + 500 ms, the start time resets and the count
                                    // begins again.
                                    if (!checkAdVisibility()) {
                                        ads[position]?.run {
                                            firstVisibleIn = null
                                        }
                                    } else if (adVO.firstVisibleIn == null) {
                                        ads[position]?.run {
                                            firstVisibleIn = System.currentTimeMillis()
                                        }
                                    }
                                    val visibleTime =
                                        System.currentTimeMillis() - (adVO.firstVisibleIn ?: Long.MAX_VALUE)
                                    if (visibleTime >= 1000) {
                                        ads[position]?.run {
                                            // The flag is set before sending. For an interscroller
                                            // without an fcid nothing is sent, yet the flag still
                                            // ends the loop.
                                            wasUserVisible = true
                                        }
                                        when (val ad = adVO.ad) {
                                            is Ad.Interscroller -> {
                                                ad.fcid?.let { fcid ->
                                                    trackAd(
                                                        area = ad.area,
                                                        fcid = fcid,
                                                        size = ad.size,
                                                        sectionName = ad.sectionName,
                                                        site = ad.site
                                                    )
                                                }
                                            }
                                            is Ad.Widesquare -> {
                                                trackAd(
                                                    area = ad.area,
                                                    fcid = ad.fcid,
                                                    size = ad.size,
                                                    sectionName = ad.sectionName,
                                                    site = ad.site
                                                )
                                            }
                                            else -> {}
                                        }
                                    }
                                }
                                delay(100)
                            } while (ads[position]?.run {
                                    !wasUserVisible && isActive
                                } == true)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * @param position UI position of the last loading ad.
     */
    fun trackAd(position: Int = 0) {
        if (ads[position]?.wasUserVisible == false) {
            ads[position]?.run {
                wasUserVisible = true
                when (val ad = this.ad) {
                    is Ad.Interscroller -> {
                        this@AdView.trackAd(
                            area = ad.area,
                            fcid = ad.fcid ?: return@run,
                            size = ad.size,
                            sectionName = ad.sectionName,
                            site = ad.site
                        )
                    }
                    is Ad.Widesquare -> {
                        this@AdView.trackAd(
                            area = ad.area,
                            fcid = ad.fcid,
                            size = ad.size,
                            sectionName = ad.sectionName,
                            site = ad.site
                        )
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Fire-and-forget: builds the parameters and runs the tracking use case on the IO dispatcher,
     * ignoring its result.
     */
    private fun trackAd(area: String, fcid: String, size: String, sectionName: String?, site: String?) {
        scope.launch(Dispatchers.IO) {
                TrackAdVisibilityUseCase.Params(
                    fcid = fcid,
                    area = area,
                    size = size,
                    sectionName = sectionName,
                    site = site
                ).also {
                    trackAdVisibilityUseCase.execute(it)
                }
        }
    }

    /**
     * @param position UI position of the last loading ad.
     * @param callStartup Indicates of need of startup call present.
     * @param siteName Name of the site.
     * @param listener Listener for AdState.
     */
    private fun innerloadAd(
        buildNumber: Int,
        position: Int,
        adGroup: String,
        sectionName: String?,
        orisKeywords: String?,
        isWelnorexAds: Boolean = false,
        siteName: String?,
        callStartup: Boolean = false,
        listener: IAdStateListener?,
        noInterscroller: Boolean
    ) {
        // Hides any previous ad before the new one arrives.
        setStateLoading()
        // A startup call loads the AdMob native ad directly. A forced server request
        // (isWelnorexAds) always goes to the server instead.
        if (callStartup && !isWelnorexAds) {
            setWrapContent()
            setOnClickListener(null)
            loadNativeAd(position, listener)
        } else {
            // Uses the id stored for the position; a random value from 0 up to, but not including,
            // 10000000 is used only when none was stored.
            val viewId = viewIds[position] ?: floor(Math.random() * 10000000).toInt()
            scope.launch(Dispatchers.IO) {
                getAdUseCase.execute(
                    GetAdUseCase.Params(
                        buildNumber = buildNumber,
                        position = position,
                        adGroup = adGroup,
                        forceWelnorexAds = isWelnorexAds,
                        oriskeywords = orisKeywords,
                        viewId = viewId,
                        sectionName = sectionName,
                        siteName = siteName,
                        noInterscroller = noInterscroller
                    )
                )
                    .let {
                        withContext(Dispatchers.Main) {
                            // Anything other than Result.Success hides the slot and reports
                            // onAdLoadFailed.
                            if (it is Result.Success) {
                                displayAd(
                                    ad = it.data,
                                    position = position,
                                    group = adGroup,
                                    sectionName = sectionName,
                                    orisKeywords = orisKeywords,
                                    isFromCache = false,
                                    siteName = siteName,
                                    listener = listener,
                                    noInterscroller = noInterscroller,
                                    buildNumber = buildNumber
                                )
                            } else
                                dismissAds(loading = false, listener = listener)
                        }
                    }
            }
        }
    }

    /**
     * Loads an AdManager banner into the AdMob container and sizes the content container before
     * the banner loads. On failure it falls back to a forced server ad. On success it caches the
     * ad under the position and reports the height.
     */
    private fun loadAdMob(
        mob: Ad.AdMob,
        adUnitId: String,
        position: Int,
        group: String,
        sectionName: String?,
        orisKeywords: String?,
        siteName: String?,
        listener: IAdStateListener?,
        noInterscroller: Boolean,
        buildNumber: Int
    ) {
        setOnClickListener(null)
        val adRequest = AdManagerAdRequest.Builder()
            .build()

        val adView = AdManagerAdView(context)

        val density = resources.displayMetrics.density

        val heightPx: Int

        // Example of a branding ad: the AdContainer is 1600 px tall at density 2, which gives 800
        // dp. The ad is then 600 dp high, and the container gets 1200 px. Without an AdContainer,
        // the value of screenHeightDp() replaces the 800 dp.
        if (mob.isBranding) {
            val adWidth = context.screenWidthDp()

            val height: Float = adContainer?.let {
                (it.height / density)
            } ?: context.screenHeightDp()
            val adHeight = height * 0.75f
            adView.setAdSize(
                AdSize(
                    adWidth.toInt(),
                    adHeight.toInt()
                )
            )
            heightPx = (adHeight * density).toInt()
        } else {
            // Standard banners use the fixed 300×250 dp medium rectangle, so the container height
            // is 250 dp converted to pixels.
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
            heightPx = (250 * density).toInt()
        }

        adContentContainer?.layoutParams?.apply {
            height = heightPx
        }.let { params ->
            adContentContainer?.layoutParams = params
        }

        adView.adUnitId = adUnitId
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                listener?.onAdMobFailed(adError.code)
                adMobContainerView?.visibility = GONE

                // On an AdMob failure the view falls back to a server ad with isWelnorexAds = true
                // and callStartup = false. That way the fallback can't route back into the native
                // AdMob path.
                innerloadAd(
                    buildNumber = buildNumber,
                    position = position,
                    adGroup = group,
                    sectionName = sectionName,
                    orisKeywords = orisKeywords,
                    isWelnorexAds = true,
                    siteName = siteName,
                    callStartup = false,
                    listener = listener,
                    noInterscroller = noInterscroller
                )
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // The reported height is the label, the banner height and twice the bottom
                // padding.
                if (listener != null) {
                    (labelSize + heightPx).also {
                        listener.onAdShown(it + (labelBottomPadding * 2))
                    }
                }

                // The banner is cached only once it has loaded, so a later loadAd for this
                // position replays it through displayAd.
                ads[position] = AdVO(ad = mob)
                adContentContainer?.visibility = VISIBLE
                adMobContainerView?.visibility = VISIBLE
            }
        }
        adView.loadAd(adRequest)

        setBgColor(bgColor!!)
        // Any previous banner is destroyed before the new one is added, so the AdMob container
        // holds at most this one banner.
        removeAdMobViews()
        adMobContainerView?.addView(adView)
        imgWidesquare?.visibility = GONE

    }

    /**
     * Requests a native ad with AdLoader and binds it into the NativeAdView. On success the
     * headline and body are combined into one title through a string template, the main image is
     * loaded with Glide without disk caching, and an AdMobNative entry is cached for the position.
     * On failure the whole view is hidden with zero height, and onAdLoadFailed is reported.
     */
    private fun loadNativeAd(position: Int, listener: IAdStateListener?) {
        setWrapContent()
        scope.launch(Dispatchers.IO) {
            val nativeAdOptions =
                NativeAdOptions.Builder()
                    .setMediaAspectRatio(4)
                    .build()

            AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd { ad ->
                    with(layoutParams) { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                    visibility = VISIBLE

                    ads[position] = AdVO(
                        ad = Ad.AdMobNative(position = position)
                    )
                    adContentContainer?.visibility = VISIBLE
                    adNativeContainer?.visibility = VISIBLE
                    val articleTitle =
                        adNativeContainer?.findViewById<TextView>(R.id.articleTitle)
                    val articleImage =
                        adNativeContainer?.findViewById<ImageView>(R.id.articleImage)

                    val articleImg: Drawable? = ad.mediaContent?.mainImage

                    articleImage?.let {
                        Glide.with(context.applicationContext)
                            .load(articleImg)
                            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                            .into(articleImage)
                    }

                    articleTitle?.text =
                        context.getString(R.string.ad_text_template, ad.headline, ad.body)

                    adNativeContainer?.headlineView = articleTitle
                    adNativeContainer?.iconView = articleImage

                    adNativeContainer?.setNativeAd(ad)
                    // The reported height is the label, the view width times the fixed factor, and
                    // the padding. For a width of 1000 px that is labelSize + 302.56 +
                    // labelBottomPadding, truncated to an integer.
                    val height = labelSize + (width * 0.30256410256410254) + labelBottomPadding
                    listener?.onAdShown(height.toInt())
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        visibility = GONE
                        layoutParams.height = 0
                        listener?.onAdLoadFailed()
                    }
                }).withNativeAdOptions(nativeAdOptions).build().loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * @param ad Ad to show.
     * @param position UI position of the loading ad.
     * @param group Group of ad.
     * @param sectionName Name of the section.
     * @param orisKeywords Keywords for Oris.
     * @param isFromCache If ad is from cache.
     * @param siteName Name of site.
     * @param listener Listener for AdState.
     */
    private fun displayAd(
        ad: Ad,
        position: Int,
        group: String,
        sectionName: String?,
        orisKeywords: String?,
        isFromCache: Boolean,
        siteName: String?,
        listener: IAdStateListener?,
        noInterscroller: Boolean,
        buildNumber: Int
    ) {
        // A result for a position other than the one last requested is dropped without notifying
        // the listener.
        if (currentPosition != position) {
            return
        }

        when (ad) {
            is Ad.Interscroller -> {
                // A replayed ad keeps its existing cache entry, so its visibility state survives;
                // only fresh ads get a new entry.
                if (!isFromCache) {
                    ads[position] = AdVO(ad)
                }
                // The reported height is the ratio times the AdContainer height; without an
                // AdContainer it is 0.
                listener?.onAdShown((ad.height * (adContainer?.height
                        ?: 0)).toInt())
                showInterscroller(ad)
                startVisibilityCheck(position)
            }
            is Ad.Widesquare -> {
                if (!isFromCache) {
                    ads[position] = AdVO(ad)
                }
                showWidesquare(ad)
                // Scales the ad's aspect ratio to the view width: a 300×250 ad in a 1080 px wide
                // view gives 900 px.
                val height = ad.height.toFloat() / ad.width * width
                listener?.onAdShown(labelSize + labelBottomPadding + height.toInt())
                startVisibilityCheck(position)
            }
            is Ad.AdMob -> {
                loadAdMob(
                    mob = ad,
                    adUnitId = ad.adUnitId,
                    position = position,
                    group = group,
                    sectionName = sectionName,
                    orisKeywords = orisKeywords,
                    siteName = siteName,
                    listener = listener,
                    noInterscroller = noInterscroller,
                    buildNumber = buildNumber
                )
            }
            is Ad.AdMobNative -> loadNativeAd(position = position, listener = listener)
            is Ad.NoAd -> dismissAds(loading = false, listener = listener)
        }
    }

    /**
     * @param loading Indicates whether Ads is load because of loading state.
     */
    internal fun dismissAds(loading: Boolean, listener: IAdStateListener? = null) {
        setWrapContent()
        removeAdMobViews()
        adContentContainer?.visibility = GONE
        setBgColor(bgColor!!)
        setOnClickListener(null)
        if (!loading) {
            listener?.onAdLoadFailed()
        }
    }

    /**
     * @param bgColor SetBackground
     */
    private fun setBgColor(bgColor: Int) {
        container?.setBackgroundColor(bgColor)
        adContentContainer?.setBackgroundColor(bgColor)
    }

    private fun removeAdMobViews() {
        // Each AdManagerAdView child is destroyed before it is detached, so replaced banners
        // release their resources.
        adMobContainerView?.let { group ->
            for (i in 0 until group.childCount) {
                (group.getChildAt(i) as? AdManagerAdView)?.destroy()
            }
            group.removeAllViews()
        }
    }

    /**
     * Start loading ad
     *
     * @param position Give position, when have multiple ads on same page
     * @param adGroup Ad group to specify request
     * @param sectionName Name of section to specify request
     * @param orisKeyWords Keywords word to specify request
     * @param callStartup True for loading startup banners, false for welnorex banners
     */
    fun loadAd(
        screenId: String,
        position: Int = 0,
        adGroup: String = this.adGroup
            ?: throw IllegalArgumentException("Required value was null."),
        sectionName: String? = null,
        orisKeyWords: String? = null,
        siteName: String? = null,
        callStartup: Boolean = false,
        listener: IAdStateListener? = null,
        noInterscroller: Boolean = false
    ) {
        // The build number is read once per call, so a deferred load sends the value current at
        // this call.
        val buildNumber = WelnorexAds.buildNumber
        stopLoad()
        currentPosition = position
        if (!viewIds.containsKey(position)) {
            viewIds[position] = AdViewHolder.viewIdForScreenId(screenId, WelnorexAds.uniqueViewIdForPlacement)
        }

        ads[position]?.let { ad ->
            displayAd(
                ad = ad.ad,
                position = position,
                group = adGroup,
                sectionName = sectionName,
                orisKeywords = orisKeyWords,
                isFromCache = true,
                siteName = siteName,
                listener = listener,
                noInterscroller = noInterscroller,
                buildNumber = buildNumber
            )
        } ?: run {
            if (adContainer != null) {
                innerloadAd(
                    buildNumber = buildNumber,
                    position = position,
                    adGroup = adGroup,
                    sectionName = sectionName,
                    orisKeywords = orisKeyWords,
                    isWelnorexAds = false,
                    siteName = siteName,
                    callStartup = callStartup,
                    listener = listener,
                    noInterscroller = noInterscroller
                )
            } else {
                stopLoad()
                loadAdFunc = {
                    innerloadAd(
                        buildNumber = buildNumber,
                        position = position,
                        adGroup = adGroup,
                        sectionName = sectionName,
                        orisKeywords = orisKeyWords,
                        isWelnorexAds = false,
                        siteName = siteName,
                        callStartup = callStartup,
                        listener = listener,
                        noInterscroller = noInterscroller
                    )
                }
            }
        }
    }

    /**
     * Walks up the parent chain to the nearest AdContainer. It gives up after 101 levels or at the
     * root and returns null in either case.
     */
    private fun getContainer(parent: ViewParent?, level: Int): AdContainer? {
        if (level > 100) {
            return null
        }

        return when (parent) {
            null -> null
            is AdContainer -> parent
            else -> getContainer(parent.parent, level + 1)
        }
    }

    private fun stopLoad() {
        adLoadJob?.cancel()
        adLoadJob = null
        loadAdFunc = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The container must be found before the deferred load runs, because loadAd only stores
        // that load while adContainer is null.
        adContainer = getContainer(parent, 0)

        // On Dispatchers.Main the stored load is posted to the main queue, not run inline. A
        // stopLoad call before the post runs cancels the job and drops the load.
        adLoadJob = scope.launch(Dispatchers.Main) {
            if (isActive) {
                loadAdFunc?.invoke()
            }
        }

        // Restarts the visibility poll that onDetachedFromWindow stopped. Ads that were already
        // counted are skipped.
        currentPosition?.run {
            startVisibilityCheck(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        stopVisbilityCheck()
        stopLoad()
    }

    /**
     * Maps this view's drawing rectangle into the AdContainer's coordinates, scroll offsets
     * included, and returns its top. The framework call throws IllegalArgumentException if this
     * view is not a descendant of the container.
     */
    private fun getRelativeTop(): Int {
        val rect = Rect()
        getDrawingRect(rect)
        adContainer?.offsetDescendantRectToMyCoords(this, rect)
        return rect.top
    }

    /**
     * Counts the ad as visible when more than half of its height lies above the AdContainer's
     * bottom edge. Example: container 2000 px, ad 500 px tall. A top at 1800 leaves 200 px, which
     * is not more than 250, so the ad is not visible; a top at 1600 leaves 400 px, so it is. It
     * throws while adContainer is null, and returns false when the view is detached or no
     * AdContainer ancestor exists.
     */
    private fun checkAdVisibility(): Boolean {
        val container = adContainer ?: throw IllegalStateException("$this does not have AdContainer")

        if (!isAttachedToWindow || parent == null) {
            return false
        }

        val containerView = getContainer(parent, 0)
        if (containerView == null) {
            return false
        }

        val relativeTop = getRelativeTop()
        val containerHeight = container.height.minus(relativeTop)

        return containerHeight > height / 2
    }
}
