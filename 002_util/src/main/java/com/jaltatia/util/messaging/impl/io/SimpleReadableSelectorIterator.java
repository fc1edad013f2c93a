/*
 * Owns a fixed pool of reading selector runners created in the constructor and hands them out
 * round-robin. startup starts every runner, and next cycles through them under the instance lock.
 * shutdown stops the runners and empties the pool, after which next throws and size reports zero.
 */
package com.jaltatia.util.messaging.impl.io;

import com.jaltatia.util.manage.Managed;
import com.jaltatia.util.manage.ManagedStartupException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleReadableSelectorIterator implements SelectorIterator, Managed
{
    private final List _selectorRunners;
    /**
     * Position of the runner that next returns; -1 marks an empty or shut-down pool, for which
     * next returns null.
     */
    private int _index;
    private boolean _isStarted;

    public SimpleReadableSelectorIterator(String baseName, int count, ThreadGroup threadGroup)
            throws IOException
    {
        _isStarted = false;
        if (count > 0)
        {
            _selectorRunners = new ArrayList(count);
            SelectorRunner selectorRunner;
            for (_index = 0; _index < count; _index++)
            {
                // Names are one-based: base "A_Runner" with count 2 gives "A_Runner-1" and
                // "A_Runner-2".
                selectorRunner = new ReadableSelectorRunner(baseName + "-" + (_index + 1), threadGroup);
                _selectorRunners.add(selectorRunner);
            }
            _index = 0;
        }
        else
        {
        	_selectorRunners = new ArrayList();
            _index = -1;
        }
    }

    public synchronized void startup() throws ManagedStartupException
    {
        if (_isStarted)
        {
            return;
        }

        SelectorRunner selectorRunner;
        Iterator it = _selectorRunners.iterator();
        while (it.hasNext())
        {
            selectorRunner = (SelectorRunner)it.next();
            selectorRunner.start();
        }
        _isStarted = true;
    }

    public void shutdown()
    {
        List selectorRunners;
        synchronized (this)
        {
            if (!_isStarted)
            {
                return;
            }
            _isStarted = false;
            _index = -1;
            // The pool is copied and cleared under the lock, and the copies are stopped afterwards
            // so that stopping runners does not hold the lock.
            selectorRunners = new ArrayList(_selectorRunners);
            _selectorRunners.clear();
        }

        SelectorRunner selectorRunner;
        Iterator it = selectorRunners.iterator();
        while (it.hasNext())
        {
            selectorRunner = (SelectorRunner)it.next();
            selectorRunner.stop();
        }
    }

    public synchronized SelectorRunner next()
    {
        if (!_isStarted)
        {
            throw new IllegalStateException("Instance is not started");
        }

        // With three runners, successive calls return indices 0, 1, 2, 0, because the index wraps
        // to zero after the last runner.
        if (_index >= 0)
        {
            SelectorRunner selectorRunner = (SelectorRunner)_selectorRunners.get(_index++);
            if (_index >= _selectorRunners.size())
            {
                _index = 0;
            }
            return selectorRunner;
        }
        return null;
    }

    public int size()
    {
    	return _selectorRunners.size();
    }
}
