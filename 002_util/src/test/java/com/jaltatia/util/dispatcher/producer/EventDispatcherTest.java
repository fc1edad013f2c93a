/*
 * Checks the dispatchers that pass TypifiedEvent objects to registered EventListener objects
 * through an EventProcessor callback. The synchronous dispatcher calls the processor on the
 * submitting thread. The asynchronous one hands events to a worker, which is either started in a
 * given ThreadGroup or comes from a DispatcherQueue that several dispatchers can share. Recorder
 * and RECORD capture which events arrived and on which threads. assertRefused checks the exact
 * IllegalArgumentException text built from BaseResource for each bad argument.
 */
package com.jaltatia.util.dispatcher.producer;

import com.jaltatia.util.dispatcher.DispatcherQueue;
import com.jaltatia.util.resource.BaseResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class EventDispatcherTest
	{
	/**
	 * A minimal typed event: every instance carries the single TEST type and the given source,
	 * with null as the third constructor argument.
	 */
	static class TestEvent extends TypifiedEvent
		{
		static final EventEnum TEST = new EventEnum(0, "TEST") {};

		TestEvent(Object source)
			{
			super(TEST, source, null);
			}
		}

	/* records the events it is given and the threads they come on */
	static class Recorder implements EventListener
		{
		final List events = Collections.synchronizedList(new ArrayList());
		final List threads = Collections.synchronizedList(new ArrayList());
		}

	/**
	 * This processor records into the listener it is given, and the cast limits it to Recorder
	 * listeners.
	 */
	static final EventProcessor RECORD = (evt, listener) ->
		{
		((Recorder)listener).threads.add(Thread.currentThread());
		((Recorder)listener).events.add(evt);
		};

	@Test
	public void syncDispatchReachesEachListenerOnCallerThread()
		{
		EventDispatcherSyncImpl dispatcher = new EventDispatcherSyncImpl(RECORD, "sync");
		Recorder a = new Recorder(), b = new Recorder();
		dispatcher.addListener(a);
		dispatcher.addListener(b);
		TestEvent first = new TestEvent(this), second = new TestEvent(this);
		// b is removed between the two submits, so b sees only the first event while a sees both,
		// in the order they were submitted.
		dispatcher.submitEvent(first);
		dispatcher.removeListener(b);
		dispatcher.submitEvent(second);
		assertEquals(Arrays.asList(first, second), a.events);
		assertEquals(Arrays.asList(first), b.events);
		// Both calls ran on the test thread itself, so the synchronous dispatcher does not switch
		// threads.
		assertEquals(Arrays.asList(Thread.currentThread(), Thread.currentThread()), a.threads);
		}

	@Test
	public void asyncDispatchRunsOnWorkerOfItsThreadGroup() throws Exception
		{
		ThreadGroup group = new ThreadGroup("dispatch-test");
		final ThreadGroup[] ranIn = new ThreadGroup[1];
		final CountDownLatch done = new CountDownLatch(1);
		EventDispatcherAsyncImpl dispatcher = new EventDispatcherAsyncImpl((evt, listener) ->
			{
			// The processor stores the group of the thread it runs on, so the test can compare it
			// with the group given to the dispatcher.
			ranIn[0] = Thread.currentThread().getThreadGroup();
			done.countDown();
			}, "async", group);
		dispatcher.addListener(new Recorder());
		dispatcher.submitEvent(new TestEvent(this));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// assertSame shows that the worker thread was created inside the given ThreadGroup.
		assertSame(group, ranIn[0]);
		}

	@Test
	public void sharedQueueKeepsEventsOfAllDispatchersInOrder() throws Exception
		{
		// A single queue serves both dispatchers, so the events of both run on one worker in the
		// order they were submitted.
		DispatcherQueue queue = new DispatcherQueue("shared", null);
		final CountDownLatch gate = new CountDownLatch(1);
		// There is one count per submit below, and the processor counts each event once.
		final CountDownLatch done = new CountDownLatch(4);
		final List order = Collections.synchronizedList(new ArrayList());
		EventProcessor processor = (evt, listener) ->
			{
			order.add(evt);
			done.countDown();
			};
		EventDispatcherAsyncImpl a = new EventDispatcherAsyncImpl(processor, "a", queue);
		EventDispatcherAsyncImpl b = new EventDispatcherAsyncImpl(processor, "b", queue);
		a.addListener(new Recorder());
		b.addListener(new Recorder());
		// hold the worker so that the events wait in the queue together
		queue.enqueue(() ->
			{
			try { gate.await(5, TimeUnit.SECONDS); } catch(InterruptedException e) {}
			});
		List sent = Arrays.asList(new TestEvent(a), new TestEvent(b), new TestEvent(a), new TestEvent(b));
		a.submitEvent((EventObject)sent.get(0));
		b.submitEvent((EventObject)sent.get(1));
		a.submitEvent((EventObject)sent.get(2));
		b.submitEvent((EventObject)sent.get(3));
		// The four events are expected to wait behind the gate task, which the worker is already
		// running and which therefore is not counted.
		assertEquals(4, queue.size());
		gate.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The interleaved a, b, a, b submissions come out in exactly that order.
		assertEquals(sent, order);
		}

	@Test
	public void asyncWorkerSurvivesFailingListenerAndClosedQueueRefusesEvents() throws Exception
		{
		DispatcherQueue queue = new DispatcherQueue("failing", null);
		final CountDownLatch done = new CountDownLatch(2);
		EventDispatcherAsyncImpl dispatcher = new EventDispatcherAsyncImpl((evt, listener) ->
			{
			// Each call counts down and then throws, so the count can reach 0 only if the worker
			// goes on to the second event after the first failure.
			done.countDown();
			throw new RuntimeException("listener failed");
			}, "failing", queue);
		dispatcher.addListener(new Recorder());
		dispatcher.submitEvent(new TestEvent(this));
		dispatcher.submitEvent(new TestEvent(this));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// Once the queue is shut down, submitEvent reports the refusal as IllegalStateException.
		queue.shutdown();
		try
			{
			dispatcher.submitEvent(new TestEvent(this));
			fail();
			}
		catch(IllegalStateException e) {}
		}

	@Test
	public void wrongListenerEventOrMissingProcessorIsRefused()
		{
		EventDispatcherSyncImpl sync = new EventDispatcherSyncImpl(RECORD, "sync");
		// The cast picks the ThreadGroup constructor over the DispatcherQueue one when passing
		// null.
		EventDispatcherAsyncImpl async = new EventDispatcherAsyncImpl(RECORD, "async", (ThreadGroup)null);
		// A plain java.util EventListener and an untyped EventObject are the wrong types for these
		// dispatchers.
		java.util.EventListener plain = new java.util.EventListener() {};
		EventObject untyped = new EventObject(this);
		assertRefused(() -> sync.addListener(plain), BaseResource.WRONG_DATATYPE.format("listener"));
		assertRefused(() -> async.addListener(plain), BaseResource.WRONG_DATATYPE.format("listener"));
		assertRefused(() -> sync.submitEventSync(untyped), BaseResource.WRONG_DATATYPE.format("evt"));
		assertRefused(() -> async.submitEvent(untyped), BaseResource.WRONG_DATATYPE.format("evt"));
		// A null processor is refused in the constructor itself.
		assertRefused(() -> new EventDispatcherSyncImpl(null, "sync"), BaseResource.NULL_PARAMETER.format("processor"));
		// The refused listeners were not registered on either dispatcher.
		assertFalse(sync.hasListeners() || async.hasListeners());
		}

	/**
	 * Passes only if call throws IllegalArgumentException with exactly message; if call returns
	 * normally, fail(message) throws an AssertionError, which the catch here does not catch.
	 */
	static void assertRefused(Runnable call, String message)
		{
		try
			{
			call.run();
			fail(message);
			}
		catch(IllegalArgumentException e)
			{
			assertEquals(message, e.getMessage());
			}
		}
	}
