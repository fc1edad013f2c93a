package com.jaltatia.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.DefaultChannelCapacity;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This Executor alows enqueuing of the <em>work items<em> in one thread and exection of thouse <em>work items<em> in a different thread.
 * unlike the base AbstractMultiThreadedQueueExecutor this executor holds multiple queues and process them simultanously except of making
 * sure that work items in the same queue are process in the same order they were added into the queue
 * <br>
 * This class delegate queues management to the <code>QueueManagementStrategy<code> allowing putting queue to sleep for example when there
 * are no more work items to process.
 * <p>
 * All enqueued <em><strong>non processed work items<strong><em> are marked as canceled <em>method <code>cancel()</code> of interfrace <code>Future<code>
 * will be invoked</em> in case sutdown has been requested.
 * <p>
 */
public class WorkItemMultiQueueExecutor extends AbstractMultiThreadedQueueExecutor {

	/**
	 * Number of work items a queue runs per turn on a pool thread. A value of 0 or less means the
	 * queue is drained fully each turn.
	 */
	public final static int DEFAULT_QUEUE_BLOCK_SIZE = 1;

	/**
	 * Strategy if this queue interface. Allow to customize how queue are treated when enqueued and processed
	 */
	public interface QueueManagementStrategy {
		
		/**
		 * Called when a new queue is created
		 * @param queue newly created queue
		 * @throws InterruptedException if thread interrupted while processing
		 */
		void onInit(WorkItemQueue queue) throws InterruptedException;

		/**
		 * Called to notify that queue has been just processed by the pool thread
		 * @param queue the queue
		 * @throws InterruptedException if thread interrupted while processing
		 */
		void onProcessed(WorkItemQueue queue) throws InterruptedException;

		/**
		 * Called to notify that queue has been updated and more work items has been enqueued
		 * @param queue the queue
		 * @throws InterruptedException if thread interrupted while processing
		 */
		void onUpdate(WorkItemQueue queue) throws InterruptedException;

		/**
		 * Called to perform clean up
		 */
		void cleanup();
	}

	/**
	 * Default implementation. Submit the queue for execution 
	 * if there are work item in the queue or put queue to sleep 
	 * if they are empty
	 */
	public class InactivateWhenEmpty implements QueueManagementStrategy {

		public void onInit(WorkItemQueue queue) throws InterruptedException {
			WorkItemPoolableQueue q = (WorkItemPoolableQueue)queue;
			synchronized (q) {
				if (!q.isEmpty()) {
					q.setState(QUEUE_STATE_ENQUEUED);
					// The queue itself is the Runnable passed to the executor. Its run() processes
					// a block of items and then calls onProcessed.
					putNewElementToQueue(q);
				}
				else {
					q.setState(QUEUE_STATE_IDLE);
				}
			}
		}

		public void onProcessed(WorkItemQueue queue) throws InterruptedException {
			WorkItemPoolableQueue q = (WorkItemPoolableQueue)queue;
			synchronized (q) {
			    // PROCESSED means run() just finished a block. A non-empty queue is resubmitted,
			    // and an empty one goes IDLE until onUpdate sees a new item.
			    if (q.getState() == QUEUE_STATE_PROCESSED) {
			        if(!q.isEmpty()) {
			                q.setState(QUEUE_STATE_ENQUEUED);
			                putNewElementToQueue(q);
			        }
			        else {
			            q.setState(QUEUE_STATE_IDLE);
			        }
			    }
			    else if (q.getState() == QUEUE_STATE_SHUTDOWN) {
			       
			        // A shutting-down queue keeps its SHUTDOWN state and is resubmitted until
			        // drained, so items already accepted still run after shutdown().
			        if (!q.isEmpty()) {
	                    putNewElementToQueue(q);
	                }
			    }
			}
		}

		public void onUpdate(WorkItemQueue queue) throws InterruptedException {
			WorkItemPoolableQueue q = (WorkItemPoolableQueue)queue;
			synchronized (q) {
				// Only an IDLE queue is handed to the executor here. While ENQUEUED, PROCESSING or
				// PROCESSED it is already owned by one pool thread, so a queue is never pending
				// twice and its items keep their order.
				if (q.getState() == QUEUE_STATE_IDLE && !q.isEmpty()) {
					q.setState(QUEUE_STATE_ENQUEUED);
					putNewElementToQueue(q);
				}
			}
		}

