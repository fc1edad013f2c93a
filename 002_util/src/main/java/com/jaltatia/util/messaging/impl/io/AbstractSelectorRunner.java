package com.jaltatia.util.messaging.impl.io;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * A SelectorRunner implements a regular java SocketChannelSelector which is managed
 * in a separate thread upon start.
 * Registration of new socket connections with SelectorRunner is performed by remote
 * client threads and then completed by the selector loop.
 *
 * Handlers are responsible for implementing the dispatching logic required to decode
 * incoming IO streams from TCP streams. They are also responsible for handling cleanup
 * and generic unhandled exceptions thrown by called methods.
 *
 */
public abstract class AbstractSelectorRunner implements SelectorRunner, Runnable {
    
	/**
	 * The default maximum time the selector will block awaiting for incoming data.
	 */
    public static final long DEFAULT_BLOCKING_TIMEOUT = 5000l;

    private final Log _logger = LogFactory.getLog(getClass().getName());

    private final Selector              _selector;          //underlying java NIO Selector
    /**
     * Other threads only enqueue registrations here. The selector thread performs them between
     * select calls; a caller thread does so only while the runner thread is not alive.
     */
    private final LinkedQueue           _regList;           //list of pending registrations
    private Thread                    _runnerThread;      //name is mandatory and attached to threads
    /**
     * Read and written only under this object's monitor.
     */
    private boolean                     _isClosed;          //closed flag
    /**
     * This bounds each select, so the stop flag and the interrupt status are rechecked at least
     * this often, 5000 ms by default.
     */
    private long                        _selectTimeout;     //timeout for select method

    /**
     * The thread is created here but not started; start() does that.
     */
    protected AbstractSelectorRunner(String name, ThreadGroup threadGroup)
            throws IOException {

        _regList = new LinkedQueue();
        _selector = Selector.open();
        _runnerThread = initRunnerThread(name, threadGroup, this);

        _isClosed = false;
        _selectTimeout = DEFAULT_BLOCKING_TIMEOUT;
    }

    /**
     * Overridable if one wants to be able to instantiate any thread for the selector instead of exactly Thread.
     *
     * @param name selector runner name
     * @param threadGroup thread group
     * @param runnable runable to exec
     * @return thread for selector runner
     */
    protected Thread initRunnerThread(String name, ThreadGroup threadGroup, Runnable runnable) {

        // As a daemon, the selector thread does not keep the JVM alive on its own.
        Thread nt = new Thread(threadGroup, runnable, name);
        nt.setDaemon(true);
        return nt;
    }


	/**
	 * Returns the runner thread.
	 * 
	 * @return the runner thread.
	 */
    protected Thread getRunnerThread() {
        return _runnerThread;
    }

    
	/**
	 * Processes the selection key.
	 * 
	 * @param key the key to process.
	 * @throws IOException in case of error.
	 * @throws InterruptedException caused by interruption of the current thread.
	 */
    public abstract void processSelectionKey(SelectionKey key)
            throws IOException, InterruptedException;

    /**
     * Start select thread
     */
    public void start() {

        // Calling start() again while the thread runs has no effect.
        if (!_runnerThread.isAlive()) {

            _runnerThread.start();
        }
    }

    /**
     * This method is thread safe.
     */
    public void stop() {

        // The flag is set under the lock that isRunning() reads. The wakeup then makes a blocked
        // select return so the loop sees the flag without waiting for the timeout.
        synchronized (this) {

            _isClosed = true;
        }

        // The selector may already be closed by the run loop's finally block.
        if (_selector.isOpen()) {

            _selector.wakeup();
        }
    }

    protected boolean isRunning() {
        synchronized (this) {
            // The loop ends once stop() was called, the selector is closed, or the running thread
            // is interrupted.
            return _selector.isOpen() && !_isClosed && !Thread.currentThread().isInterrupted();
        }
    }

    /**
     * Gets the name of this object.
     * 
     * @return a string representing the name of this object.
     */
    public String getName() {
        return _runnerThread.getName();
    }

    /**
     * constant-time access
     */
    public Selector getSelector() {
        return _selector;
    }

    /**
     * Method that all clients must call in order to request registration of selectable
     * channels.
     *
     * @param selectableChannel must instanceof SelectableChannel such as SocketChannel or ServerSocketChannel
     * @param ops registration operation among OP_READ, OP_WRITE, OP_CONNECT, OP_ACCEPT
     * @param attachment to scheduled handler
     * @throws InterruptedException whenever current thread is interrupted while blocking waiting for registration
     */
    public void register(SelectableChannel selectableChannel, int ops, Object attachment)
            throws InterruptedException {

        // The entry is queued first and the selector woken second. The woken select then returns 0
        // and the loop drains the queue.
        ChannelRegistrationStruct regStruct =
                new ChannelRegistrationStruct(selectableChannel, ops, attachment);

        // put struct in temporary registration list
        _regList.put(regStruct);

        // signal selector to proceed with registration
        if (_runnerThread.isAlive()) {

            getSelector().wakeup();

        } else {

            try {

                // With no live selector thread, the caller drains the queue itself, including
                // entries queued by other threads.
                doRegistration();

            } catch (ClosedChannelException cce) {

                // A closed channel is reported to the caller as an InterruptedException that
                // carries its message.
                throw new InterruptedException(cce.getMessage());
            }
        }
    }

