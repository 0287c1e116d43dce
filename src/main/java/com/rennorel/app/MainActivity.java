package com.rennorel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    private String pendingDeepLink = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capture the deep link URL BEFORE super.onCreate() so it is available
        // in onResume() once the Capacitor bridge/WebView is ready.
        if (getIntent() != null && getIntent().getData() != null) {
            String dataString = getIntent().getDataString();
            if (dataString != null && dataString.startsWith("rennorel://")) {
                pendingDeepLink = dataString.replace("rennorel://app", "");
            }
        }

        super.onCreate(savedInstanceState);
        createNotificationChannel();
    }

    /**
     * Called by Android when the activity is already open and a new
     * deep link arrives via ACTION_VIEW. Inject immediately since bridge is ready.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity's load() hands the starting intent here too; onResume() injects that one.
        if (intent != null && intent != getIntent() && intent.getData() != null) {
            String dataString = intent.getDataString();
            if (dataString != null && dataString.startsWith("rennorel://")) {
                String path = dataString.replace("rennorel://app", "");
                injectDeepLink(path);
            }
        }
    }

    /**
     * Injects any pending cold-start deep link once the activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingDeepLink != null) {
            injectDeepLink(pendingDeepLink);
            // Cleared even when injectDeepLink returns early with no bridge, so each cold-start
            // link is tried only once and later resumes don't re-fire it.
            pendingDeepLink = null;
        }
    }

    private void injectDeepLink(String path) {
        if (bridge == null || bridge.getWebView() == null) return;
        // Store on window (readable by the JS inside the WebView) and fire an event.
        // The path is quoted as a JS string literal so it cannot break out of it.
        String quotedPath = JSONObject.quote(path);
        // The global keeps the path for listeners registered after the event fires, and the event
        // notifies listeners that already exist.
        String js = "window._pendingNativeDeepLink = " + quotedPath + "; "
                  + "window.dispatchEvent(new CustomEvent('nativeDeepLink', { detail: " + quotedPath + " }));";
        // Posted so evaluateJavascript runs on the WebView's UI thread. The result callback is
        // null, so script errors are not reported back.
        bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(js, null));
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(CHANNEL_DESCRIPTION);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Android keeps a channel's importance and sound after first creation, so changing them on
     * installed devices requires a new ID.
     */
    private static final String CHANNEL_ID = "rennorel_notifications";
    private static final String CHANNEL_NAME = "RennoRel Notifications";
    private static final String CHANNEL_DESCRIPTION = "Notifications for match invitations, ELO updates, and club activities";
}