		public void cleanup() {}
	}
	/**
	 * Class describe the state of the queue
	 */
	protected static class QueueState {

		/**
		 * States are compared by identity, and the name is used only by toString.
		 */
		private final String _name;

		public QueueState(String name) {
			_name = name;
		}

		public String toString() {
			return _name;
		}
	}
	/**
	 * Queue just created or has new work items to process and is ready to be submitted for execution
	 */
	protected final static QueueState QUEUE_STATE_ENQUEUED = new QueueState("ENQUEUED");	
	/**
	 * Queue is not associated on processing thread and external thread enqueue work items
	 *  to this queue which will trigger submission to the executors
	 */
	protected final static QueueState QUEUE_STATE_IDLE = new QueueState("IDLE");	
	/**
	 * Queue is submitted for processing and processes its work items
	 */
	protected final static QueueState QUEUE_STATE_PROCESSING = new QueueState("PROCESSING");	
	/**
	 * Queue is submitted for processign and has no more work items to process.
	 * Waiting for new elements
	 */
	protected final static QueueState QUEUE_STATE_PROCESSED = new QueueState("PROCESSED");	
	/**
	 * Queue is in the process of shutting down. It may discard incomming work items
	 * or execute them
	 */
	protected final static QueueState QUEUE_STATE_SHUTDOWN = new QueueState("SHUTDOWN");	
	/**
	 * Queue is terminatedand either discarded all incomming work items or throw an exception blocking further 
	 * work items submission
	 */
	protected final static QueueState QUEUE_STATE_TERMINATED = new QueueState("TERMINATED");


	/**
	 * Strategy for managing queues collection
	 */
	private final QueueManagementStrategy _strategy;
	
	/**
	 * All existing queues
	 */
	private final Collection _queues;
	/**
	 * Weak reference pointing to the queue which are unreferenced so their could be removed from collection
	 */
	private final ReferenceQueue _unreferencedQueues;
	/**
	 * Queue capacity for isch new queue
	 */
	private final int _queueCapacity;

	/**
	 * Default keep alive time
	 */
	private final long _defaultKeepAliveTime;

	/**
	 * If greater than 0 it defines how many pending queues are allowed per thread
	 */
	private final int _pendingAllowedPerThread;

	/**
	 * Accessed under the _executor lock
	 */
	private boolean _executorShutdown;

