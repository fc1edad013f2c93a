/*
 * Runs a real HTTP session between a server connection and a client connection for each client
 * kind: NIO, NIO with the outbound flag, SCT and URL. Each kind runs plain, compressed and
 * encrypted. One server factory and one messaging service listen for the whole class, and one
 * client factory supplies sessions, queues, the scheduler, selectors and a thread group to every
 * case. Each case builds both ends from the same session id and key, sends one message each way,
 * and checks name and body at the other end's inbox. Two extra checks run only in the plain NIO
 * case.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.RandomGUID;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageConsumer;
import com.jaltatia.util.messaging.MessageListener;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.MessageTypeFilter;
import com.jaltatia.util.messaging.impl.io.SocketChannelController;
import com.jaltatia.util.messaging.impl.io.SocketChannelMessagingService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeTrue;

/**
 * The Parameterized runner runs each test once per array returned by cases(), passing the array to
 * the constructor.
 */
@RunWith(Parameterized.class)
public class HttpSessionMessagingTest {

    /**
     * These are shared by every case, created once in startServer and closed in stopServer.
     */
    private static HttpSessionServerResourceFactory _serverFactory;
    private static SocketChannelMessagingService _service;
    /**
     * The port the service actually bound, taken from the range given in startServer.
     */
    private static int _port;
    private static HttpSessionClientResourceFactory _clientFactory;

    private final String _kind;
    private final boolean _encrypted;
    private final boolean _compressed;

    /**
     * Twelve cases, three per kind, with encryption and compression never both on.
     */
    @Parameters(name = "{0} aes={1} gzip={2}")
    public static Collection cases() {
        Collection cases = new ArrayList();
        String[] kinds = {"NIO", "NIO+outbound", "SCT", "URL"};
        // keyed cases last: the JDK reuses URL keep-alive sockets, on which the server keeps a former session's key
        for (int i = 0; i < kinds.length; i++) {
            cases.add(new Object[] {kinds[i], Boolean.FALSE, Boolean.FALSE});
            cases.add(new Object[] {kinds[i], Boolean.FALSE, Boolean.TRUE});
            cases.add(new Object[] {kinds[i], Boolean.TRUE, Boolean.FALSE});
        }
        return cases;
    }

    public HttpSessionMessagingTest(String kind, Boolean encrypted, Boolean compressed) {
        _kind = kind;
        _encrypted = encrypted.booleanValue();
        _compressed = compressed.booleanValue();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        _serverFactory = new HttpSessionServerResourceFactory("test-server", 2, 2, 0);
        // The service listens on a port within 18100-18199, and start returns the port it got.
        _service = new SocketChannelMessagingService(_serverFactory, "18100-18199");
        _port = _service.start("test");
        _clientFactory = new HttpSessionClientResourceFactory("test-client", 2, 2, 0, 1);
        _clientFactory.startup();
    }

    @AfterClass
    public static void stopServer() {
        _clientFactory.shutdown();
        _service.stop();
        _serverFactory.shutdown();
    }

    /**
     * Copies every GENERIC message into a queue, so a test can wait for delivery with a bounded
     * poll; MessagingProviderImplTest uses it as well.
     */
    public static BlockingQueue inbox(MessageConsumer consumer) {
        final BlockingQueue inbox = new LinkedBlockingQueue();
        consumer.addMessageListener(new MessageListener() {
            public void onMessage(Message message) {
                inbox.add(message);
            }
        }, new MessageTypeFilter(Message.Type.GENERIC));
        return inbox;
    }

    private void sendAndCheck(HttpSessionConnection from, BlockingQueue to, String text) throws Exception {
        Message message = new MessageImpl(text, "test", "chat", text + " body");
        // Compression is set on each message from the case, so the compressed cases cover both
        // directions.
        message.setCompression(_compressed);
        from.send(message);
        // After five seconds, poll returns null, which assertNotNull reports together with the
        // text.
        Message received = (Message)to.poll(5, TimeUnit.SECONDS);
        assertNotNull(text + " not received", received);
        assertEquals(text, received.getName());
        assertEquals(text + " body", received.getBody());
    }

