/*
 * Runs a server and a client messaging provider in one process, joined by an HTTP session over
 * localhost that both ends build with the same random id and key. Three latches order the run:
 * connected holds the client's send for up to 10 seconds until the session reports CONNECTED, and
 * done waits for the server to receive and the client to get the reply. closed waits for the
 * SHUTDOWN status before the client side stops. Only done decides whether the run passes.
 */
package com.jaltatia.util.example;

import com.jaltatia.util.RandomGUID;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageListener;
import com.jaltatia.util.messaging.impl.MessageImpl;
import com.jaltatia.util.messaging.impl.MessageTypeFilter;
import com.jaltatia.util.messaging.impl.MessagingProviderImpl;
import com.jaltatia.util.messaging.impl.RemoteDestination;
import com.jaltatia.util.messaging.impl.io.SocketChannelMessagingService;
import com.jaltatia.util.messaging.impl.io.http.ClientSessionContext;
import com.jaltatia.util.messaging.impl.io.http.HttpSessionClientNIOConnection;
import com.jaltatia.util.messaging.impl.io.http.HttpSessionClientResourceFactory;
import com.jaltatia.util.messaging.impl.io.http.HttpSessionServerConnection;
import com.jaltatia.util.messaging.impl.io.http.HttpSessionServerResourceFactory;
import com.jaltatia.util.messaging.impl.io.http.ServerSessionContext;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts a messaging server and a client on localhost, joined by an HTTP
 * session, and passes one message each way.
 */
public class MessagingExample {

    public static void main(String[] args) throws Exception {
        final CountDownLatch done = new CountDownLatch(2);
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);

        // Server: a port from the default range, one session with an AES key
        HttpSessionServerResourceFactory serverFactory = new HttpSessionServerResourceFactory("server", 1, 1, 0);
        SocketChannelMessagingService service = new SocketChannelMessagingService(serverFactory);
        // The port returned here is the one put into the client's URI below.
        int port = service.start("example");
        final MessagingProviderImpl server = new MessagingProviderImpl();
        server.startup();

        // This id and the key below go into both the server and the client context.
        String sessionId = new RandomGUID().toString();
        byte[] key = ServerSessionContext.generateEncryptionKey();
        // The server context gets null URIs, which SessionContext accepts; only the client context
        // carries URIs.
        HttpSessionServerConnection serverSession = new HttpSessionServerConnection("client",
                new ServerSessionContext(sessionId, key, null, null), serverFactory.getSessions(),
                serverFactory.createInboundQueue("server-in"), serverFactory.createOutboundQueue("server-out"),
                serverFactory.getScheduler());
        serverSession.startup();
        server.registerRemoteDestination(serverSession);

        // Client: joins the session over NIO
        HttpSessionClientResourceFactory clientFactory = new HttpSessionClientResourceFactory("client", 1, 1, 0, 1);
        clientFactory.startup();
        MessagingProviderImpl client = new MessagingProviderImpl();
        client.startup();

        // The same localhost URI serves as both the outbound and the inbound URI of the client.
        URI uri = new URI("http://127.0.0.1:" + port + "/");
        HttpSessionClientNIOConnection clientSession = new HttpSessionClientNIOConnection("server",
                new ClientSessionContext(sessionId, key, uri, uri, ClientSessionContext.NO_HEARTBEAT),
                clientFactory.getSessions(), clientFactory.createInboundQueue("client-in"),
                clientFactory.createOutboundQueue("client-out"), clientFactory.getScheduler(),
                clientFactory.getSelectorIterator().next(), false);
        client.registerRemoteDestination(clientSession);

        // The server answers what it gets; the client prints the answer
        server.addMessageListener(new MessageListener() {
            public void onMessage(Message message) {
                System.out.println("server received: " + message.getBody());
                // The reply goes out from inside the listener, and the client's GENERIC listener
                // counts done down a second time when it arrives.
                server.send(new MessageImpl("greeting", "server", "chat", "Hello from the server"));
                done.countDown();
            }
        }, new MessageTypeFilter(Message.Type.GENERIC));
        client.addMessageListener(new MessageListener() {
            public void onMessage(Message message) {
                System.out.println("client received: " + message.getBody());
                done.countDown();
            }
        }, new MessageTypeFilter(Message.Type.GENERIC));

        // The client follows the session's state
        client.addMessageListener(new MessageListener() {
            public void onMessage(Message message) {
                // Status messages are told apart by comparing their name with the state's string
                // form.
                if (RemoteDestination.State.CONNECTED.toString().equals(message.getName())) {
                    connected.countDown();
                } else if (RemoteDestination.State.SHUTDOWN.toString().equals(message.getName())) {
                    closed.countDown();
                }
            }
        }, new MessageTypeFilter(Message.Type.STATUS));

        // The listeners are in place before startup, so a CONNECTED status sent during startup
        // already has a receiver.
        clientSession.startup();
        // The await result is not checked; after 10 seconds the send goes ahead anyway.
        connected.await(10, TimeUnit.SECONDS);
        client.send(new MessageImpl("greeting", "client", "chat", "Hello from the client"));

        // True only if the server got the message and the client got the reply, both within 10
        // seconds.
        boolean passed = done.await(10, TimeUnit.SECONDS);

        // The server shuts down first; the client then waits up to 5 seconds for the SHUTDOWN
        // status before its own shutdown.
        server.shutdown();
        closed.await(5, TimeUnit.SECONDS);
        client.shutdown();
        service.stop();
        clientFactory.shutdown();
        serverFactory.shutdown();

        // The failure is thrown only after everything is stopped, so cleanup runs whether or not
        // the messages passed.
        if (!passed) {
            throw new IllegalStateException("Messages were not passed");
        }
    }
}