	protected WorkItemMultiQueueExecutor(
		String name, 
		ThreadGroup threadGroup, 
		int poolMaxSize, int poolMinSize, 
		int pendingAllowedPerThread, 
		int queueCapacity, 
		QueueManagementStrategy strategy) {
		
		// The base queue holds submitted WorkItemPoolableQueues, not work items. Integer.MAX_VALUE
		// makes it effectively unbounded, and getNumberOfPendingQueues casts it back to
		// BoundedLinkedQueue.
		super(name, new BoundedLinkedQueue(Integer.MAX_VALUE), threadGroup, poolMaxSize, poolMinSize);
		// Read before the convenience constructors set keep-alive to -1, so shutdown() can restore
		// the pool's own value.
		_defaultKeepAliveTime = _executor.getKeepAliveTime();
		_executorShutdown = false;
		_queues = new ArrayList();
		_unreferencedQueues = new ReferenceQueue();
		// A capacity of 0 or less falls back to DefaultChannelCapacity.get().
		if (queueCapacity > 0) {
			_queueCapacity = queueCapacity;
		}
		else {
			_queueCapacity = DefaultChannelCapacity.get();
		}

		// A value of 0 or less turns off adjustPoolSize. Both public constructors pass 0.
		_pendingAllowedPerThread = pendingAllowedPerThread;
		if (strategy != null) {
			_strategy = strategy;
		} 
		else {
			_strategy = new InactivateWhenEmpty();
		}

	}
	public WorkItemMultiQueueExecutor(
		String name, 
		ThreadGroup threadGroup, 
		int poolSize) {

		this(
			name, 
			threadGroup, 
			poolSize, poolSize, 
			0, 
			DefaultChannelCapacity.get(),
			null);
		// A negative keep-alive means pool threads never time out, so a fixed-size pool keeps its
		// threads until shutdown.
		_executor.setKeepAliveTime(-1);
	}
	public WorkItemMultiQueueExecutor(
		String name, 
		ThreadGroup threadGroup) {

		this(
			name, 
			threadGroup, 
			1, 1, 
			0, 
			DefaultChannelCapacity.get(),
			null);
		_executor.setKeepAliveTime(-1);
	}
	public void shutdownNow() {
		if(getLogger().isTraceEnabled()) {
			getLogger().trace("shutdownNow");
		}
		synchronized (_executor) {
				// Set first so that createQueue, which checks it under the _queues lock, cannot
				// add a queue after the loop below has run.
				_executorShutdown = true;
		}

		synchronized (_queues) {
			for (Iterator i = _queues.iterator(); i.hasNext();) {
				WeakReference refQueue = (WeakReference) i.next();
				WorkItemPoolableQueue queue = (WorkItemPoolableQueue) refQueue.get();
				if (queue != null) {
					if(getLogger().isTraceEnabled()) {
						getLogger().trace("Calling shutdownNow on the "+queue.getName());
					}
					queue.shutdownNow();
				}
				else {
					i.remove();
				}
			}
		}
		if(getLogger().isTraceEnabled()) {
		    getLogger().trace("Calling shutdownNow on the executor");
		}
		
		super.shutdownNow(_executor.getAbortWhenBlockedHandler());
		
		if(getLogger().isTraceEnabled()) {
            getLogger().trace("Cleanup the base executor's queue");
        }
		// Queues still waiting in the base queue are dropped. They are already TERMINATED and
		// their items cancelled.
		try {
		    while(_baseQueue.poll(0) != null);
		}
		catch (InterruptedException ie) {
		    handleThrowable(ie);
		}
        if(getLogger().isTraceEnabled()) {
            getLogger().trace("Cleanup idle queues collection");
        }
		_strategy.cleanup();
        if(getLogger().isTraceEnabled()) {
            getLogger().trace("Cleanup all queues collection");
        }
        synchronized (_queues) {
            _queues.clear();
        }
	}

	public void shutdown() {
        	if(getLogger().isTraceEnabled()) {
        	    getLogger().trace("shutdown");
        	}
		synchronized (_executor) {
			_executorShutdown = true;
			// Lets idle threads time out after shutdown so the pool can reach size 0, which
			// isTerminated checks.
			_executor.setKeepAliveTime(_defaultKeepAliveTime);
		}

		synchronized (_queues) {
			for (Iterator i = _queues.iterator(); i.hasNext();) {
				WeakReference refQueue = (WeakReference) i.next();
				WorkItemPoolableQueue queue = (WorkItemPoolableQueue) refQueue.get();
				if (queue != null) {
		            if(getLogger().isTraceEnabled()) {
		                getLogger().trace("Calling shutdown on the "+queue.getName());
		            }
					queue.shutdown();
				}
				else {
					i.remove();
				}
			}
		}
	}
	public boolean isInterrupted() {
		synchronized (_executor) {
			return  _executorShutdown || super.isInterrupted();
		}
	}
	public boolean isTerminated() {
		synchronized (_executor) {
			// True only after shutdown and once every pool thread has exited.
			return isInterrupted() && _executor.getPoolSize() == 0;
		}
	}
	public WorkItemQueue createQueue(String name, int blockSize) throws InterruptedException {

		WorkItemPoolableQueue queue;
		synchronized (_queues) {
			purgeQueues();
			// Checked under the _queues lock, and shutdown sets the flag before taking that lock,
			// so a new queue is either rejected here or reached by shutdown's loop.
			if (isInterrupted()) {
				throw new InterruptedException("Executor is interrupted");
			}
			queue = createNewQueueInstance(name, getQueueCapacity(), blockSize);
			// Registered with _unreferencedQueues so purgeQueues can drop the entry once the
			// caller lets go of the queue.
			_queues.add(new WeakReference(queue, _unreferencedQueues));
		}
		adjustPoolSize();
		return queue;
	}
	public WorkItemQueue createQueue(String name) throws InterruptedException {
		return createQueue(name, DEFAULT_QUEUE_BLOCK_SIZE);
	}


	protected WorkItemPoolableQueue createNewQueueInstance(String name, int queueCapacity, int blockSize) throws InterruptedException {
		return new WorkItemPoolableQueue(name, queueCapacity, blockSize);
	}
	
