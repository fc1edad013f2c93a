/*
 * Base for a remote endpoint that buffers outbound messages in a store and drives delivery by
 * placing subclass-supplied work items on an outbound work queue, while inbound messages are
 * screened for duplicate ids and wrapped in inbound work items on an inbound queue. Connection
 * state is held under _stateLock and read through small accessors. doStartup appends a startup
 * status message while still initializing, and doShutdown appends a shutdown status message, waits
 * for the outbound work item, then stops both queues and empties the stores. Subclasses supply the
 * three Runnable work items; the outbound ones are created once and queued as the same instance
 * each time.
 */
package com.jaltatia.util.messaging.impl;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.jaltatia.util.concurrent.WorkItemQueue;
import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;
import com.jaltatia.util.manage.ManagedStartupException;
import com.jaltatia.util.messaging.Destination;
import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageFilter;
import com.jaltatia.util.messaging.MessageListener;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class AbstractRemoteDestination
    extends DestinationImpl
    implements RemoteDestination
{
    /**
     * Name given to the status message that doStartup appends.
     */
    public static final String STARTUP_MESSAGE_NAME = "WELCOME";

    /**
     * Default wait handed to enqueueAndWait when the shutdown message is sent.
     */
    public static final long DEFAULT_BLOCKING_OPERATION_TIMEOUT = 3000L;

    /**
     * Capacity of the recent-id list used for duplicate detection, so the last 10 distinct ids are
     * remembered.
     */
    protected static final int DEFAULT_INBOUND_REG_LIST_SIZE = 10;
    /**
     * Capacity of the backup store, so at most 3 messages are kept there.
     */
    protected static final int DEFAULT_OUTBOUND_BACKUP_SIZE = 3;

    /**
     * Destination that every status message is addressed to; set to null by doShutdown.
     */
    private Destination _defaultTopic;
    /**
     * Fans inbound messages out to the registered listeners, each with an optional filter.
     */
    private MessageDispatcher _dispatcher;
    /**
     * Extra info attached to the startup message; while it is null, doStartup appends nothing.
     */
    protected Object _startupContextObj;
    /**
     * Extra info attached to the shutdown message; null is allowed and passed as is.
     */
    protected Object _shutdownContextObj;
    /**
     * Wait passed to fireOutboundWorkItem during shutdown; a negative value makes that wait
     * unbounded.
     */
    protected long _sendShutdownTimeout;
    /**
     * Message queues:
     * Inbound - messages received, being processed
     * by the user level message listeners.
     * Outbound - messages to be sent to the destination.
     */
    protected WorkItemQueue _outboundQueue;
    /**
     * FIFO of outbound messages not yet handed on; sendMessage appends here before it fires the
     * outbound work item.
     */
    protected OutboundQueueStore _outboundStore;
    protected OutboundBackupStore _outboundBackupStore;
    /**
     * Created once in the constructor, so every fire queues this same instance.
     */
    protected Runnable _outboundWorkItem;
    protected Runnable _outboundRecoveryWorkItem;

    ////////////////////////
    //   Incoming message stream
    ////////////////////////
    /**
     * Queue of inbound messages is used to form a working queue to encapsulate
     * messages for distribution to the (set of) message listeners.
     */
    protected WorkItemQueue _inboundQueue;
    /**
     * Ids of recently received messages, checked and updated by receiveMessage.
     */
    protected InboundDuplicatesList _inboundDuplicatesList;

    /**
     * Current lifecycle state; all reads and writes after construction go through getState,
     * setState, isInitialized and isConnected, each holding _stateLock.
     */
    private State _state;
    protected final Object _stateLock;

    private final Log _logger;

    /**
     * The abstract work item factories are called from this constructor, so a subclass override
     * runs before that subclass's own fields are initialized. A null topic or queue fails with
     * NullPointerException, though the logger and state are already set by then.
     */
    public AbstractRemoteDestination( String name,
        Destination defaultTopic,
        WorkItemQueue inQueue, WorkItemQueue outQueue )
    {
        super( name );
        _logger = LogFactory.getLog( getClass().getName() );
        _stateLock = new Object();
        _state = State.INITIALIZING;

        // Checked before any field that depends on the queues is built, so a failed check leaves
        // nothing half wired.
        if ( defaultTopic == null )
            throw new NullPointerException( "defaultTopic" );
        if ( outQueue == null )
            throw new NullPointerException( "outboundQueue" );
        if ( inQueue == null )
            throw new NullPointerException( "inboundQueue" );

        ////////////////////////
        //   Outgoing message stream
        ////////////////////////
        _outboundQueue = outQueue;
        // Each destination owns its own stores; only the two work queues come from the caller.
        _outboundStore = new OutboundQueueStore();
        _outboundBackupStore = new OutboundBackupStore( DEFAULT_OUTBOUND_BACKUP_SIZE );
        _outboundWorkItem = createOutboundWorkItem();
        _outboundRecoveryWorkItem = createOutboundRecoveryWorkItem();

        _inboundQueue = inQueue;
        _inboundDuplicatesList = new InboundDuplicatesList( DEFAULT_INBOUND_REG_LIST_SIZE );
        _dispatcher =
            new MessageDispatcherImpl( _logger );
        _defaultTopic = defaultTopic;
        // Shutdown waits are bounded by default and can be changed by subclasses through this
        // protected field.
        _sendShutdownTimeout = DEFAULT_BLOCKING_OPERATION_TIMEOUT;
        _startupContextObj = null;
        _shutdownContextObj = null;
    }

    /**
     * Acts only while INITIALIZING and with a startup context set; the message is only appended to
     * the store, and no work item is fired here, so it waits for the next fire. A refused append
     * is rethrown as ManagedStartupException.
     */
    protected void doStartup()
        throws ManagedStartupException
    {
        if ( this.getState() == State.INITIALIZING &&
            _startupContextObj != null )
        {
            try
            {
                getOutboundStore().addLast( createDestinationStartupMessage( _startupContextObj ) );
            }
            catch ( InterruptedException ie )
            {
                throw new ManagedStartupException( ie );
            }
        }
    }

    /**
     * Does nothing once the state is SHUTDOWN. The shutdown message is sent only from INITIALIZED,
     * CONNECTED or LOST, and the bounded wait for the outbound work item comes before the queues
     * are stopped below, giving that item up to _sendShutdownTimeout to run.
     */
    protected void doShutdown()
    {
        if ( this.getState() != State.SHUTDOWN )
        {
            if ( isInitialized() )
            {
                try
                {
                    getOutboundStore().addLast( createDestinationShutdownMessage( _shutdownContextObj ) );
                    fireOutboundWorkItem( _sendShutdownTimeout );
                }
                catch ( InterruptedException ie )
                {
                    handleThrowable( ie );
                }
            }
            // The state is left at SHUTTING_DOWN here; nothing in this method moves it on to
            // SHUTDOWN.
            if ( this.getState() != State.SHUTTING_DOWN )
                setState( State.SHUTTING_DOWN );

            /*
            * Shutdown the queues and clear the stores.
            */
            _outboundQueue.shutdownNow();
            // After this the queue accessors return null and the default topic is gone, so status
            // messages built later carry a null destination.
            _outboundQueue = null;
            _outboundStore.clear();
            _outboundBackupStore.clear();

            _inboundQueue.shutdownNow();
            _inboundQueue = null;
            _inboundDuplicatesList.clear();

            _defaultTopic = null;
        }
    }

    /**
     * Read only by doStartup, so it must be set before startup to have any effect.
     */
    public void setStartupContext( Object startupContext )
    {
        _startupContextObj = startupContext;
    }

    /**
     * Read only by doShutdown, so it must be set before shutdown to have any effect.
     */
    public void setShutdownContext( Object shutdownContext )
    {
        _shutdownContextObj = shutdownContext;
    }

    /**
     * Reading under the same lock as setState makes the latest written state visible to any
     * thread.
     */
    public State getState()
    {
        // Read under the lock so the latest state is visible
        State state;

        synchronized ( _stateLock )
        {
            state = _state;
        }

        return state;
    }

    /**
     * Swaps the state and returns the previous one; logging inside the lock keeps the logged
     * transitions in the order they happened.
     */
    protected State setState( State state )
    {
        State oldState;

        synchronized ( _stateLock )
        {
            oldState = _state;
            _state = state;

            if ( getLogger().isInfoEnabled() )
            {
                getLogger().info(
                    "setState() " + oldState + " --> " + _state );
            }
        }

        return oldState;
    }

    /**
     * True for INITIALIZED, CONNECTED and LOST; INITIALIZING, SHUTTING_DOWN, DISCONNECTED and any
     * other state give false.
     */
    protected boolean isInitialized()
    {
        boolean result;
        synchronized ( _stateLock )
        {
            result = _state == State.INITIALIZED ||
                _state == State.CONNECTED ||
                _state == State.LOST;
        }

        return result;
    }

    /**
     * True only in CONNECTED; a LOST destination still counts as initialized but not connected.
     */
    protected boolean isConnected()
    {
        boolean result;
        synchronized ( _stateLock )
        {
            result = _state == State.CONNECTED;
        }

        return result;
    }

    public void addMessageListener( MessageListener listener )
    {
        _dispatcher.addListener( listener );
    }

    public void addMessageListener( MessageListener listener,
        MessageFilter filter )
    {
        _dispatcher.addListener( listener, filter );
    }

    public void removeMessageListener( MessageListener listener )
    {
        _dispatcher.removeListener( listener );
    }

    /**
     * A null message and a refused or interrupted append both end up as false from sendMessage,
     * and both surface here as IllegalStateException naming the current state.
     */
    public void send( Message message )
    {
        if ( !sendMessage( message ) )
            throw new IllegalStateException( "Illegal state: " + getState() );
    }

    /**
     * Does no state check of its own. If fireOutboundWorkItem is interrupted after the append
     * succeeded, the message stays in the store while false is returned; a null message returns
     * false at once.
     */
    protected boolean sendMessage( Message message )
    {
        if ( message != null )
        {
            try
            {
                getOutboundStore().addLast( message );
                fireOutboundWorkItem();
                return true;
            }
            catch ( InterruptedException ie )
            {
                handleThrowable( ie );
            }
        }
        return false;
    }

    /**
     * isDuplicated also records the id, so the first copy of a message registers it and later
     * copies with the same id are dropped with only a debug log. A STATUS message named SHUTDOWN
     * or DISCONNECTED switches this destination to DISCONNECTED and is still queued for listeners.
     * Returns true only when the inbound work item was enqueued.
     */
    public boolean receiveMessage( Message message )
    {
        if ( message != null )
        {
            //   Do the duplicate message logic at this point
            if ( getInboundDuplicatesList().isDuplicated( message ) )
            {
                if ( getLogger().isDebugEnabled() )
                    getLogger().debug( "Message " + message + " is duplicated" );
            }
            else
            {
                if ( message.getType() == Message.Type.STATUS )
                {
                    if ( State.SHUTDOWN.toString().equals( message.getName() ) || State.DISCONNECTED.toString().equals( message.getName() ) )
                        setState( State.DISCONNECTED );
                }
                try
                {
                    _inboundQueue.enqueue( createInboundWorkItem( message ) );
                    return true;
                }
                catch ( InterruptedException ie )
                {
                    handleThrowable( ie );
                }
            }
        }
        return false;
    }

    /**
     * Delivers one message to all listeners through the dispatcher, subject to each listener's
     * filter.
     */
    protected void dispatchMessage( final Message message )
    {
        if ( getLogger().isTraceEnabled() )
            getLogger().trace( "Receiving Message " + message + " from Remote Destination '" + this + "'" );

        _dispatcher.dispatch( message );
    }

    /**
     * Local state changes travel the same path as remote ones: the status message goes through
     * duplicate checking and the inbound queue, and a new state of DISCONNECTED is also set again
     * by receiveMessage.
     */
    protected void notifyStateChanged( State newState )
    {
        receiveMessage( createDestinationStatusMessage( newState ) );
    }

    /**
     * Does not wait; the work item runs whenever the outbound queue gets to it.
     */
    protected void fireOutboundWorkItem()
        throws InterruptedException
    {
        _outboundQueue.enqueue( _outboundWorkItem );
    }

    /**
     * A timeout of zero or more gives a bounded wait, for example 3000 with the default shutdown
     * setting; a negative timeout such as -1 waits without limit.
     */
    protected void fireOutboundWorkItem( long timeout )
        throws InterruptedException
    {
        if ( timeout >= 0 )
            _outboundQueue.enqueueAndWait( _outboundWorkItem, timeout );
        else
            _outboundQueue.enqueueAndWait( _outboundWorkItem );
    }

    /**
     * Same as fireOutboundWorkItem, but queues the recovery work item instead.
     */
    protected void fireOutboundRecoveryWorkItem()
        throws InterruptedException
    {
        _outboundQueue.enqueue( _outboundRecoveryWorkItem );
    }

    /**
     * Same timeout rule as the bounded outbound fire: zero or more is bounded and negative is
     * unbounded.
     */
    protected void fireOutboundRecoveryWorkItem( long timeout )
        throws InterruptedException
    {
        if ( timeout >= 0 )
            _outboundQueue.enqueueAndWait( _outboundRecoveryWorkItem, timeout );
        else
            _outboundQueue.enqueueAndWait( _outboundRecoveryWorkItem );
    }

    protected Log getLogger()
    {
        return _logger;
    }

    /**
     * Only logs at error level; callers that catch an interrupt and pass it here then report
     * failure through their return value.
     */
    protected void handleThrowable( Throwable th )
    {
        if ( getLogger().isErrorEnabled() )
            getLogger().error( "Cought Unhandled Exception", th );
    }

    protected Destination getDefaultTopic()
    {
        return _defaultTopic;
    }

    /**
     * Status message named after the new state, sent from this destination to the default topic
     * with no extra info.
     */
    protected Message createDestinationStatusMessage
        ( final State newState )
    {
        return new MessageImpl
            ( Message.Type.STATUS,
            newState.toString(),
            this,
            getDefaultTopic(),
            null );
    }

    /**
     * Named after the SHUTDOWN state, the same name receiveMessage watches for when it switches to
     * DISCONNECTED.
     */
    protected Message createDestinationShutdownMessage
        ( final Object extraInfo )
    {
        return new MessageImpl
            ( Message.Type.STATUS,
            State.SHUTDOWN.toString(),
            this,
            getDefaultTopic(),
            extraInfo );
    }

    /**
     * Named STARTUP_MESSAGE_NAME and carrying the startup context as extra info.
     */
    protected Message createDestinationStartupMessage
        ( final Object extraInfo )
    {
        return new MessageImpl
            ( Message.Type.STATUS,
            STARTUP_MESSAGE_NAME,
            this,
            getDefaultTopic(),
            extraInfo );
    }

    /**
     * Queued on every outbound fire, including the one doShutdown waits for.
     */
    protected abstract Runnable createOutboundWorkItem();

    /**
     * Queued by the recovery fire methods on the same outbound queue.
     */
    protected abstract Runnable createOutboundRecoveryWorkItem();

    /**
     * Called once for each accepted inbound message to wrap it for the inbound queue.
     */
    protected abstract Runnable createInboundWorkItem( Message message );

    protected WorkItemQueue getInboundQueue()
    {
        return _inboundQueue;
    }

    protected WorkItemQueue getOutboundQueue()
    {
        return _outboundQueue;
    }

    protected OutboundQueueStore getOutboundStore()
    {
        return _outboundStore;
    }

    protected OutboundBackupStore getOutboundBackupStore()
    {
        return _outboundBackupStore;
    }

    protected InboundDuplicatesList getInboundDuplicatesList()
    {
        return _inboundDuplicatesList;
    }

    /**
     * Class OutboundQueueStore a thread safe store of outbound messages.
     */
    protected static class OutboundQueueStore
    {
        /**
         * Concurrent FIFO from the util.concurrent library, so appends and removals from different
         * threads need no extra locking here.
         */
        private final LinkedQueue _queueStore;

        public OutboundQueueStore()
        {
            _queueStore = new LinkedQueue();
        }

        /**
         * Offers with a zero wait; a refused offer is reported as InterruptedException so callers
         * share one failure path with real interrupts.
         */
        public void addLast( final Message message )
            throws InterruptedException
        {
            if ( !_queueStore.offer( message, 0 ) )
            {
                throw new InterruptedException( "Cannot accept new elements" );
            }
        }

        /**
         * Returns the head without removing it, or null when the store is empty.
         */
        public Message getFirst()
        {
            return (Message)_queueStore.peek();
        }

        /**
         * take blocks until a message is present; an interrupt while waiting gives null instead of
         * an exception.
         */
        public Message removeFirst()
        {
            try
            {
                return (Message)_queueStore.take();
            }
            catch ( InterruptedException e )
            {
                return null;
            }
        }

        /**
         * Drains with zero-wait polls until the queue reports empty; an interrupt stops the drain
         * early.
         */
        public void clear()
        {
            try
            {
                while ( !_queueStore.isEmpty() )
                    _queueStore.poll( 0 );
            }
            catch ( InterruptedException e )
            {
                //ignore
            }
        }
    }

    /**
     * Class OutboundBackupStore a bounded store of outbound messages;
     * the oldest messages are dropped when the limit is reached.
     */
    protected static class OutboundBackupStore
    {
        private final LinkedList _list;
        private int _limit = 0;

        public OutboundBackupStore( final int limit )
        {
            _list = new LinkedList();

            // A negative limit is clamped to 0, and with 0 addLast stores nothing.
            _limit = ( limit < 0 ? 0 : limit );
        }

        public int size()
        {
            return _list.size();
        }

        public int limit()
        {
            return _limit;
        }

        /**
         * Not clamped; any limit of 0 or below makes addLast a no-op, and a smaller positive limit
         * trims on the next addLast, so 3 stored messages with setLimit(1) go down to just the new
         * one.
         */
        public void setLimit( final int limit )
        {
            _limit = limit;
        }

        /**
         * Evicts from the head until there is room, then appends; with limit 3 and messages A, B,
         * C stored, adding D drops A and leaves B, C, D.
         */
        public void addLast( final Message message )
        {
            if ( _limit > 0 )
            {
                while ( _list.size() >= _limit )
                {
                    _list.removeFirst();
                }

                _list.addLast( message );
            }
        }

        /**
         * Unlike removeFirst, this throws NoSuchElementException when the store is empty.
         */
        public Message getFirst()
        {
            return (Message)_list.getFirst();
        }

        public Message removeFirst()
        {
            if ( _list.size() > 0 )
            {
                return (Message)_list.removeFirst();
            }
            else
            {
                return null;
            }
        }

        /**
         * Returns the oldest message whose type is the same instance as the one given, or null;
         * Type constants are single shared instances, so identity comparison is enough.
         */
        public Message find( final Message.Type messageType )
        {
            Iterator it = _list.iterator();

            while ( it.hasNext() )
            {
                Message message = (Message)it.next();

                if ( message.getType() == messageType )
                {
                    return message;
                }
            }

            return null;
        }

        /**
         * Returns the oldest message whose id equals the one given, or null.
         */
        public Message find( final String messageId )
        {
            Iterator it = _list.iterator();

            while ( it.hasNext() )
            {
                Message message = (Message)it.next();

                if ( message.getId().equals( messageId ) )
                {
                    return message;
                }
            }

            return null;
        }

        /**
         * Removes every message from the head up to and including the one given, and counts only
         * those before it; with A, B, C stored, removeAllFrom(C) empties the store and returns 2.
         * A message not in the store leaves it untouched and returns 0.
         */
        public int removeAllFrom( final Message message )
        {
            int count = 0;

            if ( _list.contains( message ) )
            {
                while ( _list.removeFirst() != message )
                    count++;
            }

            return count;
        }

        /**
         * Iterates the live list rather than a copy, so the store must not change during
         * iteration.
         */
        public Iterator iterator()
        {
            return _list.iterator();
        }

        public void clear()
        {
            _list.clear();
        }
    }

    /**
     * Class InboundDuplicatesList a bounded list of recent inbound message
     * ids used to detect duplicate messages.
     */
    protected static class InboundDuplicatesList
    {
        private final LinkedList _list;
        /**
         * Final, unlike the backup store limit, so the capacity is fixed at construction.
         */
        private final int _limit;

        public InboundDuplicatesList( final int limit )
        {
            // A negative limit is rejected, while 0 turns detection off and every message passes.
            if ( limit < 0 )
                throw new IllegalArgumentException( "limit is negative" );
            _list = new LinkedList();
            _limit = limit;
        }

        public int size()
        {
            return _list.size();
        }

        public int limit()
        {
            return _limit;
        }

        /**
         * Newest ids are kept at the front and the oldest is dropped from the end when full; with
         * limit 10, the 11th distinct id evicts the first one seen, which is then accepted again
         * if it comes back. Ids are compared with equals.
         */
        public boolean isDuplicated( final Message message )
        {
            if ( _limit > 0 )
            {
                if ( _list.contains( message.getId() ) )
                    return true;
                else
                {
                    // Size never exceeds the limit, because an id is added only after one is
                    // removed whenever the list is full.
                    if ( _list.size() == _limit )
                        _list.removeLast();

                    _list.addFirst( message.getId() );
                }
            }

            return false;
        }

        public void clear()
        {
            _list.clear();
        }
    }
}
