/*
 * Robolectric tests that drive MainActivity through its lifecycle with one activity controller and
 * check the WebView, the local asset server and the consent and ad flow. Private fields are read
 * by reflection, the asset server is queried over real HTTP, and the WebViewClient is fed
 * hand-built requests. Consent and ad callbacks are posted to the main looper, so tests idle it,
 * sometimes for exact durations, before checking results. The activity getters read through the
 * current controller, so setup or create must run before they are used.
 */
package com.elvalin.ReleaseTheMuskOx

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import com.google.android.ump.ConsentInformation
import fi.iki.elonen.NanoHTTPD
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A var so a test can swap in a second activity; the getters below then follow the new one.
     */
    private var controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity.myWebView)
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    /**
     * Unchecked cast by reflection; the name must match a declared MainActivity field exactly, or
     * getDeclaredField throws.
     */
    private fun <T> field(name: String) =
        MainActivity::class.java.getDeclaredField(name).run { isAccessible = true; get(activity) as T }

    // A test that leaves its activity running would otherwise keep its port.
    @After
    fun stopServer() = field<NanoHTTPD?>("webServer")!!.stop()

    private fun get(path: String) =
        URL(activity.gameUrl.substringBefore("/game/") + path).openConnection() as HttpURLConnection

    /**
     * Only the URL differs between calls; the other members give a fixed main-frame GET with a
     * gesture.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // Starts the activity and delivers the consent and ad callbacks it asked for.
    private fun launchAndSettle() {
        controller.setup()
        // Runs the posted consent update, form callback, ad initialization and loads, each of
        // which only queues the next.
        mainLooper.idle()
    }

    /**
     * Calls the JavaScript bridge the way the page's callfun does.
     */
    private fun askForAd() {
        (webView.getJavascriptInterface("Android") as WebAppInterface).showAd()
        mainLooper.idle()
    }

    @Test
    fun launch() {
        controller.create()
        assertSame(activity.findViewById(R.id.webview), activity.myWebView)
        assertTrue(field<NanoHTTPD>("webServer").wasStarted())
        assertTrue(activity.myWebView!!.settings.javaScriptEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.myWebView!!.settings.cacheMode)
        assertTrue(webView.getJavascriptInterface("Android") is WebAppInterface)
        // The port must be 8000 to 8010: "80" followed by "0" and a digit, or by "10".
        assertTrue(activity.gameUrl.matches(Regex("http://localhost:80(0\\d|10)/game/mobile\\.html\\?v=\\d+")))
        assertEquals(activity.gameUrl, webView.lastLoadedUrl)
        controller.start().resume()
    }

    @Test
    fun assetServerAnswersFromTheAssets() {
        controller.setup()
        val page = URL(activity.gameUrl).openConnection() as HttpURLConnection
        assertEquals(200, page.responseCode)
        assertEquals("text/html", page.contentType)
        assertTrue(page.inputStream.reader().readText().contains("onclick=\"callfun()\""))
        val unlisted = get("/game/data.txt")
        assertEquals(404, unlisted.responseCode)
        // The 404 body echoes the requested path.
        assertEquals("/game/data.txt", unlisted.errorStream.reader().readText())
        val root = get("/")
        assertEquals(404, root.responseCode)
    }

    @Test
    fun onlyTheExactGameUrlStaysInTheWebView() {
        controller.setup()
        val client = webView.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, request(activity.gameUrl)))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Appending a digit changes only the query, e.g. "v=123" becomes "v=1230", so the URL is
        // no longer an exact match and must open outside the app.
        val samePageOtherQuery = activity.gameUrl + "0"
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, request(samePageOtherQuery)))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(samePageOtherQuery, intent.dataString)
    }

    @Test
    fun pageFinishedDefinesCallfun() {
        controller.setup()
        webView.webViewClient.onPageFinished(activity.myWebView!!, activity.gameUrl)
        // This defines the callfun that the page's onclick, checked above, invokes.
        assertEquals("javascript:function callfun(){Android.showAd();}", webView.lastLoadedUrl)
    }

    @Test
    fun pauseMutesAndResumeRestoresTheVolume() {
        controller.setup().pause()
        assertEquals("javascript:window.Howler.volume(0)", webView.lastLoadedUrl)
        controller.resume()
        assertEquals("javascript:window.Howler.volume(0.6)", webView.lastLoadedUrl)
    }

    @Test
    fun savedStateHoldsTheWebViewState() {
        controller.setup()
        webView.pushEntryToHistory(activity.gameUrl)
        val state = Bundle()
        controller.saveInstanceState(state)
        // The history is saved under the key ShadowWebView writes to the bundle.
        assertEquals(arrayListOf(activity.gameUrl), state.getStringArrayList("ShadowWebView.History"))
    }

    /**
     * The log persists across activity instances within one test, so a relaunch adds to the same
     * count.
     */
    private fun adRequests() = ShadowLog.getLogsForTag("MainActivity").count { it.msg == "Request an ad" }

    @Test
    fun firstLaunchAsksConsentThenLoadsAds() {
        controller.create()
        // Before start and idling, no consent callback has run, so the banner is not yet bound.
        assertNull(activity.mAdView)
        controller.start().resume()
        mainLooper.idle()
        assertEquals(1, adRequests())
        // ConsentInformation records the update in the "consent" preferences, which outlive the
        // activity.
        assertTrue(field<ConsentInformation>("consentInformation").canRequestAds())
        assertSame(activity.findViewById(R.id.adView), activity.mAdView)
        assertNotNull(activity.mAdView!!.adListener)
        assertEquals(View.GONE, activity.mAdView!!.visibility)
        assertNotNull(activity.mInterstitialAd)
    }

    @Test
    fun recreatedTheOldServerStopsAndAdsStartAtOnce() {
        launchAndSettle()
        val oldServer = field<NanoHTTPD>("webServer")
        // The new instance finds consent already in preferences, so its banner shows without
        // idling the looper.
        controller.recreate()
        assertFalse(oldServer.isAlive)
        assertEquals(View.VISIBLE, activity.mAdView!!.visibility)
        mainLooper.idle()
        assertNotNull(activity.mInterstitialAd)
    }

    @Test
    fun laterLaunchWithConsentGivenStartsAdsOnce() {
        launchAndSettle()
        controller.pause().stop().destroy()
        // The old activity is destroyed first, so its server is stopped before the new one starts.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotNull(activity.mAdView)
        mainLooper.idle()
        assertEquals(2, adRequests())
    }

    @Test
    fun askedForAnAdThePageIsMutedThenTheInterstitialShown() {
        launchAndSettle()
        askForAd()
        assertEquals(View.VISIBLE, activity.spinner!!.visibility)
        assertEquals("javascript:window.muteAll()", webView.lastLoadedUrl)
        // The interstitial waits 2000 ms: at 1999 ms it is still pending, and one more millisecond
        // shows it and runs its shown and dismissed callbacks.
        mainLooper.idleFor(Duration.ofMillis(1999))
        assertFalse(activity.isAlreadyAdShow)
        mainLooper.idleFor(Duration.ofMillis(1))
        assertTrue(activity.isAlreadyAdShow)
        assertNull(activity.mInterstitialAd)
        assertEquals(View.VISIBLE, activity.mAdView!!.visibility)
        assertEquals(View.GONE, activity.spinner!!.visibility)
        assertEquals("javascript:muteAll(false)", webView.lastLoadedUrl)
    }

    @Test
    fun askedBeforeAnInterstitialIsLoadedItIsLoadedThenShown() {
        launchAndSettle()
        // With no interstitial loaded, showAd must load one first, so the ad appears only after a
        // second 2000 ms wait, 4000 ms in all.
        activity.mInterstitialAd = null
        askForAd()
        mainLooper.idleFor(Duration.ofMillis(2000))
        assertFalse(activity.isAlreadyAdShow)
        assertEquals(View.VISIBLE, activity.spinner!!.visibility)
        mainLooper.idleFor(Duration.ofMillis(2000))
        assertTrue(activity.isAlreadyAdShow)
        assertEquals(View.VISIBLE, activity.mAdView!!.visibility)
    }

    @Test
    fun askedAgainAfterAnAdOnlyTheBannerShows() {
        launchAndSettle()
        // Once an interstitial has been shown, asking again shows only the banner, keeps the
        // loaded interstitial and restores the volume.
        activity.isAlreadyAdShow = true
        askForAd()
        mainLooper.idleFor(Duration.ofMillis(2000))
        assertEquals(View.GONE, activity.spinner!!.visibility)
        assertEquals(View.VISIBLE, activity.mAdView!!.visibility)
        assertNotNull(activity.mInterstitialAd)
        assertEquals("javascript:window.Howler.volume(0.6)", webView.lastLoadedUrl)
    }
}