	public QueueManagementStrategy getQueueManagementStrategy() {
		return _strategy;
	}

	protected int getNumberOfPendingQueues() {
		return ((BoundedLinkedQueue)_baseQueue).size();
	}
	protected int getQueueCapacity() {
		return _queueCapacity;
	}
	public int getNumberOfQueues() {
		synchronized (_queues) {
			return _queues.size();
		}
	}

	protected Collection getQueues() {
		return _queues;
	}

	protected void purgeQueues() {
		synchronized (_queues) {
			WeakReference ref;
			while ((ref = (WeakReference) _unreferencedQueues.poll()) != null) {
				_queues.remove(ref);
			}
		}
	}

	protected int adjustPoolSize() {

		if (_pendingAllowedPerThread > 0) {
			synchronized (_executor) {
				int poolSize = _executor.getPoolSize();
				int poolMaxSize = _executor.getMaximumPoolSize();
				if (poolSize < poolMaxSize) {

					int pendingQueues = getNumberOfPendingQueues();
					if (pendingQueues > 0) {
						// With pendingAllowedPerThread 4, 10 pending queues need 10/4 = 2 threads,
						// while 3 pending give 0, which is raised to 1. At most one thread is
						// added per call.
						int threadsRequired = pendingQueues / _pendingAllowedPerThread;
						if (threadsRequired == 0) {
							++threadsRequired;
						}
						if(getLogger().isDebugEnabled()) {
							getLogger().debug(
								"Current pools size = "+poolSize+ 
								", maximum size = "+poolMaxSize+
								", required threads = " + threadsRequired + 
								" to process " + pendingQueues);
						}
						if (threadsRequired > poolSize) {
							int threadsCreated = _executor.createThreads(1);
							if (getLogger().isDebugEnabled() && threadsCreated > 0) {
								getLogger().debug("Increasing pool to "+(poolSize + threadsCreated)+" threads");
							}
							return threadsCreated;
						}
					}
				}
			}
		}
		return 0;
	}

	protected interface BlockedExecutionHandler {
		void blockedAction(Runnable command) throws InterruptedException;
	}

	protected class WorkItemPoolableQueue implements WorkItemQueue, Runnable {
	        
		private final BoundedLinkedQueue _queue;
		private final QueueManagementStrategy _strategy;
		private BlockedExecutionHandler _blockedExecutionHandler;
		private QueueState _state;
		private final String _name;
		private final int _workItemsBlockSize;
		private long _lastProcessingTime; 

		protected WorkItemPoolableQueue(String name, int queueMaxCapacity, int workItemsBlockSize) throws InterruptedException {
			_name = name;
			setWaitWhenBlockedHandler();
			_queue = new BoundedLinkedQueue(queueMaxCapacity);
			_strategy = WorkItemMultiQueueExecutor.this.getQueueManagementStrategy();
			// _queue must exist before onInit because the strategy calls isEmpty. A new queue is
			// empty, so the default strategy leaves it IDLE. onInit runs before
			// _workItemsBlockSize is assigned.
			_strategy.onInit(this);
			_workItemsBlockSize = workItemsBlockSize;
			_lastProcessingTime = 0;
		}
		public void enqueue(Runnable workItem) throws InterruptedException {
			WorkItemWrapper workItemWrapper = new WorkItemWrapper(workItem);
			putNewElementToQueue(workItemWrapper);
		}
		
		/**
		 * Enqueues a new work item and waits for completion
		 * @param workItem new work item
		 * @param waitTime maximum time to wait in ms
		 * @throws InterruptedException if it has been interrupted while processing
		 */
		public void enqueueAndWait(Runnable workItem, long waitTime) throws InterruptedException {
			WorkItemWrapper workItemWrapper = new WorkItemWrapper(workItem);
			// The wrapper is locked before it is queued and stays locked until the wait starts.
			synchronized (workItemWrapper) {
			    putNewElementToQueue(workItemWrapper);
				workItemWrapper.waitForWorkCompletion(waitTime);
				// Reached on timeout and on cancellation alike, so the caller cannot tell them
				// apart.
				if(!workItemWrapper.isProcessed()) {
					throw new InterruptedException("Queue is interrupted. Work Item has not been not processed");
				}
			}
		}
		
