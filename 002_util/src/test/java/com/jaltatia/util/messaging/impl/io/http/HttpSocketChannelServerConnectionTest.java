/*
 * Checks HTTP session connections served by SocketChannelMessagingService by writing raw HTTP/1.1
 * requests over plain java.net sockets and reading the server's answers. The tests cover three
 * cases: a POST naming an unknown session, a ReadableSelectorRunner that is given a channel
 * already closed before registration, and a keep-alive socket that moves from one session to
 * another. Each server test creates a HttpSessionServerResourceFactory, hands it to a service that
 * start() binds to a port in 18200-18299, and returns that port. In finally, the socket, then the
 * service, then the factory are shut down, so later tests can bind a port in the same range.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.RemoteDestination;
import com.jaltatia.util.messaging.impl.io.ReadableSelectorRunner;
import com.jaltatia.util.messaging.impl.io.SocketChannelMessagingService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HttpSocketChannelServerConnectionTest {

    @Test
    public void postForUnknownSessionIsAnswered401() throws Exception {
        // Content-Length 0 makes the headers the whole request, so the server must answer at once,
        // and the cookie names no session it knows.
        assertEquals("HTTP/1.1 401 Unauthorized", answerToPostForUnknownSession("0"));
    }

    @Test
    public void negativeContentLengthClosesTheConnection() throws Exception {
        // readLine gives null only when the stream ends before any line arrives, so a negative
        // length must close the connection without a status line.
        assertNull(answerToPostForUnknownSession("-1"));
    }

    // the server's first line, or null when it closes the connection
    private static String answerToPostForUnknownSession(String contentLength) throws Exception {
        HttpSessionServerResourceFactory factory = new HttpSessionServerResourceFactory("test-post", 1, 1, 0);
        SocketChannelMessagingService service = new SocketChannelMessagingService(factory, "18200-18299");
        Socket socket = new Socket("127.0.0.1", service.start("test-post"));
        try {
            // A server that neither answers nor closes then fails the test with a
            // SocketTimeoutException instead of hanging it.
            socket.setSoTimeout(5000);
            OutputStream os = socket.getOutputStream();
            // The blank line after Content-Length ends the headers, and the cookie carries
            // CONNTYPE=1 beside the session id.
            os.write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: SESSIONID=unknown;CONNTYPE=1\r\n" +
                      "Content-Length: " + contentLength + "\r\n\r\n").getBytes("US-ASCII"));
            os.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII")).readLine();
        } finally {
            socket.close();
            service.stop();
            factory.shutdown();
        }
    }

    /**
     * The polling loop below spins until the open channel gets a key, so the timeout turns a
     * runner that stopped serving after the closed channel into a failure.
     */
    @Test(timeout = 5000)
    public void channelClosedBeforeItsRegistrationLeavesTheSelectorServing() throws Exception {
        ReadableSelectorRunner runner = new ReadableSelectorRunner("test-closed", null);
        runner.start();
        SocketChannel closed = SocketChannel.open();
        closed.configureBlocking(false);
        // Registering a closed channel with a selector throws ClosedChannelException, and the
        // runner must survive that for the next registration.
        closed.close();
        SocketChannel open = SocketChannel.open();
        open.configureBlocking(false);
        try {
            runner.register(closed, SelectionKey.OP_READ, null);
            runner.register(open, SelectionKey.OP_READ, null);
            // register can return before the channel has a key on the runner's selector, so the
            // test polls keyFor until it is non-null.
            while (open.keyFor(runner.getSelector()) == null) {
                Thread.sleep(10);
            }
        } finally {
            open.close();
            runner.stop();
        }
    }

    /**
     * Builds a server-side session whose id is also the SESSIONID cookie value, with queues named
     * "in-" and "out-" plus the id, sharing the factory's session registry and scheduler; startup
     * runs before it is returned so requests can find it.
     */
    private static HttpSessionServerConnection startSession(HttpSessionServerResourceFactory factory, String id) throws Exception {
        HttpSessionServerConnection session = new HttpSessionServerConnection("client",
                new ServerSessionContext(id, null, null, null), factory.getSessions(),
                factory.createInboundQueue("in-" + id), factory.createOutboundQueue("out-" + id),
                factory.getScheduler());
        session.startup();
        return session;
    }

    /**
     * Reads one byte at a time from the raw stream and stops at the blank line, so no bytes after
     * the headers are consumed and a later read on the socket sees the next thing the server
     * sends; it returns only the status line, e.g. "HTTP/1.1 200 OK".
     */
    private static String request(Socket socket, String method, String sessionId) throws Exception {
        socket.setSoTimeout(5000);
        OutputStream os = socket.getOutputStream();
        os.write((method + " / HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: SESSIONID=" + sessionId +
                  "\r\nContent-Length: 0\r\n\r\n").getBytes("US-ASCII"));
        os.flush();
        InputStream is = socket.getInputStream();
        StringBuffer headers = new StringBuffer();
        while (!headers.toString().endsWith("\r\n\r\n")) {
            headers.append((char)is.read());
        }
        return headers.substring(0, headers.indexOf("\r\n"));
    }

    @Test
    public void lostSessionLeavesItsFormerInboundSocketToTheNextSession() throws Exception {
        HttpSessionServerResourceFactory factory = new HttpSessionServerResourceFactory("test-reuse", 1, 1, 0);
        SocketChannelMessagingService service = new SocketChannelMessagingService(factory, "18200-18299");
        int port = service.start("test-reuse");
        HttpSessionServerConnection first = startSession(factory, "first");
        HttpSessionServerConnection second = startSession(factory, "second");
        Socket outbound = new Socket("127.0.0.1", port);
        Socket reused = new Socket("127.0.0.1", port);
        try {
            // The GET for the first session goes on its own socket, and closing that socket later
            // is what ends the first session.
            assertEquals("HTTP/1.1 200 OK", request(outbound, "GET", "first"));
            assertEquals("HTTP/1.1 200 OK", request(reused, "POST", "first"));
            // a keep-alive socket is handed on to the next session's request, as the JDK's URL client does
            assertEquals("HTTP/1.1 200 OK", request(reused, "GET", "second"));
            outbound.close();
            // Closing the GET socket must bring the first session to LOST before the second
            // session is exercised.
            while (first.getState() != RemoteDestination.State.LOST) {
                Thread.sleep(10);
            }
            second.send(new MessageImpl("hello", "test", "chat", "hello body"));
            // The socket last used by the first session is now the second session's, and a read of
            // -1 would mean the server closed it together with the lost session.
            assertTrue("second session's socket closed", reused.getInputStream().read() != -1);
        } finally {
            reused.close();
            second.shutdown();
            first.shutdown();
            service.stop();
            factory.shutdown();
        }
    }
}
