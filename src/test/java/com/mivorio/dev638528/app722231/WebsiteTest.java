/*
 * Tests the bundled-website activity under Robolectric, reading the WebView through its
 * ShadowWebView. Each test opens the screen with open(), which sets it up and drains the main
 * looper, so the first page load has been issued before any check. The tests cover which asset
 * page loads, where the WebViewClient sends each kind of link, the refresh item and its spinner,
 * back navigation across a recreated screen, and the download and geolocation callbacks. Started
 * intents are taken one at a time from the application shadow's queue. Tests therefore drain it
 * with nextStarted() before acting and expect null when nothing was started.
 */
package com.mivorio.dev638528.app722231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private static final String START = "file:///android_asset/Website449205/index.html";
    private static final String ABOUT = "file:///android_asset/Website449205/about.html";

    /**
     * Kept from open() so the history test can recreate the same activity and read the new
     * instance.
     */
    private ActivityController<Website449205> controller;

    private Website449205 open(final Intent intent) {
        controller = Robolectric.buildActivity(Website449205.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ShadowWebView web(final Website449205 activity) {
        return shadowOf(activity.webView);
    }

    /**
     * Removes and returns the oldest activity intent started in the application, or null when none
     * is queued.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensItsConfiguredPageOrTheNavigationPageFromAssets() throws Exception {
        final Website449205 activity = open(null);
        // With no intent the start page is index.html.
        assertEquals(START, web(activity).getLastLoadedUrl());
        assertTrue(activity.webView instanceof NestedScrollWebView);
        // getLastLoadedUrl only records the string, so opening the asset shows the file it names
        // is really packaged.
        activity.getAssets().open("Website449205/index.html").close();

        // The extra's path is expected to be appended to the asset folder, giving ABOUT.
        final Intent intent = new Intent().putExtra("com.mivorio.dev638528.app722231.NAVIGATION_PAGE", "/about.html");
        final Website449205 other = open(intent);
        assertEquals(ABOUT, web(other).getLastLoadedUrl());
        other.getAssets().open("Website449205/about.html").close();
    }

    @Test
    public void eachKindOfLinkGoesWhereTheClientSendsIt() {
        final Website449205 activity = open(null);
        final WebView view = activity.webView;
        final WebViewClient client = web(activity).getWebViewClient();
        // Drains anything started during setup, so each later read sees only what the client
        // started.
        nextStarted();

        // Returning true means the client handled the link and the WebView will not load it. Phone
        // links open the dialer through ACTION_DIAL with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5551234"));
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals(Uri.parse("tel:5551234"), started.getData());

        // Mail, map, store and video links are each handed to another app as ACTION_VIEW on the
        // unchanged URI.
        for (String url : new String[] { "mailto:a@example.com", "geo:47.1,8.5", "market://details?id=x",
                "vnd.youtube:abc" }) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, url));
            started = nextStarted();
            assertEquals(url, Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, Uri.parse(url), started.getData());
        }

        // UrlHelper starts what an intent: URI names
        assertTrue(client.shouldOverrideUrlLoading(view,
                "intent://scan/#Intent;scheme=zxing;action=com.example.SCAN;end"));
        started = nextStarted();
        assertEquals("com.example.SCAN", started.getAction());
        // Parsing the intent: URI takes the action from its fragment and rebuilds the data from
        // scheme=zxing and the scan/ host and path.
        assertEquals(Uri.parse("zxing://scan/"), started.getData());
        // No component is set, so the system picks the receiving app.
        assertNull(started.getComponent());

        // other links load in the view; about:blank reloads the last of them
        assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:9/page"));
        // Web links are loaded into this view by the client itself, which still returns true.
        assertEquals("http://127.0.0.1:9/page", web(activity).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, ABOUT));
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals(ABOUT, web(activity).getLastLoadedUrl());
        // This asset path is left to the WebView, which is why the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/webkit/"));
        // None of the links since the intent: one started an activity.
        assertNull(nextStarted());
    }

    @Test
    public void refreshReloadsAndTheSpinnerRunsWhileAPageLoads() {
        final Website449205 activity = open(null);
        // The options menu is built during setup, so the refresh item already exists and is
        // collapsed.
        assertTrue(activity.refreshItem != null);
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // Runs the start page's started, progress and finished callbacks, so the item is collapsed
        // before the next load.
        web(activity).performSuccessfulPageLoadClientCallbacks();
        activity.webView.loadUrl(ABOUT);
        final WebViewClient client = web(activity).getWebViewClient();
        // onPageStarted alone should expand the item into a ProgressBar spinner.
        client.onPageStarted(activity.webView, ABOUT, null);
        assertTrue(activity.refreshItem.isActionViewExpanded());
        assertTrue(activity.refreshItem.getActionView() instanceof android.widget.ProgressBar);
        // The item is expected to collapse once the main looper drains, without the test calling
        // onPageFinished.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.refreshItem.isActionViewExpanded());

        // Selecting refresh is handled (true) and reloads the page exactly once.
        assertTrue(activity.onOptionsItemSelected(activity.refreshItem));
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void backWalksTheHistoryThatARecreatedScreenRestores() {
        Website449205 activity = open(null);
        // Robolectric's WebView keeps no history of its own: each loaded page is recorded as the engine would
        web(activity).pushEntryToHistory(web(activity).getLastLoadedUrl());
        // ABOUT goes through the client as a clicked link would, and its load is then recorded as
        // a second history entry.
        web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, ABOUT);
        web(activity).pushEntryToHistory(web(activity).getLastLoadedUrl());

        // Recreating the activity saves and restores its state. The new instance should show ABOUT
        // rather than load the start page again.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        assertEquals(ABOUT, activity.webView.getUrl());

        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is handled (true) while there is history, returning to START. That empties the back
        // stack.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(START, activity.webView.getUrl());
        assertFalse(activity.webView.canGoBack());
    }

    @Test
    public void downloadsGoToAnotherAppAndGeolocationIsDeniedWhileOff() {
        final Website449205 activity = open(null);
        nextStarted();
        // The arguments are URL, user agent, content disposition, MIME type and length.
        web(activity).getDownloadListener().onDownloadStart("http://127.0.0.1:9/episode.mp3", "agent",
                "attachment", "audio/mpeg", 1000L);
        final Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:9/episode.mp3"), started.getData());
        // The download goes to another app as ACTION_VIEW, carrying both the URL and the MIME
        // type.
        assertEquals("audio/mpeg", started.getType());

        final Object[] answer = new Object[3];
        // The callback records its three arguments, so the checks below can see how the prompt was
        // answered.
        web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:9",
                (origin, allow, retain) -> {
                    answer[0] = origin;
                    answer[1] = allow;
                    answer[2] = retain;
                });
        assertEquals("http://127.0.0.1:9", answer[0]);
        // The prompt is answered at once for the same origin. Access is denied and the answer is
        // not retained, so the page is asked again next time.
        assertEquals(Boolean.FALSE, answer[1]);
        assertEquals(Boolean.FALSE, answer[2]);
    }
}
