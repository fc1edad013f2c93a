package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.messaging.Destination;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MessagingProviderImplTest {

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

        provider.publish(message(Message.Type.DATA_ADD, "passes", topic, "fx"));
        provider.publish(message(Message.Type.DATA_CHANGE, "other type", topic, "fx"));
        provider.publish(message(Message.Type.DATA_ADD, "other desk", topic, "bonds"));
        provider.publish(message(Message.Type.DATA_ADD, "other topic", "news", "fx"));
        provider.shutdown();

        List expected = new ArrayList();
        expected.add("passes");
        assertEquals(expected, names);
    }
}
