/*
 * Tests a property map that reports its changes to PropertyListener objects: a first put is
 * reported as an add, a put over an existing key as a change with the old value, and a remove as a
 * removal. It also checks that two maps copying into each other from two threads at once both
 * finish, and that a key which is not a String is refused before anything is stored.
 */
package com.jaltatia.util.dispatcher.property;

import com.jaltatia.util.resource.BaseResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class NotificationPropertiesTest
	{
	/**
	 * Turns each callback into one string, so the whole sequence of calls can be compared with a
	 * single assertEquals.
	 */
	static class Recorder implements PropertyListener
		{
		final List calls = new ArrayList();

		public void onPropertyAdded(String key, Object value)
			{
			calls.add("added " + key + "=" + value);
			}

		public void onPropertyChanged(String key, Object value, Object oldValue)
			{
			calls.add("changed " + key + "=" + value + " was " + oldValue);
			}

		public void onPropertyRemoved(String key, Object value)
			{
			calls.add("removed " + key + "=" + value);
			}
		}

	@Test
	public void putAndRemoveNotifyListenerWithoutOwner()
		{
		NotificationProperties props = new NotificationProperties();
		Recorder listener = new Recorder();
		props.addListener(listener);
		assertNull(props.put("k", "v"));
		assertEquals("v", props.put("k", "w"));
		assertEquals("w", props.remove("k"));
		// Removing a missing key returns null, and the expected list shows that no listener call
		// follows.
		assertNull(props.remove("k"));
		assertEquals(Arrays.asList("added k=v", "changed k=w was v", "removed k=w"), listener.calls);
		}

	@Test(timeout=10000)
	public void putAllOfEachOtherAtOnceDoesNotDeadlock() throws Exception
		{
		final NotificationProperties a = new NotificationProperties();
		final NotificationProperties b = new NotificationProperties();
		a.put("a", "1");
		b.put("b", "2");
		Thread other = new Thread()
			{
			public void run()
				{
				a.putAll(b);
				}
			};
		// The main thread holds b's monitor and spins until the other thread, which is inside
		// a.putAll(b), is blocked on a monitor; b.putAll(a) then runs while that thread is still
		// stuck, and the 10000 timeout turns a lock-order deadlock into a failure.
		synchronized(b)
			{
			other.start();
			while(other.getState() != Thread.State.BLOCKED) Thread.sleep(1);
			b.putAll(a);
			}
		other.join();
		// Each map copied the other's entry, so both end up holding a=1 and b=2.
		assertEquals(a, b);
		}

	@Test
	public void keyThatIsNotStringIsRefused()
		{
		NotificationProperties props = new NotificationProperties();
		String message = BaseResource.WRONG_DATATYPE.format("key");
		try
			{
			// put and putAll refuse an Integer key with the same message, and the isEmpty check
			// after them shows that putAll stored nothing before refusing.
			props.put(Integer.valueOf(1), "v");
			fail();
			}
		catch(IllegalArgumentException e)
			{
			assertEquals(message, e.getMessage());
			}
		try
			{
			props.putAll(Collections.singletonMap(Integer.valueOf(1), "v"));
			fail();
			}
		catch(IllegalArgumentException e)
			{
			assertEquals(message, e.getMessage());
			}
		assertTrue(props.isEmpty());
		}
	}
