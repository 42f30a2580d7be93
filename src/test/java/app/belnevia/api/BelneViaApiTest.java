/*
 * Tests BelneViaApi against an in-process HTTP server on a free loopback port, which records each
 * request's method and raw path and answers by path. The first test checks that each call posts to
 * its /belnevia/v1/ path, with every argument percent-encoded as a path segment, and that the JSON
 * results are parsed. The second checks that an error status surfaces as HttpResponseException
 * after exactly one request. JUnit makes a new instance for each test, so the recorded list starts
 * empty every time.
 */
package app.belnevia.api;

import static org.junit.Assert.*;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 19: BelneViaApi requests against a backend stand-in on loopback (Builder.setRootUrl). */
@RunWith(RobolectricTestRunner.class)
public class BelneViaApiTest {
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private BelneViaApi api;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the root
        // URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            // Purchase answers with a boolean result and every other call with the integer 2.
            String json = path.contains("/purchase/") ? "{\"result\": true}" : "{\"result\": 2}";
            // Order matters: "registerGroup/fail" also contains "egisterGroup/", so the 503 test
            // relies on this check coming first.
            if (path.contains("/fail")) {
                exchange.sendResponseHeaders(503, -1);
            } else if (path.contains("egisterGroup/")) {
                // Matches both registerGroup and unregisterGroup; -1 sends the status with no
                // body.
                exchange.sendResponseHeaders(204, -1);
            } else {
                byte[] body = json.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange, so the client's read returns.
            exchange.close();
        });
        server.start();
        // The root URL sends every call to the local server.
        api = new BelneViaApi.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
                .setRootUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .setApplicationName("BelneVia").build();
    }

    @After
    public void tearDown() {
        // stop(0) shuts down without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void requests_postToTheirPaths_andParseResults() throws Exception {
        // A 204 with no body gives a null result, and "reg 1" checks that a space is encoded as
        // %20.
        assertNull(api.registerGroup("reg 1").execute());
        api.unregisterGroup("reg1").execute();
        assertEquals(Integer.valueOf(2), api.sendToGroup("reg1", "Phone", "Laptop", "hi there", "60").execute().getResult());
        assertEquals(Integer.valueOf(2), api.sendSync("key7", "laptop", "http://h/d?id=1", "f9", "a b.pdf").execute().getResult());
        assertEquals(Integer.valueOf(2), api.sendSyncResponse("key7", "f9").execute().getResult());
        assertTrue(api.purchase("{\"order\":1}", "sig").execute().getResult());
        String v1 = "POST /belnevia/v1/";
        assertEquals(Arrays.asList(v1 + "registerGroup/reg%201", v1 + "unregisterGroup/reg1",
                v1 + "sendToGroup/reg1/Phone/Laptop/hi%20there/60",
                v1 + "sendSync/key7/laptop/http:%2F%2Fh%2Fd%3Fid=1/f9/a%20b.pdf",
                v1 + "sendSyncResponse/key7/f9", v1 + "purchase/%7B%22order%22:1%7D/sig"), requests);
    }

    @Test
    public void serverError_isAnIOException() throws Exception {
        try {
            api.registerGroup("fail").execute();
            // Reached only if execute returned normally despite the 503.
            fail();
        } catch (HttpResponseException e) {
            assertEquals(503, e.getStatusCode());
        }
        // A single recorded request shows the failing call was not retried.
        assertEquals(1, requests.size());
    }
}
