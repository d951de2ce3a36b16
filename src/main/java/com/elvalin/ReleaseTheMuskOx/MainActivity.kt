/*
 * Runs a web game inside a full-screen landscape WebView, serving the game's files from the app's
 * assets through a local HTTP server on this instance's port, and surrounds it with a banner ad
 * and one interstitial ad that wait for user consent. onCreate starts the server, loads the game
 * page and checks consent; once ads may be requested, initializeMobileAdsSdk sets up the banner
 * and starts loading an interstitial. The page reaches the activity through a JavaScript bridge
 * named "Android", and readyToShowAd leads after a two-second delay to displayAd, which shows the
 * interstitial or loads one. Ad callbacks and lifecycle methods mute and unmute the game by
 * loading javascript: URLs, and switch the banner and the loading spinner on or off. The flags
 * isPlayClicked, isAlreadyAdShow and ableToShowAd together decide whether the interstitial is
 * shown.
 */
package com.elvalin.ReleaseTheMuskOx

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {
    /**
     * Set true only in displayAd when the interstitial is shown and never cleared here, so
     * readyToShowAd and displayAd show at most one interstitial per activity instance and
     * afterwards just reveal the banner.
     */
    var isAlreadyAdShow = false

    private var context: Context? = null
    var myWebView: WebView? = null
    var gameUrl = ""
    var TAG = "MainActivity"
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the delayed displayAd runs on the UI thread.
     */
    val delayedHandler = Handler()
    /**
     * Set by displayAd; if an interstitial finishes loading after that, onAdLoaded calls
     * readyToShowAd so a late ad is still shown.
     */
    var isPlayClicked = false
    /**
     * Writes the WebView's page history into the bundle before the framework's own state, so
     * onCreate can hand it back to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        myWebView?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    var mAdView: AdView? = null
    var mInterstitialAd: InterstitialAd? = null
    private lateinit var consentInformation: ConsentInformation
    /**
     * Guards initializeMobileAdsSdk, which both the consent callback and onCreate's own check can
     * reach in the same launch.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    private fun loadBannerAd() {
        val adRequest = AdRequest.Builder().build()
        mAdView?.loadAd(adRequest)
    }
    /**
     * Mirrors consentInformation.canRequestAds(), set in onCreate and in the consent callback;
     * while false, readyToShowAd and displayAd never start an interstitial.
     */
    var ableToShowAd = false



    private fun initializeMobileAdsSdk(savedInstanceState: Bundle?) {
        // Both the start and the consent callback can call this; only the first call runs.
        if (isMobileAdsInitializeCalled.getAndSet(true)) return

        // The completion callback is empty, so the banner and interstitial loads below are issued
        // straight away without waiting for initialization to finish.
        MobileAds.initialize(this) {}
        // The lookup, first load and listener happen only once, while mAdView is still null.
        if (mAdView == null) {

            mAdView = findViewById<AdView>(R.id.adView)
            val adRequest = AdRequest.Builder().build()
            mAdView?.loadAd(adRequest)
            // The banner stays hidden while loading; it becomes visible when the interstitial
            // fails to load, is dismissed, or when readyToShowAd or displayAd decide no
            // interstitial will be shown.
            mAdView?.visibility = View.GONE
            if (savedInstanceState != null) {
                Log.w(TAG, "Inside duplicate")
                mAdView?.visibility = View.VISIBLE
            }
            // Each callback only logs; none of them changes visibility or ad state.
            mAdView?.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    Log.w(TAG,"onAdLoaded  ${mAdView?.visibility}")

                }
                override fun onAdClicked() {
                    Log.w(TAG,"onAdClicked")

                }
                override fun onAdClosed() {
                    Log.w(TAG,"onAdClosed")

                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.w(TAG,"onAdFailedToLoad")

                }
                override fun onAdImpression() {
                    Log.w(TAG,"onAdImpression")

                }
                override fun onAdOpened() {
                    Log.w(TAG,"onAdOpened")

                }
            }
        }
        loadInterstitialAd()
        Log.w(TAG, "Request an ad")
    }

    /**
     * Loads one interstitial asynchronously into mInterstitialAd. On failure it clears the field,
     * hides the spinner and shows the banner, so the game is not left behind the spinner; on
     * success it attaches the full-screen callbacks and, if play was already pressed, shows it.
     */
    fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                    spinner?.visibility = View.GONE
                    mAdView?.visibility = View.VISIBLE
                    Log.w(TAG, "onAdFailedToLoad ${mAdView?.visibility}")
                }
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd

                    mInterstitialAd?.fullScreenContentCallback =
                        object: FullScreenContentCallback() {

                            // An interstitial can be shown once, so the object is dropped here;
                            // the game is unmuted with muteAll(false), the spinner hidden and the
                            // banner shown again.
                            override fun onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d(TAG, "Ad dismissed fullscreen content.")
                                mAdView?.visibility = View.VISIBLE
                                mInterstitialAd = null
                                myWebView?.loadUrl("javascript:muteAll(false)")
                                spinner?.visibility = View.GONE
                                Log.w(TAG, "Ad dismissed fullscreen content. ${mAdView?.visibility}")
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d(TAG, "Ad showed fullscreen content.")
                                Log.w(TAG, "Ad showed fullscreen content. ${mAdView?.visibility}")
                                // muteAll with no argument silences the game while the ad covers
                                // it.
                                myWebView?.loadUrl("javascript:muteAll()")
                                spinner?.visibility = View.GONE
                            }
                        }


                    // Covers the case where displayAd ran before the ad finished loading;
                    // readyToShowAd waits another two seconds and then shows it.
                    if (isPlayClicked)
                        readyToShowAd()
                }
            })
    }


    // Random port in 8000..8010 for the local asset server
    private val mPort = (0..10).shuffled().last() + 8000
    /**
     * Created in onCreate and stopped in onDestroy; it listens on mPort, the same port written
     * into gameUrl, so the page and the server agree on it.
     */
    private var webServer: WebServer? = null
    /**
     * Loading overlay shown by readyToShowAd during the two-second wait and hidden by the ad
     * callbacks and by displayAd when no ad will follow.
     */
    var spinner: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Landscape in either direction, following the device sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        spinner = findViewById(R.id.loadingPanel)
        spinner?.setVisibility(View.GONE);

        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations; together with
        // hiding the system bars this gives the game the whole screen.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        context = getApplicationContext();
        webServer = WebServer(getApplicationContext());
        try {
            // The server must be listening before the page is requested below; an IOException from
            // start is only printed and the page is still loaded.
            webServer!!.start();
        } catch (e: IOException) {
            e.printStackTrace();
        }
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Hidden bars reappear briefly on a swipe from the edge and then hide again.
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        Log.d("AppInfo",webServer?.wasStarted().toString())
        if(savedInstanceState != null && myWebView != null) {
            Log.w(TAG,"webview already stroed " + myWebView)
            myWebView?.restoreState(savedInstanceState)
        }else {
            myWebView = findViewById<WebView>(R.id.webview)
            myWebView?.settings?.javaScriptEnabled = true;
            gameUrl = "http://localhost:" + mPort + "/" + "game/mobile.html?v=" + System.currentTimeMillis();
            myWebView?.loadUrl(gameUrl);
            // LOAD_NO_CACHE makes the WebView fetch each file from the local server instead of a
            // stored copy.
            myWebView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
            myWebView?.setPadding(0, 0, 0, 0)

            myWebView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // Defines a page-level callfun that calls showAd on the "Android" bridge, so
                    // the game's scripts can trigger the ad through it after the page has finished
                    // loading.
                    myWebView?.loadUrl("javascript:function callfun(){Android.showAd();}")
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    Log.d("AppInfo","Webview url is "+ request?.getUrl() + " And Game url is " + gameUrl  );
                    if (request != null) {
                        // Only a request for exactly gameUrl stays in the WebView; any other URL,
                        // even the same page with a different v value, is passed to an ACTION_VIEW
                        // intent and true tells the WebView not to load it.
                        if (request.url.toString() == gameUrl) {
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                    };
                    // Any other link is opened outside the app
                    val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(request?.url.toString()))
                    startActivity(intent)
                    return true;
                }
            }
            var jsBridge = WebAppInterface(this);
            // The name "Android" must match the object that callfun calls.
            myWebView?.addJavascriptInterface(jsBridge, "Android");
            Log.d("AppInfo URL",myWebView?.url.toString())
        }
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Consent is only requested on a fresh start; after recreation the stored consent state
        // read below decides alone.
        if (savedInstanceState == null) {
            val params = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build()

            consentInformation.requestConsentInfoUpdate(this, params, {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(this@MainActivity) { formError ->
                    Log.w(
                        TAG, String.format(
                            "%s: %s",
                            formError?.errorCode,
                            formError?.message
                        )
                    )
                    // Runs after the form is closed or when none was needed; a form error is
                    // logged and then consent is still checked.
                    if (consentInformation.canRequestAds()) {
                        ableToShowAd = true
                        // savedInstanceState is null on this path, so the banner stays hidden
                        // until an ad event shows it.
                        initializeMobileAdsSdk(savedInstanceState)
                    }
                }
            },
                { requestConsentError ->
                    Log.w(
                        TAG, String.format(
                            "%s: %s",
                            requestConsentError.errorCode,
                            requestConsentError.message
                        )
                    )
                    Log.w(TAG, "failde to show ad")
                })

        }
        // Consent given before, on an earlier launch or before recreation, lets the ad SDK start
        // at once. Otherwise the consent callback above starts it.
        ableToShowAd = consentInformation.canRequestAds()
        if (ableToShowAd) {
            initializeMobileAdsSdk(savedInstanceState);
        }
        Log.w(TAG, "webview already stroed " + myWebView + mAdView  );
    }

    /**
     * Stopping the server frees its port; a recreated activity builds a new server on a newly
     * drawn port.
     */
    override fun onDestroy() {
        webServer?.stop()
        super.onDestroy()
    }

    override fun onPause() {
        Log.d("AppInfo", "on pause");
        // Silences the game through the page's global Howler object; onResume sets the volume back
        // to 0.6.
        myWebView?.loadUrl("javascript:window.Howler.volume(0)");
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        myWebView?.loadUrl("javascript:window.Howler.volume(0.6)");
        Log.d("AppInfo", "come to foreground");
        // Window flags and hidden bars are applied again, since the system bars may have been
        // shown while the activity was in the background.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }



    /**
     * When no interstitial has been shown and ads are allowed, it shows the spinner, mutes the
     * game and calls displayAd after 2000 ms; otherwise it only makes the banner visible.
     */
    fun readyToShowAd() {
        if(!isAlreadyAdShow && ableToShowAd) {
            spinner?.visibility = View.VISIBLE
            myWebView?.loadUrl("javascript:window.muteAll()");
            delayedHandler.postDelayed({
                displayAd()
            }, 2000)
        }
        else{
            try {
                mAdView?.visibility = View.VISIBLE
                Log.w(TAG,"readyToShowAd ${mAdView?.visibility}")
                Log.w(TAG,"readyToShowAd ${mAdView?.visibility}" + "ableToShowAd  " + ableToShowAd + " isAlreadyAdShow  "  + isAlreadyAdShow )
            }
            catch (e : Exception){
                Log.d("mAdView", "e")
            }
        }

    }

    /**
     * Three cases: a loaded interstitial is shown and marked as shown; with no ad yet but ads
     * allowed and none shown, the banner is hidden and a new load started, whose onAdLoaded comes
     * back through readyToShowAd because isPlayClicked is now true; in any other case the game is
     * unmuted, the spinner hidden and the banner shown.
     */
    private fun displayAd() {
        Log.d("AppInfo", "play function called")
        isPlayClicked = true
        if (mInterstitialAd != null) {
            // The banner is hidden before show so it does not sit over the full-screen ad; the
            // dismiss callback shows it again.
            mAdView?.visibility = View.GONE
            isAlreadyAdShow = true
            mInterstitialAd?.show(this@MainActivity)
            Log.w(TAG,"displayad ${mAdView?.visibility}")
        } else {
            try {
                if(!isAlreadyAdShow && ableToShowAd) {
                    mAdView?.visibility = View.GONE
                    loadInterstitialAd()
                }
                else{
                    myWebView?.loadUrl("javascript:muteAll(false)")
                    Log.d("TAG", "The interstitial ad wasn't ready yet.")
                    spinner?.visibility = View.GONE
                    mAdView?.visibility = View.VISIBLE
                    Log.w(TAG,"displayad else part ${mAdView?.visibility}")
                }
                
            } catch (e: Exception) {
               Log.d("mAdView", "e")
            }

        }
    }

    // Serves the game files from the app assets on localhost
    private inner class WebServer(private val context: Context) : NanoHTTPD(mPort) {
        /**
         * Maps the request path to an asset path: "/" becomes "index.html" and a leading slash is
         * removed, so "/game/mobile.html" opens the asset "game/mobile.html". A known extension
         * streams the asset with its content type, an unknown one gets a 404, and an IOException a
         * 500 carrying its message.
         */
        override fun serve(session: IHTTPSession): Response {
            try {
                var uri = session.uri
                if ("/" == uri) {
                    uri = "index.html"
                }
                val firstChar = uri.substring(0, 1)

                val path = if (firstChar == "/") {
                    uri.substring(1)
                } else uri
                Log.d("AppInfo", path)
                val manager = context.resources.assets
                // An asset that cannot be opened gets a 404 whose body is the requested URI.
                var stream: InputStream? = null
                try {
                    stream = manager.open(path)
                } catch (e: Exception) {
                    Log.d("AppErr", "File openning failed")
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", uri)
                }
                // Extensions are matched case-sensitively: only .png, .jpg and .jpeg also accept
                // their uppercase spelling, so for example "logo.JS" falls through to the 404
                // below.
                if (uri.endsWith(".ico")) {
                    return newChunkedResponse(Response.Status.OK, "image/x-icon", stream)
                }
                if (uri.endsWith(".png") || uri.endsWith(".PNG")) {
                    return newChunkedResponse(Response.Status.OK, "image/png", stream)
                }
                if (uri.endsWith(".jpg") || uri.endsWith(".JPG")) {
                    return newChunkedResponse(Response.Status.OK, "image/jpeg", stream)
                }
                if (uri.endsWith(".jpeg") || uri.endsWith(".JPEG")) {
                    return newChunkedResponse(Response.Status.OK, "image/jpeg", stream)
                }
                if (uri.endsWith(".js")) {
                    return newChunkedResponse(
                        Response.Status.OK,
                        "application/javascript",
                        stream
                    )
                }
                if (uri.endsWith(".css")) {
                    return newChunkedResponse(Response.Status.OK, "text/css", stream)
                }
                if (uri.endsWith(".html")) {
                    return newChunkedResponse(Response.Status.OK, "text/html", stream)
                }
                // A name ending in ".html" was already answered above, so this check only catches
                // the shorter ".htm" form.
                if (uri.endsWith(".htm")) {
                    return newChunkedResponse(Response.Status.OK, "text/html", stream)
                }
                if (uri.endsWith(".map")) {
                    return newChunkedResponse(Response.Status.OK, "application/json", stream)
                }
                if (uri.endsWith(".mp3")) {
                    return newChunkedResponse(Response.Status.OK, "audio/mpeg", stream)
                }
                if (uri.endsWith(".wav")) {
                    return newChunkedResponse(Response.Status.OK, "audio/wav", stream)
                }
                if (uri.endsWith(".unityweb")) {
                    return newChunkedResponse(
                        Response.Status.OK,
                        "application/octet-stream",
                        stream
                    )
                }
                // No type matched, so the opened stream is closed here before the 404 with the URI
                // as its body.
                stream.close()
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", uri)
            } catch (e1: IOException) {
                e1.printStackTrace()
                return newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR,
                    "text/plain",
                    e1.localizedMessage
                )
            }
        }

    }

}
