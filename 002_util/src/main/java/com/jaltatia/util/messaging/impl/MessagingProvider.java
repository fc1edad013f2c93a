package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.manage.Managed;
import com.jaltatia.util.messaging.Destination;
import com.jaltatia.util.messaging.MessageConsumer;
import com.jaltatia.util.messaging.MessageProducer;
import com.jaltatia.util.messaging.Topic;
import com.jaltatia.util.messaging.TopicPublisher;
import com.jaltatia.util.messaging.TopicSubscriber;
import com.jaltatia.util.statemanagement.LifecycleState;

import java.util.Collection;

/**
 * Definition of the interface for a messaging system that acts as message
 * consumer, message producer and topic publisher, and gives access to
 * topics, topic subscribers and remote destinations.
 *
 */
public interface MessagingProvider extends MessageConsumer, MessageProducer, 
                                           TopicPublisher, Managed
{

    public static final String DEFAULT_TOPIC = "__default__";
    
    /**
     * States are fixed shared instances. The protected constructor means only this class and its
     * subclasses can create further states.
     */
    public static class State extends LifecycleState
    {
        protected State (String name)
        {
            super (name);
        }
        
        public static final State INITIALIZING = new State ("INITIALIZING");
        public static final State INITIALIZED = new State ("INITIALIZED");
        
        public static final State SHUTTING_DOWN = new State ("SHUTTING_DOWN");
        public static final State SHUTDOWN = new State ("SHUTDOWN");
    }
    
    /**
     * The current lifecycle state of the provider.
     */
    public State getState ();

    /**
     * Returns a topic for a given name.
     *
     * @param name -- topic name
     * @return -- a topic for a given name
     */
    public Topic getTopic (String name);

    /**
     * Returns all topics of the messaging system.
     *
     * @return -- topics of the messaging system
     */
    public Collection getTopics ();

    /**
     * Returns a topic subscriber for a given destination.
     *
     * @param destination -- destination entity to be serviced
     * @return -- a topic subscriber for a given destination
     */
    public TopicSubscriber getTopicSubscriber (Destination destination);

    /**
     * Return a destination for a given name.
     * 
     * @param name -- a name of the destination entity 
     * @return -- a destination entity for a given name
     */
    public Destination getRemoteDestination (String name);

    /**
     * Return a list of  all available destinations.
     * 
     * @return -- a list of all available destinations
     */
    public Collection getRemoteDestinations ();

}
