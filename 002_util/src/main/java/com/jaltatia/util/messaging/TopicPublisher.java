/*
 * Producer bound to one topic, with a publish call beside send.
 */
package com.jaltatia.util.messaging;

public interface TopicPublisher
    extends MessageProducer
{
    public Topic getTopic();
    public void publish( Message message );
}
