/*
 * Tests how MessagingProviderImpl routes messages. Filters decide what a topic subscriber gets, a
 * dispatcher whose listeners clear it mid-dispatch must still reach every listener, and a remote
 * destination must stop feeding the provider once it is unregistered. The inbox helper from
 * HttpSessionMessagingTest turns each consumer into a BlockingQueue, which the last test polls
 * with a timeout.
 */
package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.RandomGUID;
import com.jaltatia.util.logging.LogFactory;
import com.jaltatia.util.messaging.Destination;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageListener;
import com.jaltatia.util.messaging.impl.io.http.HttpSessionMessagingTest;
import com.jaltatia.util.messaging.impl.io.http.HttpSessionServerConnection;
import com.jaltatia.util.messaging.impl.io.http.HttpSessionServerResourceFactory;
import com.jaltatia.util.messaging.impl.io.http.ServerSessionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MessagingProviderImplTest {

    /**
     * Builds a message for the given destination, with a desk property for the property filter to
     * match.
     */
    private static Message message(Message.Type type, String name, Object dest, String desk) {
        Message message = new MessageImpl(type, name, "feed", dest, null);
        message.setProperty("desk", desk);
        return message;
    }

    @Test
    public void subscriberGetsOnlyWhatPassesItsFilters() throws Exception {
        MessagingProviderImpl provider = new MessagingProviderImpl();
        provider.startup();
        Destination topic = provider.registerTopic("quotes");

        final List names = new ArrayList();
        // An aggregate of a type filter and a property filter: a message must be DATA_ADD and have
        // desk fx to reach the listener.
        MessagePropertyFilter propertyFilter = new MessagePropertyFilter();
        propertyFilter.addFilterProperty("desk", "fx");
        MessageAggregateFilter filter = new MessageAggregateFilter();
        filter.addFilter(new MessageTypeFilter(Message.Type.DATA_ADD));
        filter.addFilter(propertyFilter);
        provider.getTopicSubscriber(topic).addMessageListener(new MessageListener() {
            public void onMessage(Message message) {
                names.add(message.getName());
            }
        }, filter);

        // Only the first message meets all three conditions; each of the others differs in just
        // one of type, desk or destination.
        provider.publish(message(Message.Type.DATA_ADD, "passes", topic, "fx"));
        provider.publish(message(Message.Type.DATA_CHANGE, "other type", topic, "fx"));
        provider.publish(message(Message.Type.DATA_ADD, "other desk", topic, "bonds"));
        provider.publish(message(Message.Type.DATA_ADD, "other topic", "news", "fx"));
        provider.shutdown();

        List expected = new ArrayList();
        expected.add("passes");
        // This is checked after shutdown, and the list must then hold exactly the one name.
        assertEquals(expected, names);
    }

    @Test
    public void clearDuringDispatchStillReachesEveryListener() {
        // The dispatcher is used directly here, without a provider.
        final MessageDispatcherImpl dispatcher = new MessageDispatcherImpl(LogFactory.getLog("test"));
        final List names = new ArrayList();
        for (int i = 0; i < 2; i++) {
            final String name = "listener" + i;
            dispatcher.addListener(new MessageListener() {
                public void onMessage(Message message) {
                    names.add(name);
                    // Each listener empties the dispatcher while the dispatcher is calling it.
                    dispatcher.clear();
                }
            });
        }

        dispatcher.dispatch(new MessageImpl("hello", "client", "chat", null));

        // Both listeners ran, so the clear made inside the first call did not cut short the
        // dispatch already in progress.
        assertEquals(2, names.size());
    }

    @Test
    public void unregisteredRemoteDestinationNoLongerReachesListeners() throws Exception {
        // The server-side factory that supplies the sessions, queues and scheduler for the
        // connection below.
        HttpSessionServerResourceFactory factory = new HttpSessionServerResourceFactory("test", 1, 1, 0);
        factory.startup();
        // The connection is built by hand and never started, and receiveMessage is called on it
        // directly to feed in messages.
        HttpSessionServerConnection destination = new HttpSessionServerConnection("client",
                new ServerSessionContext(new RandomGUID().toString(), null, null, null), factory.getSessions(),
                factory.createInboundQueue("in"), factory.createOutboundQueue("out"), factory.getScheduler());
        MessagingProviderImpl provider = new MessagingProviderImpl();
        provider.startup();
        provider.registerRemoteDestination(destination);
        // provided collects what reaches the provider, and handed collects what the destination's
        // own listeners get.
        BlockingQueue provided = HttpSessionMessagingTest.inbox(provider);
        BlockingQueue handed = HttpSessionMessagingTest.inbox(destination);

        destination.receiveMessage(new MessageImpl("before", "client", "chat", null));
        assertEquals("before", ((Message)provided.poll(5, TimeUnit.SECONDS)).getName());
        assertEquals("before", ((Message)handed.poll(5, TimeUnit.SECONDS)).getName());
        // After unregistering, the destination keeps delivering to its own listeners, and both
        // later messages are read from handed before the provider is checked.
        provider.unregisterRemoteDestination(destination);
        destination.receiveMessage(new MessageImpl("after", "client", "chat", null));
        destination.receiveMessage(new MessageImpl("end", "client", "chat", null));
        assertEquals("after", ((Message)handed.poll(5, TimeUnit.SECONDS)).getName());
        assertEquals("end", ((Message)handed.poll(5, TimeUnit.SECONDS)).getName());
        provider.shutdown();
        factory.shutdown();

        // A non-blocking poll: no message sent after unregistering reached the provider.
        assertNull(provided.poll());
    }
}
