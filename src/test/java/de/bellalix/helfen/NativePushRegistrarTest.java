/*
 * Checks how NativePushRegistrar.syncTokenWithServer posts push subscriptions to a local server,
 * whose address is handed over through the helfen.subscribe_url system property. All tests share
 * one server whose stored list only grows, so a test notes the list size first and reads only
 * later entries. Each test uses its own tokens and usernames so that pairs do not collide across
 * tests. Results are read by polling until an expected token or log line appears, so posts made on
 * another thread are still seen.
 */
package de.bellalix.helfen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import helperapp.PushSubscribeServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativePushRegistrarTest {
    private static PushSubscribeServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the port actually bound.
        server = new PushSubscribeServer(0);
        System.setProperty("helfen.subscribe_url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void registersTrimmedTokenWithAppVersionAndModel() throws Exception {
        // Spaces around the token, username and device id are expected to be stripped before
        // sending.
        NativePushRegistrar.syncTokenWithServer(context(), "  job-token ", " anna ", " device-1 ");

        final JSONObject sent = sentAfter(0, "job-token").get(0);
        assertEquals("anna", sent.getString("username"));
        assertEquals("device-1", sent.getString("device_id"));
        assertEquals("android", sent.getString("platform"));
        assertEquals("1.0", sent.getString("app_version"));
        assertEquals(Build.MODEL, sent.getString("model"));
    }

    @Test
    public void skipsEmptyTokensAndPairsAlreadySent() throws Exception {
        final int before = server.subscriptions().size();
        final Context context = context();
        // Null and blank tokens are expected to post nothing. The second "rule-token" call only
        // differs by padding, so after trimming it is the same pair as before and is skipped. A
        // new username ("carla") makes the pair new again.
        NativePushRegistrar.syncTokenWithServer(context, null, "bert", "d");
        NativePushRegistrar.syncTokenWithServer(context, "   ", "bert", "d");
        NativePushRegistrar.syncTokenWithServer(context, "rule-token", "bert", "d");
        NativePushRegistrar.syncTokenWithServer(context, " rule-token", "bert ", "d");
        NativePushRegistrar.syncTokenWithServer(context, "rule-token", "carla", "d");
        // The marker call comes last, so waiting for its token gives the earlier posts time to be
        // stored before the list is read.
        NativePushRegistrar.syncTokenWithServer(context, "marker", "carla", "d");

        final List<String> pairs = new ArrayList<>();
        for (JSONObject sent : sentAfter(before, "marker")) {
            pairs.add(sent.getString("token") + "/" + sent.getString("username"));
        }
        assertEquals(List.of("rule-token/bert", "rule-token/carla", "marker/carla"), pairs);
    }

    @Test
    public void logsHttpErrorAndDoesNotRetryThePair() throws Exception {
        final int before = server.subscriptions().size();
        // Swapping the path leaves no matching handler context on the server, so the request gets
        // a 404.
        System.setProperty("helfen.subscribe_url", server.url().replace("push_native_subscribe.php", "missing"));
        try {
            NativePushRegistrar.syncTokenWithServer(context(), "lost-token", "dora", "d");
            waitFor(() -> ShadowLog.getLogsForTag("NativePushRegistrar").stream()
                    .anyMatch(log -> log.msg.equals("Native push registration failed with HTTP 404")));
        } finally {
            // The URL is restored in finally so later calls reach the working path even if the
            // wait times out.
            System.setProperty("helfen.subscribe_url", server.url());
        }
        // The pair that failed is expected to be skipped now, which leaves only error-marker
        // stored, a count of 1.
        NativePushRegistrar.syncTokenWithServer(context(), "lost-token", "dora", "d");
        NativePushRegistrar.syncTokenWithServer(context(), "error-marker", "dora", "d");
        assertEquals(1, sentAfter(before, "error-marker").size());
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<JSONObject> sentAfter(final int before, final String lastToken) throws Exception {
        waitFor(() -> server.subscriptions().stream().anyMatch(sent -> lastToken.equals(sent.optString("token"))));
        final List<JSONObject> all = server.subscriptions();
        // The sub-list is a view of the snapshot copy, so later posts do not change it.
        return all.subList(before, all.size());
    }

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once 15 seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