    private void doRegistration()
            throws ClosedChannelException, InterruptedException {

        ChannelRegistrationStruct regStruct;
        // poll(0) never blocks, so this returns as soon as the queue is empty.
        while ((regStruct = (ChannelRegistrationStruct) _regList.poll(0)) != null) {

            try {
                regStruct.register(getSelector());
            } catch (ClosedChannelException cce) {
                // A channel closed before its registration must not stop the selector loop
                if (Thread.currentThread() != _runnerThread) {
                    // On a caller thread the failure propagates, and any entries behind it stay
                    // queued for the next drain.
                    throw cce;
                }
                handleThrowable(cce);
                continue;
            }

            if (getLogger().isTraceEnabled()) {

                getLogger().trace("Registered socket connection " + regStruct.getChannel().hashCode()
                        + " with selector '" + getName() + "'");
            }
        }
    }

    /**
     * Main selector loop
     */
    public void run() {

        try {

            while (isRunning()) {

                // This system call will return only when at least one of the following conditions are true
                // for any of the registered channels: incoming data, outgoing packets ready to be transmitted
                // new connections accepted. When the returned ready set is 0 it means that at least one key
                // contained in the keys objec has been notified and its active ops set has been modified.
                // It could also be the case that a selector captured by another thread has been woken up.
                try {
                    // Zero ready keys means a timeout, a wakeup or an interrupt. Pending
                    // registrations are handled, then isRunning() is checked again.
                    if (getSelector().select(_selectTimeout) == 0) {
                        doRegistration();
                        continue;
                    }
                } catch (NullPointerException npe) {
                    // A selector NPE thrown here can be ignored as long as the run method is not dead yet
                    continue;
                } catch (ClosedSelectorException cse) {
                    // The Selector object has been closed while select() was in progress:
                    // exit quietly by breaking out of the loop, thereby falling down in the finally block
                    break;
                }

                // Once select returns, if a key is in the ready set it means it almost certainly has
                // received new notifications. Worst case and after careful revision of specifications
                // it appears as the only way to check which events have been set is by examining the
                // ready set of selected keys one by one
                Set selectedKeys = getSelector().selectedKeys();
                if (selectedKeys != null) {

                    Iterator iterator = selectedKeys.iterator();
                    while (iterator.hasNext()) {

                        SelectionKey selectionKey = (SelectionKey) iterator.next();
                        // The selector never removes keys from the selected set itself. A key left
                        // there would be reported again on the next select.
                        iterator.remove();

                        // Catch and handle just a severe exception, leaving the application free to perform remaining registrations
                        try {
                            processSelectionKey(selectionKey);
                        } catch (Throwable t) {
                            handleThrowable(t);
                            // Make sure to cancel the key as otherwise it would keep triggering a serie of uninteresting but annoying exceptions
                            selectionKey.cancel();
                        }
                    }
                }

                // After processing the selection set we go through the application registrations list once again
                // This implies the fact that newly registered keys won't have to wait more than one cycle before
                // starting being monitored
                doRegistration();
            }

        } catch (Throwable t) {

            // Any Error or RuntimeException escaping from the above loop is really fatal and the application
            // has no chance but to completely stop.
            handleThrowable(t);

        } finally {

            // Ensure to close the underlying selector object and thereby invalidating all registration keys
            try {
                // Closing the selector invalidates every key registered with it. Entries still
                // queued are never registered.
                getSelector().close();
            } catch (Throwable t) {
                handleThrowable(t);
            }
        }

        // Check proper status of selector exit
        if (Thread.currentThread().isInterrupted() && getLogger().isWarnEnabled()) {

            getLogger().warn("Selector Runner thread "
                    + Thread.currentThread().getName() + " was interrupted");
        }

        if (getLogger().isDebugEnabled()) {

            getLogger().debug("Exiting Selector Runner " + getName());
        }
    }

    protected Log getLogger() {
        return _logger;
    }

    protected void handleThrowable(Throwable t) {
        if (getLogger().isErrorEnabled()) {
            getLogger().error("Cought Unhandled Exception", t);
        }
    }

    /**
     * Aggregates registration data attached to pending registrations
     */
    private static class ChannelRegistrationStruct {

        /**
         * Requested socketChannel for registration
         */
        private final SelectableChannel _selectableChannel;

        /**
         * Requested operations set for registration
         */
        private final int _ops;

        /**
         * Requested Attachment set for registration
         */
        private final Object _attachment;

        private ChannelRegistrationStruct(SelectableChannel  selectableChannel, int ops, Object attachment) {

            _selectableChannel = selectableChannel;
            _ops = ops;
            _attachment = attachment;
        }

        /**
         * Method called to change registration status from pending to complete.
         *
         * @param selector selector used for registration
         * @return a freshly registered key
         * @throws java.nio.channels.ClosedChannelException exception
         */
        public SelectionKey register(Selector selector)
                throws ClosedChannelException {

            // This may also throw IllegalBlockingModeException for a channel still in blocking
            // mode. Such an error reaches the caller unchanged.
            SelectionKey registrationKey = _selectableChannel.register(selector, _ops);

            // With a null attachment, the key keeps whatever the register call gave it.
            if (_attachment != null) {

                registrationKey.attach(_attachment);
            }

            return registrationKey;
        }

        /**
         * Retrieve channel for registration
         *
         * @return registered socket channel
         */
        public SelectableChannel getChannel() {
            return _selectableChannel;
        }

        /**
         * Retrieve operations set registration
         *
         * @return registered operations set
         */
        public int getOps() {
            return _ops;
        }

        /**
         * Retrieve attachment set for registration
         *
         * @return registered attachment
         */
        public Object getAttachement() {
            return _attachment;
        }
    }
}
