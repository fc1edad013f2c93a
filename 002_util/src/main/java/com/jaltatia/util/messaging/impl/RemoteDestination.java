/*
 * Defines the contract for a remote end point that the messaging provider both sends to and
 * receives from, and that is started and shut down as a managed component with its own lifecycle
 * state.
 */
package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.manage.Managed;
import com.jaltatia.util.messaging.Destination;
import com.jaltatia.util.messaging.MessageConsumer;
import com.jaltatia.util.messaging.MessageProducer;
import com.jaltatia.util.statemanagement.LifecycleState;

public interface RemoteDestination extends Destination,
                                           MessageConsumer,
                                           MessageProducer,
                                           Managed {

    /**
     * Adds seven named lifecycle constants to LifecycleState; the constructor is protected, so
     * subclasses can define further states.
     */
    public static class State extends LifecycleState {
        protected State(String name) {
            super(name);
        }

        public static final State INITIALIZING    = new State("INITIALIZING");
        public static final State INITIALIZED     = new State("INITIALIZED");
        public static final State CONNECTED       = new State("CONNECTED");
        public static final State LOST            = new State("LOST");
        public static final State DISCONNECTED    = new State("DISCONNECTED");
        public static final State SHUTTING_DOWN   = new State("SHUTTING_DOWN");
        public static final State SHUTDOWN        = new State("SHUTDOWN");
    }

    State getState();

    /**
     * Sets the context object used at startup; setShutdownContext plays the same role for
     * shutdown.
     */
    void setStartupContext(Object context);

    void setShutdownContext(Object context);
}
