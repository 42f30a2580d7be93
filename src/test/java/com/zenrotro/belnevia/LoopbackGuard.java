/*
 * Construction installs the guard at once, so every connection made through the default
 * ProxySelector is rerouted from then on. close() puts back the selector that was current at
 * construction and closes the listening socket, which ends the serve loop. Tests read refused
 * after the code under test has run, and each accepted connection adds one entry.
 */
package com.zenrotro.belnevia;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps a test's HTTP(S) on loopback: requests for any host but 127.0.0.1/localhost go to a proxy
 * on loopback that records their request line (e.g. "CONNECT fcm.googleapis.com:443 HTTP/1.1")
 * and refuses them with 403, so a job that gets as far as a server the code names ends there.
 */
public final class LoopbackGuard extends ProxySelector implements Closeable {
    /**
     * The list is synchronized because the serve thread adds to it while the test thread reads it.
     * An entry is null when a client closed the connection before sending a full line.
     */
    public final List<String> refused = Collections.synchronizedList(new ArrayList<>());
    /**
     * Because this is captured at construction, nested guards restore the right selector only if
     * they are closed in the reverse order of creation.
     */
    private final ProxySelector previous = ProxySelector.getDefault();
    private final ServerSocket server;
    private final Proxy proxy;

    public LoopbackGuard() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 50 holds pending connections while
        // the single thread is busy with one.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        Thread thread = new Thread(this::serve, "loopback-guard");
        // The thread is a daemon so a guard that is never closed does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        ProxySelector.setDefault(this);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                // The read timeout stops a client that connects and never sends from blocking the
                // only serve thread for good. The timeout throws, the catch swallows it, and the
                // loop accepts the next connection.
                socket.setSoTimeout(5000);
                // Only the first line is read. Whatever follows it is never consumed before the
                // 403 is written and the socket closes.
                refused.add(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine());
                socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public List<Proxy> select(URI uri) {
        String host = uri.getHost();
        return Collections.singletonList("127.0.0.1".equals(host) || "localhost".equals(host) ? Proxy.NO_PROXY : proxy);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(previous);
        // Once the socket is closed, the blocked accept() in serve throws, the catch swallows it,
        // and isClosed() ends the loop.
        server.close();
    }
}
