/*
 * Consumer bound to one topic, from which listeners receive messages.
 */
package com.jaltatia.util.messaging;

public interface TopicSubscriber
    extends MessageConsumer
{
    public Topic getTopic();
}
