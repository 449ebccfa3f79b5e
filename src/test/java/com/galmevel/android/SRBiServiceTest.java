/*
 * Tests SRBiService against a local HTTP server that records every request. Each test builds a
 * fresh Robolectric activity and calls startBiService the way the game does. It then builds the
 * service from the intent the activity started, and checks the path, X-R2-Developer header,
 * content type and body that arrive. The a_ test must come first, because it checks behaviour
 * while no instance exists yet.
 */
package com.galmevel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.tortatix.carlife.ActivityProxy;
import com.unity3d.player.UnityPlayer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** SRBiService keeps its instance in a static, so the tests run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SRBiServiceTest {
    /**
     * Each request as path, X-R2-Developer header, Content-Type and body, in arrival order; the
     * queue is shared across tests, so a request left unread would be taken by the next
     * assertReceived.
     */
    private static final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    /**
     * How many of the next requests are answered with 500; every request decrements it, so it
     * keeps going below zero and then all answers are 200.
     */
    private static final AtomicInteger failures = new AtomicInteger();
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String[] {exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("X-R2-Developer"),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // With failures set to 1, the first request sees 1 and gets 500, the next sees 0 and
            // gets 200; a length of -1 means the response has no body.
            exchange.sendResponseHeaders(failures.getAndDecrement() > 0 ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The game's start, then Android creating the service that the activity asked for. */
    private static ServiceController<SRBiService> start(String path, String token) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        SRBiService.startBiService(url(path), token);
        // startBiService only asks the activity to start the service, and Robolectric records that
        // intent instead of creating it, so the service is built here from the intent; create()
        // runs onCreate but not onStartCommand, which callers add when they need it.
        Intent intent = shadowOf(activity).getNextStartedService();
        return Robolectric.buildService(SRBiService.class, intent).create();
    }

    private static void assertReceived(String... expected) throws InterruptedException {
        // Logs arrive off the test thread, so this waits up to ten seconds; null means nothing
        // came.
        String[] request = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", request);
        assertArrayEquals(expected, request);
    }

    @Test
    public void a_nothingHappensBeforeTheServiceExists() {
        // With no service, pause, resume and setUrl must do nothing harmful, the log is refused
        // with false, and no instance appears.
        ActivityProxy.onPause();
        ActivityProxy.onResume();
        SRBiService.setUrl(url("/"), "token");
        assertFalse(SRBiService.sendBiLog("{\"lost\":1}"));
        assertNull(SRBiService.Instance());
    }

    @Test
    public void b_logIsPostedWithTokenAndJsonType() throws Exception {
        start("/bi", "token").startCommand(0, 1);
        assertTrue(SRBiService.sendBiLog("{\"event\":1}"));
        assertReceived("/bi", "token", "application/json", "{\"event\":1}");
    }

    @Test
    public void c_logAnsweredWithAnErrorIsSentAgain() throws Exception {
        // Only the first attempt gets a 500, so the same log must arrive twice: the rejected try
        // and the retry.
        failures.set(1);
        start("/bi", "token").startCommand(0, 1);
        SRBiService.sendBiLog("{\"event\":2}");
        assertReceived("/bi", "token", "application/json", "{\"event\":2}");
        assertReceived("/bi", "token", "application/json", "{\"event\":2}");
    }

    @Test
    public void d_setUrlMovesLaterLogs() throws Exception {
        start("/old", "token").startCommand(0, 1);
        SRBiService.sendBiLog("{\"event\":3}");
        assertReceived("/old", "token", "application/json", "{\"event\":3}");
        // Both the URL and the token change, so the next log goes to /new carrying the new token.
        SRBiService.setUrl(url("/new"), "other");
        SRBiService.sendBiLog("{\"event\":4}");
        assertReceived("/new", "other", "application/json", "{\"event\":4}");
    }

    @Test
    public void e_nullTokenWithLogsWaitingStopsTheService() throws Exception {
        SRBiService service = start("/bi", "token").startCommand(0, 1).get();
        // A null token while a log waits makes the service stop itself; the loop below waits up to
        // 50 times 100 ms, five seconds, for that.
        SRBiService.setUrl(url("/bi"), null);
        SRBiService.sendBiLog("{\"event\":5}");
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void f_pauseSendsWaitingLogsAndThenEachLogAtOnce() throws Exception {
        // Without a start command the handler never drains the queue: only the pause sends.
        start("/bi", null);
        SRBiService.setUrl(url("/paused"), "token");
        SRBiService.sendBiLog("{\"event\":6}");
        // A second and a half of silence shows the log stays queued.
        assertNull(received.poll(1500, TimeUnit.MILLISECONDS));
        ActivityProxy.onPause();
        // Pausing sends what had been waiting.
        assertReceived("/paused", "token", "application/json", "{\"event\":6}");
        // While paused, each new log goes out at once without the handler.
        SRBiService.sendBiLog("{\"event\":7}");
        assertReceived("/paused", "token", "application/json", "{\"event\":7}");
        ActivityProxy.onResume();
        // After resume the direct sends stop, so with no start command this log waits unsent.
        SRBiService.sendBiLog("{\"event\":8}");
        assertNull(received.poll(1500, TimeUnit.MILLISECONDS));
    }
}
