/*
 * Extends the HTTP session resource factory with an optional selector iterator built in the
 * factory's thread group. The iterator exists only when a positive size is given. It starts after
 * the base resources start and shuts down before they do.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.manage.ManagedStartupException;
import com.jaltatia.util.messaging.impl.io.SelectorIterator;
import com.jaltatia.util.messaging.impl.io.SimpleReadableSelectorIterator;

import java.io.IOException;

public class HttpSessionClientResourceFactory extends HttpSessionResourceFactory {

    private final SelectorIterator _selectorIterator;

    public HttpSessionClientResourceFactory(String name, int inboundPoolSize, int outboundPoolSize, int schedulerPoolSize, int selectorIteratorSize) throws IOException {
        super(name, inboundPoolSize, outboundPoolSize, schedulerPoolSize);

        // A zero or negative size leaves the iterator null, and getSelectorIterator then returns
        // null.
        if (selectorIteratorSize > 0) {
            _selectorIterator = new SimpleReadableSelectorIterator(name + "-SelectorIterator", selectorIteratorSize, getThreadGroup());
        } else {
            _selectorIterator = null;
        }

    }

    public SelectorIterator getSelectorIterator() {
        return _selectorIterator;
    }

    /**
     * The base startup runs first, so the iterator starts only after it succeeds.
     */
    public void startup() throws ManagedStartupException {
        super.startup();

        if (_selectorIterator != null) {
            ((SimpleReadableSelectorIterator)_selectorIterator).startup();
        }
    }

    /**
     * The iterator shuts down before the base resources.
     */
    public void shutdown() {
        if (_selectorIterator != null) {
            ((SimpleReadableSelectorIterator)_selectorIterator).shutdown();
        }

        super.shutdown();
    }

}
