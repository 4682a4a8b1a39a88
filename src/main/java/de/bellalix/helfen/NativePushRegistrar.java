/*
 * Sends a device's push token, with username, device id, platform, app version and model, to a
 * subscription endpoint as a JSON POST. The public entry point trims its inputs, ignores empty
 * tokens and ignores a repeat of the last token/username pair. It records the new pair, then
 * queues the upload on a single background thread. Failures are only logged, and the recorded pair
 * stays set whatever the outcome.
 */
package de.bellalix.helfen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class NativePushRegistrar {
    private static final String TAG = "NativePushRegistrar";
    private static final String SUBSCRIBE_URL = "https://helper-app.example/push_native_subscribe.php";
    /**
     * One worker thread, so uploads run off the caller's thread and one at a time in submission
     * order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Together with lastUsername, this holds the last pair queued for upload and is shared by all
     * calls.
     */
    private static String lastToken = "";
    private static String lastUsername = "";

    private NativePushRegistrar() {
    }

    public static void syncTokenWithServer(final Context context, final String token, final String username, final String deviceId) {
        final String normalizedToken = token == null ? "" : token.trim();
        if (normalizedToken.isEmpty()) {
            return;
        }

        final String normalizedUsername = username == null ? "" : username.trim();
        // Skip if this token/user pair was already sent.
        if (normalizedToken.equals(lastToken) && normalizedUsername.equals(lastUsername)) {
            return;
        }

        // The pair is recorded before the upload runs, so an identical second call returns early
        // even while the first is still queued.
        lastToken = normalizedToken;
        lastUsername = normalizedUsername;

        // A null deviceId becomes an empty string; otherwise it is trimmed like the other inputs.
        EXECUTOR.execute(() -> postToken(context, normalizedToken, normalizedUsername, deviceId == null ? "" : deviceId.trim()));
    }

    private static void postToken(Context context, String token, String username, String deviceId) {
        HttpURLConnection connection = null;

        try {
            final JSONObject payload = new JSONObject();
            payload.put("token", token);
            payload.put("username", username);
            payload.put("device_id", deviceId);
            payload.put("platform", "android");
            payload.put("app_version", resolveAppVersion(context));
            payload.put("model", Build.MODEL == null ? "" : Build.MODEL);

            // The system property helfen.subscribe_url, when set, replaces the default endpoint.
            connection = (HttpURLConnection) new URL(System.getProperty("helfen.subscribe_url", SUBSCRIBE_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "SupportAppAndroid/1.0");

            final byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }

            final int statusCode = connection.getResponseCode();
            // Only statuses of 400 and above are logged, so a 404 logs a warning while a 200 or a
            // 302 passes silently.
            if (statusCode >= 400) {
                Log.w(TAG, "Native push registration failed with HTTP " + statusCode);
            }
        } catch (Exception ex) {
            // Any exception, including a 10-second connect or read timeout, is logged and not
            // rethrown.
            Log.w(TAG, "Unable to sync native push token", ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String resolveAppVersion(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // The fallback version is used when the package lookup fails.
            return "1.0";
        }
    }
}