		/**
		 * Enqueues a new work item and waits for completion with timeout specified during creation of the WorkItemMultiQueueExecutor
		 * @param workItem new work item
		 * @throws InterruptedException if it has been interrupted while processing
		 */
		public void enqueueAndWait(Runnable workItem) throws InterruptedException {
			enqueueAndWait(workItem, getWaitTime());
		}
		
		protected void putNewElementToQueue(Runnable element) throws InterruptedException {
			if (element == null) {
				throw new IllegalArgumentException("Element must be presented");
			}

			try {
				synchronized (this) {
					// The offer does not wait while holding this monitor, which run() and the
					// strategy also need. A full or interrupted queue falls through to the handler
					// outside the lock.
					if (!isInterrupted() && _queue.offer(element, 0)) {
						_strategy.onUpdate(this);
						return;
					}
				}
				// After shutdown the handler is AbortWhenBlockedHandler, so an enqueue on an
				// interrupted queue ends in the RuntimeException caught below.
				getBlockedExecutionHandler().blockedAction(element);
			}
			catch (RuntimeException rte) {
				// Any RuntimeException, including those thrown by the handlers, reaches the caller
				// as InterruptedException.
				if (isInterrupted()) {
					throw new InterruptedException("Executor is interrupted");
				}
				else {
					throw new InterruptedException(rte.getMessage());
				}
			}
		}
		protected synchronized WorkItemWrapper dequeue() throws InterruptedException {
			return (WorkItemWrapper) _queue.poll(0);
		}
		public String getName() {
			return _name;
		}
		
		public synchronized int size() {
			return _queue.size();
		}
		public synchronized boolean isEmpty() {
			return _queue.isEmpty();
		}

		public synchronized void shutdownNow() {
			setTerminated();
			cancelUnprocessed();
		}
		
		public synchronized void shutdown() {
			setShutdown();
		}
		/**
		 * Return the last time that the work item queue was processed. The time 
		 * is expresed in milliseconds (@see System.currentTimeMillis()).
		 * This value is 0 if the queue has not been processed yet
		 * @return the last time this queue was processed
		 */
		public synchronized long getLastProcessingTime() {
		    return _lastProcessingTime;
		}
		/**
		 * Method return true if shutdown or shutdownNow has been invoked on the 
		 * Eexecution context 
		 */
		public synchronized boolean isInterrupted() {
			QueueState state = getState();
			return state == QUEUE_STATE_SHUTDOWN  || state == QUEUE_STATE_TERMINATED;
		}
		/**
		 * Method return true if shutdownNow has been invoked on the 
		 * Eexecution context 
		 */
		public synchronized boolean isTerminated() {
			return getState() == QUEUE_STATE_TERMINATED;
		}
		private synchronized void setShutdown() {
			if (!isInterrupted()) {
				setAbortWhenBlockedHandler();
				setState(QUEUE_STATE_SHUTDOWN);
			}
		}

		/**
		 * Going through setShutdown first installs the abort handler before the state becomes
		 * TERMINATED.
		 */
		private synchronized void setTerminated() {
			if (!isInterrupted()) {
				setShutdown();
			}
			if (!isTerminated()) {
				setState(QUEUE_STATE_TERMINATED);
			}
		}
		public synchronized QueueState getState() {
			return _state;
		}
		protected synchronized void setState(QueueState state) {
			_state = state;
		}