    @Test
    public void oneMessageEachWay() throws Exception {
        String id = new RandomGUID().toString();
        // Both ends get the same key, or null in the unencrypted cases.
        byte[] key = _encrypted ? ServerSessionContext.generateEncryptionKey() : null;
        HttpSessionServerConnection server = new HttpSessionServerConnection("client",
                new ServerSessionContext(id, key, null, null), _serverFactory.getSessions(),
                _serverFactory.createInboundQueue("in-" + id), _serverFactory.createOutboundQueue("out-" + id),
                _serverFactory.getScheduler());
        BlockingQueue serverInbox = inbox(server);
        server.startup();

        URI uri = new URI("http://127.0.0.1:" + _port + "/");
        ClientSessionContext context = new ClientSessionContext(id, key, uri, uri, ClientSessionContext.NO_HEARTBEAT);
        HttpSessionClientConnection client;
        // NIO clients take a selector from the factory, and the last boolean is true only for the
        // NIO+outbound kind.
        if (_kind.startsWith("NIO")) {
            client = new HttpSessionClientNIOConnection("server", context, _clientFactory.getSessions(),
                    _clientFactory.createInboundQueue("in-" + id), _clientFactory.createOutboundQueue("out-" + id),
                    _clientFactory.getScheduler(), _clientFactory.getSelectorIterator().next(), _kind.endsWith("outbound"));
        } else if (_kind.equals("SCT")) {
            client = new HttpSessionClientSCTConnection("server", context, _clientFactory.getSessions(),
                    _clientFactory.createInboundQueue("in-" + id), _clientFactory.createOutboundQueue("out-" + id),
                    _clientFactory.getScheduler(), _clientFactory.getThreadGroup());
        } else {
            client = new HttpSessionClientURLConnection("server", context, _clientFactory.getSessions(),
                    _clientFactory.createInboundQueue("in-" + id), _clientFactory.createOutboundQueue("out-" + id),
                    _clientFactory.getScheduler(), _clientFactory.getThreadGroup());
        }
        BlockingQueue clientInbox = inbox(client);
        client.startup();
        try {
            // Client to server first, then server to client, over the same session.
            sendAndCheck(client, serverInbox, "hello server");
            sendAndCheck(server, clientInbox, "hello client");
        } finally {
            client.shutdown();
            server.shutdown();
        }
    }

    /**
     * The timeout bounds the blocking accept and the readLine calls below.
     */
    @Test(timeout = 10000)
    public void uriWithoutPortSendsHostWithoutPort() throws Exception {
        // Runs once, in the plain NIO case; assumeTrue skips the other eleven cases.
        assumeTrue(_kind.equals("NIO") && !_encrypted && !_compressed);
        // Listens on a free port that is given to the context as its proxy URI, so the test can
        // read the raw request the client sends.
        ServerSocket proxy = new ServerSocket(0);
        String id = new RandomGUID().toString();
        // The target URI has no port, so the Host header is expected to carry none either.
        URI uri = new URI("http://127.0.0.1/");
        ClientSessionContext context = new ClientSessionContext(id, null, uri, uri,
                new URI("http://127.0.0.1:" + proxy.getLocalPort() + "/"), ClientSessionContext.NO_HEARTBEAT, 1);
        HttpSessionClientConnection client = new HttpSessionClientNIOConnection("server", context, _clientFactory.getSessions(),
                _clientFactory.createInboundQueue("in-" + id), _clientFactory.createOutboundQueue("out-" + id),
                _clientFactory.getScheduler(), _clientFactory.getSelectorIterator().next(), false);
        try {
            client.startup();
            Socket socket = proxy.accept();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            String line;
            // Skips request lines until the Host header is reached.
            while (!(line = reader.readLine()).startsWith("Host:")) {
            }
            // The Host header carries the bare address, with no port appended.
            assertEquals("Host: 127.0.0.1", line);
            socket.close();
        } finally {
            client.shutdown();
            proxy.close();
        }
    }

    @Test
    public void closingAChannelNeverConnectedClosesIt() throws Exception {
        assumeTrue(_kind.equals("NIO") && !_encrypted && !_compressed);
        // A controller created on a client selector, whose channel is never connected.
        SocketChannelController controller = new SocketChannelController(_clientFactory.getSelectorIterator().next(),
                SelectionKey.OP_READ, null);
        controller.close();
        // close() has to close the channel even though it never connected.
        assertFalse(controller.getSocketChannel().isOpen());
    }
}
