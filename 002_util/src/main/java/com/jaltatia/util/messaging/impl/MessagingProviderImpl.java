/*
 * Routes messages between named in-process topics and registered remote destinations, all under a
 * simple lifecycle state. Publishing looks up the handler for a message's destination and
 * dispatches through it, then also dispatches to a default topic, so listeners added directly to
 * the provider see every published message. Sending goes the other way: the message is handed to
 * each registered remote destination, and each destination carries a listener that republishes
 * anything it receives through this provider's publish. Publish and send throw until startup() has
 * moved the state to INITIALIZED. The topic and remote-destination maps are guarded by locking on
 * the maps themselves, and the state has its own lock.
 */
package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;
import com.jaltatia.util.manage.ManagedStartupException;
import com.jaltatia.util.messaging.Destination;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageFilter;
import com.jaltatia.util.messaging.MessageListener;
import com.jaltatia.util.messaging.Topic;
import com.jaltatia.util.messaging.TopicPublisher;
import com.jaltatia.util.messaging.TopicSubscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessagingProviderImpl implements MessagingProvider {

    /**
     * The logger for use by this class.
     */
    private final Log _logger = LogFactory.getLog(getClass().getName());

    /**
     * Topic name to TopicHandler, seeded with the default handler; lookups cast the values to
     * TopicSubscriber or TopicPublisher, both of which TopicHandler implements.
     */
    private final Map _topicHandlers;
    /**
     * Held in a field as well as in the map, so publishSingleMessage still copies to it and
     * addMessageListener still reaches it even if its map entry is removed.
     */
    private final TopicHandler  _defaultTopicHandler;
    /**
     * Remote destinations keyed by getName(); this map's monitor also guards
     * _remoteDestinationListeners.
     */
    private final Map _remoteDestinations;
    /**
     * Listener attached to each remote destination, under the same key, so unregistering can
     * detach that exact instance.
     */
    private final Map _remoteDestinationListeners;


    /**
     * The current state of this Messaging Provider
     */
    private State _state;

    /**
     * The <code>Object</code> used as the lock for the state variable.
     */
    private final Object _stateLock = new Object();

    ////////////////////////////////////////////////////////////////
    //                    Constructors
    ////////////////////////////////////////////////////////////////

    public MessagingProviderImpl() {
        // Publish and send are rejected in this state until startup() runs.
        _state = State.INITIALIZING;

        _topicHandlers = new HashMap();
        _defaultTopicHandler = new TopicHandler("__default__", getLogger());
        // Keyed by the name its own topic reports, so name lookups such as getTopicSubscriber can
        // return the default handler.
        _topicHandlers.put(_defaultTopicHandler.getTopic().getName(), _defaultTopicHandler);

        _remoteDestinations = new HashMap();
        _remoteDestinationListeners = new HashMap();
    }



    ////////////////////////////////////////////////////////////////
    //          Startup / Shutdown Management Methods
    ////////////////////////////////////////////////////////////////
    public void startup() throws ManagedStartupException {
        // Just set the state to initialized
        if (getState() == State.INITIALIZING) {
            // Only INITIALIZING moves forward; a second call, or a call after shutdown, changes
            // nothing, so a shut-down provider is not restarted.
            setState(State.INITIALIZED);
        }
    }

    public void shutdown() {
        // Skipped once SHUTDOWN is reached; a call made while another is still SHUTTING_DOWN
        // repeats the teardown.
        if (getState() != State.SHUTDOWN) {
            // Set first so that publish and send throw IllegalStateException while destinations
            // are being torn down.
            setState(State.SHUTTING_DOWN);

            // Holding this lock stops registration and unregistration during teardown;
            // getRemoteDestinations takes the same monitor again, which Java allows because
            // monitors are reentrant.
            synchronized(_remoteDestinations) {
                // Only the listener map is cleared; the destinations stay in _remoteDestinations.
                _remoteDestinationListeners.clear();

                Iterator iRemoteDestinations = getRemoteDestinations().iterator();
                while (iRemoteDestinations.hasNext()) {
                    RemoteDestination remoteDestination = (RemoteDestination)iRemoteDestinations.next();
                    try {
                        remoteDestination.shutdown();
                    }
                    catch (Throwable th) {
                        // A failing destination is logged and the loop goes on, so the remaining
                        // destinations are still shut down.
                        handleThrowable(th);
                    }
                }
            }

            setState(State.SHUTDOWN);
        }
    }

    public State getState() {
        synchronized (_stateLock) {
            return _state;
        }
    }

    /**
     * Reading, swapping and logging happen under one lock, so the returned previous state is the
     * one actually replaced.
     */
    protected State setState(State state) {
        synchronized (_stateLock) {
            State oldState = _state;
            _state = state;

            if (getLogger().isInfoEnabled()) {
                getLogger().info("setState() " + oldState + " --> " + _state);
            }

            return oldState;
        }
    }



    ////////////////////////////////////////////////////////////////
    //                  Topic Related Methods
    ////////////////////////////////////////////////////////////////
    public Topic getTopic(String name) {
        synchronized (_topicHandlers) {
            TopicHandler topicHandler = (TopicHandler)_topicHandlers.get(name);
            // Returns null for an unknown name rather than throwing.
            return (topicHandler == null ? null : topicHandler.getTopic());
        }
    }

    public Collection getTopics() {
        Collection topics;

        synchronized (_topicHandlers) {
            // Builds a copy under the lock, so callers can iterate it freely; the default topic is
            // included.
            topics = new ArrayList(_topicHandlers.size());
            Iterator iTopicHandlers = _topicHandlers.entrySet().iterator();
            while (iTopicHandlers.hasNext()) {
                Map.Entry entry = (Map.Entry) iTopicHandlers.next();
                topics.add(((TopicHandler)entry.getValue()).getTopic());
            }
        }

        return topics;
    }

    public TopicSubscriber getTopicSubscriber(Destination topic) {
        synchronized (_topicHandlers) {
            // Matches on the name alone, so any Destination with a registered name finds the
            // handler; returns null when none matches and throws NullPointerException on a null
            // argument.
            return (TopicSubscriber)_topicHandlers.get(topic.getName());
        }
    }

    protected TopicPublisher getTopicPublisher(Destination topic) {
        synchronized (_topicHandlers) {
            return (TopicPublisher)_topicHandlers.get(topic.getName());
        }
    }


    ////////////////////////////////////////////////////////////////
    //              Remote Destination Related Methods
    ////////////////////////////////////////////////////////////////
    public Destination getRemoteDestination(String name) {
        synchronized (_remoteDestinations) {
            // Returns null when no destination has that name.
            return (RemoteDestination)_remoteDestinations.get(name);
        }
    }

    public Collection getRemoteDestinations() {
        synchronized (_remoteDestinations) {
            // The copy lets send and shutdown iterate without holding the lock across calls into
            // each destination.
            return new ArrayList(_remoteDestinations.values());
        }
    }


    ////////////////////////////////////////////////////////////////
    //          Message Subscriber Management Methods
    ////////////////////////////////////////////////////////////////
    public void addMessageListener(MessageListener listener) {
        // Listeners added here hang on the default topic, which receives a copy of every message
        // published through publishSingleMessage.
        _defaultTopicHandler.addMessageListener(listener);
    }

    public void addMessageListener(MessageListener listener,
                                   MessageFilter filter) {
        _defaultTopicHandler.addMessageListener(listener, filter);
    }

    public void removeMessageListener(MessageListener listener) {
        _defaultTopicHandler.removeMessageListener(listener);
    }

    ////////////////////////////////////////////////////////////////
    //              Message Sending Methods
    ////////////////////////////////////////////////////////////////
    protected void send(Message message, Destination remoteDestination) {
        // State is checked for each destination separately, so a message sent through
        // send(Message) fails on the first destination if the provider is not INITIALIZED.
        if (getState() != State.INITIALIZED) {
            throw new IllegalStateException("Cannot Send Message " + message +
                    ", Current State = " + getState());
        }

        // The cast sits outside the try, so a destination that is not a RemoteDestination throws
        // ClassCastException to the caller instead of being logged.
        RemoteDestination rd = (RemoteDestination)remoteDestination;
        try {
            rd.send(message);
        }
        catch (Throwable th) {
            // Delivery failures are logged and not rethrown, so one destination's failure does not
            // stop the fan-out in send(Message).
            handleThrowable(th);
        }
    }

    public void send(Message message) {
        // With no destinations registered nothing is checked or thrown, even before startup.
        Iterator iRemoteDestinations = getRemoteDestinations().iterator();
        while (iRemoteDestinations.hasNext()) {
            RemoteDestination remoteDestination = (RemoteDestination)iRemoteDestinations.next();
            send(message, remoteDestination);
        }
    }

    public void publish(Message message) {
        // Null and non-compound messages are published as they are; for a compound message whose
        // body is a List, each element that is a Message is published on its own.
        if ((message == null) || (message.getType() != Message.Type.COMPOUND)) {
            publishSingleMessage(message);
        }
        else if (message.getBody() instanceof List){
            Iterator iMessages = ((List)message.getBody()).iterator();
            while (iMessages.hasNext()) {
                Object obj = iMessages.next();
                if (obj instanceof Message) {
                    // For example, a body of [m1, "x", m2] publishes m1 and m2 and skips "x"; a
                    // compound element is published whole, without being flattened further.
                    publishSingleMessage((Message)obj);
                }
            }
        }  else {
            // A compound message whose body is not a List is published unchanged.
            publishSingleMessage(message);
        }
    }

    protected void publishSingleMessage(Message message) {
        // Publish to the Destination
        TopicPublisher topicPublisher = getTopicPublisher((Destination)message.getDestination());
        // An unknown topic is only logged at debug level; the message still reaches the default
        // topic below.
        if (topicPublisher != null ) {
            publish(message, topicPublisher);
        } else {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Topic '" + message.getDestination() + "' not found");
            }
        }

        // Publish to default also.
        if (topicPublisher != _defaultTopicHandler) {
            // A message addressed to a registered topic "orders" is dispatched twice, once to that
            // handler and once to the default; a message addressed to the default topic itself is
            // dispatched only once.
            publish(message, _defaultTopicHandler);
        }
    }

    protected void publish(Message message, TopicPublisher topicPublisher) {
        // Checked on each dispatch, so a message sent to a named topic passes this check twice,
        // once per handler.
        if (getState() != State.INITIALIZED) {
            throw new IllegalStateException("Cannot Publish Message " + message +
                    ", Current State = " + getState());
        }

        topicPublisher.publish(message);
    }


    ////////////////////////////////////////////////////////////////
    //              Topic Registration Methods
    ////////////////////////////////////////////////////////////////
    public Topic getTopic() {
        return _defaultTopicHandler.getTopic();
    }

    /**
     * Registering is idempotent: an existing name returns its existing topic, and the listeners
     * already on it are kept.
     */
    public Destination registerTopic(String name) {
        if (name == null) {
            throw new NullPointerException("Null parameter");
        }

        synchronized (_topicHandlers) {
            TopicHandler topicHandler = (TopicHandler)_topicHandlers.get(name);

            if (topicHandler == null) {
                topicHandler = new TopicHandler(name, getLogger());
                _topicHandlers.put(name, topicHandler);

                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Regitered topic '" + name + "'");
                }
            }

            return topicHandler.getTopic();
        }
    }

    protected boolean unregisterTopic(String name) {
        if (name != null) {
            synchronized (_topicHandlers) {
                // Removing a handler stops its listeners from receiving messages. Removing
                // "__default__" drops it from lookups only, because publishing reaches the default
                // handler through its field.
                Object removedTopicHandler = _topicHandlers.remove(name);
                if (removedTopicHandler != null) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("Unregitered topic '" + name + "'");
                    }

                    return true;
                }
            }
        }

        // Returns false for a null or unknown name.
        return false;
    }

    public boolean unregisterTopic(Destination topic) {
        // Throws NullPointerException when topic is null.
        return unregisterTopic(topic.getName());
    }


    ////////////////////////////////////////////////////////////////
    //          Remote Destination Registration Methods
    ////////////////////////////////////////////////////////////////
    public boolean registerRemoteDestination(RemoteDestination remoteDest) {
        if (remoteDest == null) {
            throw new NullPointerException("Null parameter");
        }

        synchronized (_remoteDestinations) {
            // A duplicate name returns false and leaves the existing destination and its listener
            // in place.
            if (_remoteDestinations.containsKey(remoteDest.getName()) == false) {
                // The listener republishes through this provider, so messages arriving from the
                // remote side reach the matching local topic and the default topic.
                RemoteDestinationListener listener =
                    new RemoteDestinationListener(remoteDest.getName(), this, getLogger());

                // The listener is attached before either map records the destination; both maps
                // stay under the same key.
                remoteDest.addMessageListener(listener);
                _remoteDestinations.put(remoteDest.getName(), remoteDest);
                _remoteDestinationListeners.put(remoteDest.getName(), listener);


                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Regitered remote destination '" +
                            remoteDest.getName() + "'");
                }

                return true;
            }
        }

        return false;
    }

    public boolean unregisterRemoteDestination(RemoteDestination remoteDest) {
        if (remoteDest != null) {
            synchronized (_remoteDestinations) {
                // Removal is by name; the stored listener is then detached from the object passed
                // in, which need not be the instance that was registered.
                Object removedRemoteDest = _remoteDestinations.remove(remoteDest.getName());
                if (removedRemoteDest != null) {
                    remoteDest.removeMessageListener((MessageListener)_remoteDestinationListeners.remove(remoteDest.getName()));

                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("Unregitered remote destination '" +
                                remoteDest.getName() + "'");
                    }

                    return true;
                }
            }
        }

        return false;
    }



    ////////////////////////////////////////////////////////////////
    //          Miscellaneous Private / Protected Methods
    ////////////////////////////////////////////////////////////////
    protected Log getLogger() {
        return _logger;
    }

    protected void handleThrowable(Throwable th) {
        // Logs at error level only; the throwable is never rethrown.
        if (getLogger().isErrorEnabled()) {
            getLogger().error("Cought Unhandled Exception", th);
        }
    }



    ////////////////////////////////////////////////////////////////
    //          Inner Class To Hold Topic Details
    ////////////////////////////////////////////////////////////////

    /**
     * <p><b><i>Implementation Notes:</i></b><br>
     *    This class allows for any Object to be used as the 'name' of a topic.
     * </P>
     */
    public static class TopicImpl extends DestinationImpl implements Topic {
        public TopicImpl(Object dest) {
            super(dest);
        }
    }



    ////////////////////////////////////////////////////////////////
    //      Handler to Associate Subscribers with a Topic
    ////////////////////////////////////////////////////////////////
    private static class TopicHandler implements TopicSubscriber, TopicPublisher {
        /**
         * Implements both the subscriber and publisher interfaces, so one map entry serves
         * getTopicSubscriber and getTopicPublisher.
         */
        private final Topic _topic;
        private final MessageDispatcher _dispatcher;
        private final Log _logger;

        ////////////////////////////////////////////////////////////////
        //                        Constructor
        ////////////////////////////////////////////////////////////////
        private TopicHandler(String name, Log logger) {
            _topic = new TopicImpl(name);
            _logger = logger;
            // Each topic has its own dispatcher, so listeners on one topic never see another
            // topic's dispatches.
            _dispatcher = new MessageDispatcherImpl(_logger);
        }



        ////////////////////////////////////////////////////////////////
        //                      Topic Methods
        ////////////////////////////////////////////////////////////////
        public Topic getTopic() {
            return _topic;
        }


        ////////////////////////////////////////////////////////////////
        //           Message Listener and Sender Methods
        ////////////////////////////////////////////////////////////////
        public void addMessageListener(MessageListener listener) {
            _dispatcher.addListener(listener);
        }

        public void addMessageListener(MessageListener listener, MessageFilter filter) {
            _dispatcher.addListener(listener, filter);
        }

        public void removeMessageListener(MessageListener listener) {
            _dispatcher.removeListener(listener);
        }

        public void send(Message message) {
            // Sending to a topic is the same as publishing to it: a local dispatch with no state
            // check.
            publish(message);
        }

        public void publish(Message message) {
            if (getLogger().isTraceEnabled()) {
                getLogger().trace("Publishing Message " + message +
                        " to Topic '" + _topic + "'");
            }

            _dispatcher.dispatch(message);
        }


        ////////////////////////////////////////////////////////////////
        //                       Helper Methods
        ////////////////////////////////////////////////////////////////
        private Log getLogger() {
            return _logger;
        }
    }



    ////////////////////////////////////////////////////////////////
    //           Remote Destination Message Listener
    ////////////////////////////////////////////////////////////////
    public static class RemoteDestinationListener implements MessageListener {
        /**
         * Used only in the trace message of onMessage.
         */
        String _remoteDestinationName;
        private final TopicPublisher _topicPublisher;
        private final Log _logger;

        private RemoteDestinationListener(String remoteDestinationName,
                                          TopicPublisher topicPublisher,
                                          Log logger) {
            _remoteDestinationName = remoteDestinationName;
            _topicPublisher = topicPublisher;
            _logger = logger;
        }

        public void onMessage(Message message) {
            if (getLogger().isTraceEnabled()) {
                getLogger().trace("Received Message " + message +
                        " from Remote Destination '" + _remoteDestinationName + "'");
            }

            // The publisher here is the owning provider, so incoming messages take the full
            // publish path, including its state check and the flattening of compound messages.
            _topicPublisher.publish(message);
        }

        private Log getLogger() {
            return _logger;
        }
    }
}