		public void run() {
			synchronized (this) {
				//Mark that the queue is going to be in processing state
				if (getState() == QUEUE_STATE_ENQUEUED) {
					// A SHUTDOWN queue keeps its state while running, which onProcessed relies on
					// to keep draining it.
					setState(QUEUE_STATE_PROCESSING);
				}
			}
			int i = 0;
			//Process elements in the queue
			while (true) {
				WorkItemWrapper workItemWrapper;
				/*
				* Make sure that queue states does not change while accessing
				* elements in the queue and removing them
				*/
				synchronized (this) {
					// A TERMINATED queue stops at once, and its leftover items are cancelled by
					// cancelUnprocessed rather than run.
					if (isTerminated() || _queue.isEmpty()) {
						break;
					}
					try {
						workItemWrapper = dequeue();
					} 
					catch (InterruptedException ex) {
						//It must have been shutdown
						setTerminated();
						break;
					}
				}
				if (workItemWrapper == null) {
					break;
				}
				workItemWrapper.run();
				//Once interrupted, or without a block size, the queue is drained completely
				if (isInterrupted() || _workItemsBlockSize <= 0) {
					continue;
				}
				// i counts items run in this turn. With block size 3 a submission runs at most 3
				// items and then gives the thread back so other queues get a turn.
				i++;
				if (i >= _workItemsBlockSize) {
					break;
				}
			}
			synchronized (this) {
				//There cab be a case when elements has been added but never 
				//gone to the queue as shutdown mode is triggered so wrapper is marked as
				//cancelled. So double-check
				if (isInterrupted() && !isTerminated() && _queue.isEmpty()) {
					// A SHUTDOWN queue that has run dry becomes TERMINATED, so onProcessed no
					// longer resubmits it.
					setTerminated();
				}
				try {
					//If processing mode, move to the processed state
					if (getState() == QUEUE_STATE_PROCESSING) {
						setState(QUEUE_STATE_PROCESSED);
					}
					// Updated on every turn, even one that ran no item.
					_lastProcessingTime = System.currentTimeMillis();
					_strategy.onProcessed(this);
				} 
				catch (InterruptedException ie) {
					//Since this is running in the pooled thread 
					//all error handling is done by executor
					handleThrowable(ie);
				}
			}
		}
		protected synchronized boolean cancelUnprocessed() {

			// Only a TERMINATED queue is drained. True means every item was cancelled. False means
			// nothing was done or the drain was interrupted.
			if (isTerminated()) {
				try {
					while (true) {
						WorkItemWrapper workItemWrapper = dequeue();
						if (workItemWrapper == null) {
							return true;
						}
						workItemWrapper.cancel();
						if(getLogger().isDebugEnabled()) {
						    getLogger().debug("Work item "+workItemWrapper.getWorkItem().toString() + " cancelled");
						}
					}
				}
				catch (InterruptedException ex) {
					if(getLogger().isDebugEnabled()) {
					    getLogger().debug("InterruptedException while cancelling unprocessed work items", ex);
					}
					return false;

				}
			}
			return false;
		}
		/**
		 * Returns handler that will be invoked for this queue if 
		 * target queue is full after timeout
		 * @return blocked action handler for this work queue
		 */
		public synchronized BlockedExecutionHandler getBlockedExecutionHandler() {
			return _blockedExecutionHandler;
		}
		/**
		 * Set handler which will discard incoming requests without invoking
		 * any action
		 */
		public synchronized void setDiscardWhenBlockedHandler() {
			_blockedExecutionHandler = new DiscardWhenBlockedHandler();
		}
		protected class DiscardWhenBlockedHandler implements BlockedExecutionHandler {
			public void blockedAction(Runnable command) {
				//Just do nothing
			}
		}
		/**
		 * Set handler that will abort incoming requests 
		 * by throwing an exception in case of blocking
		 */
		public synchronized void setAbortWhenBlockedHandler() {
			_blockedExecutionHandler = new AbortWhenBlockedHandler();
		}
		protected class AbortWhenBlockedHandler implements BlockedExecutionHandler {
			public void blockedAction(Runnable command) {
				throw new RuntimeException("Pooled Executor detected blocked and aborts new job");
			}
		}
		/**
		 * Set handler that will wait for processing the incoming requests in case the queue
		 * is blocked
		 */
		public synchronized void setWaitWhenBlockedHandler() {
			_blockedExecutionHandler = new WaitWhenBlockedHandler();
		}
		protected class WaitWhenBlockedHandler implements BlockedExecutionHandler {
			public void blockedAction(Runnable command) throws InterruptedException {
				if (!_queue.offer(command, getWaitTime())) {
					throw new RuntimeException("Pooled Executor detected blocked after waiting for "+getWaitTime());
				}
				else {
					//Work item has been pushed to the pool
					//at this point it could be canceled since processing mode
					//has been abruptly stopped and work items are not cancelled
					//manual cancellation after enqueue required
					if (isInterrupted()) {
						((WorkItemWrapper) command).cancel();
					}
					else {
						// Same notification as the fast path in putNewElementToQueue, made after
						// the waiting offer succeeded outside the queue lock.
						_strategy.onUpdate(WorkItemPoolableQueue.this);
					}
				}
			}
		}
	}
}
