/*
 * Robolectric tests that check MainActivity sets up its notification channel on launch and passes
 * rennorel deep links to the page in its WebView as JavaScript. The RecordingWebView shadow
 * collects every script the activity evaluates into one static list, which is cleared before each
 * test. Each test launches the activity through launch, sometimes delivers a further link with
 * newIntent, and then reads the recorded deep-link scripts. The expected script is built by
 * script, with the path written as a quoted JavaScript string.
 */
package com.rennorel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** Keeps every evaluated script, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView and every test; forgetScripts must empty it
         * first.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still delegates, so the base shadow's own record of the last script keeps working.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void forgetScripts() {
        RecordingWebView.scripts.clear();
    }

    @Test
    public void launchCreatesTheNotificationChannel() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.rennorel.app");
        MainActivity activity = launch(main).get();

        // setup() has run the full lifecycle, so the bridge's WebView should already be in the
        // window.
        assertTrue(activity.getBridge().getWebView().isAttachedToWindow());
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("rennorel_notifications");
        assertEquals("RennoRel Notifications", channel.getName());
        assertEquals("Notifications for match invitations, ELO updates, and club activities", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldShowLights() && channel.shouldVibrate() && channel.canShowBadge());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
    }

    @Test
    public void coldStartLinkIsInjectedOnceAfterResume() {
        Intent link = view("rennorel://app/match/42");
        // Proves the manifest routes the rennorel scheme to MainActivity before the behaviour is
        // checked.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(link, 0).activityInfo.name);
        // The second resume must not inject the cold-start link again, so exactly one script is
        // expected.
        launch(link).pause().resume();

        assertEquals(List.of(script("\"\\/match\\/42\"")), deepLinkScripts());
    }

    @Test
    public void linkWhileOpenIsInjectedAtOnceAsOneString() {
        launch(new Intent(Intent.ACTION_MAIN)).newIntent(view("rennorel://app/club/a\"); alert(\"b"));

        // The quotes inside the path come out escaped as \", so the alert call stays inside one
        // string literal and never runs as code.
        assertEquals(List.of(script("\"\\/club\\/a\\\"); alert(\\\"b\"")), deepLinkScripts());
    }

    @Test
    public void otherSchemeInjectsNothing() {
        // The https scheme is used both at launch and through newIntent.
        launch(view("https://app/match/42")).newIntent(view("https://app/club/7"));

        assertEquals(List.of(), deepLinkScripts());
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage("com.rennorel.app");
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * quotedPath must already be a JavaScript literal; for /match/42 that is "\/match\/42".
     */
    private static String script(String quotedPath) {
        return "window._pendingNativeDeepLink = " + quotedPath + "; "
            + "window.dispatchEvent(new CustomEvent('nativeDeepLink', { detail: " + quotedPath + " }));";
    }

    private static List<String> deepLinkScripts() {
        // Idles the main looper so that scripts posted to it are evaluated before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return RecordingWebView.scripts.stream().filter(s -> s.contains("nativeDeepLink")).toList();
    }
}
