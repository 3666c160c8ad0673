/*
 * Sends a real ACRA report from ErrorReporter.handleException to an HTTP server on the loopback
 * interface, and checks the report body and the custom data. Before each test, the server binds a
 * free port, and ACRA's form URI is pointed at it, replacing the closed port that the test
 * application sets. The handler URL-decodes each posted body and queues it for the test to poll.
 */
package de.bravemex.android.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {
    private HttpServer server;
    /**
     * Holds up to four bodies. offer drops any further ones rather than blocking the server
     * thread.
     */
    private final BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);

    @Before
    public void startReceiver() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // The form body is URL-decoded, so the assertions can search it for plain text.
                received.offer(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        ACRA.getConfig().setFormUri("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
    }

    @After
    public void stopReceiver() {
        server.stop(0);
    }

    @Test
    public void reportCarriesStackTracePreferencesAndInfo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(ClockWidgetProvider.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putInt(ClockWidgetProvider.PREF_WIDTH + 7, 200).commit();

        ErrorReporter.handleException(new IllegalStateException("clock failed"), "some info");

        // The report is posted from another thread. poll waits up to 30 seconds and returns null
        // if nothing came.
        String report = received.poll(30, TimeUnit.SECONDS);
        assertNotNull("no report reached the receiver", report);
        assertTrue(report, report.contains("java.lang.IllegalStateException: clock failed"));
        assertTrue(report, report.contains("ErrorReporterTest.reportCarriesStackTracePreferencesAndInfo"));
        // Each preference appears as its key, a colon and a space, its value and a bar, so width
        // 200 of widget 7 reads as prefWidth7: 200|.
        assertTrue(ACRA.getErrorReporter().getCustomData("APP_PREFERENCES").contains("prefWidth7: 200|"));
        assertEquals("some info", ACRA.getErrorReporter().getCustomData("EXCEPTION_INFO"));
        // ACRA shows its toast from a thread of its own.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(context.getString(R.string.toast_crash), ShadowToast.getTextOfLatestToast());
    }
}
