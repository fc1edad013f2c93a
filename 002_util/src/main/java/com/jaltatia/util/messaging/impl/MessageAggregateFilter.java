/*
 * Combines filters with AND logic: a message passes only when every registered filter accepts it,
 * and checking stops at the first rejection. With no filters, any non-null message passes. Filters
 * are kept in a HashSet, so equal filters are stored once and are consulted in no fixed order.
 */
package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements a compositive message filter.
 *
 */
public class MessageAggregateFilter implements MessageFilter
{

    private final Set _filters = new HashSet ();
    
    public void addFilter (MessageFilter filter)
    {
        if (filter == null) return;
        _filters.add (filter);
    }
    
    public void removeFilter (MessageFilter filter)
    {
        if (filter == null) return;
        _filters.remove (filter);
    }

    public boolean onFilter (Message message)
    {
        if (message == null) return false;
        
        Iterator it = _filters.iterator ();
        while (it.hasNext ())
        {
            MessageFilter filter = (MessageFilter) it.next ();
            if (!filter.onFilter (message)) return false;
        }
        return true;
    }

}
