/*
 * Accepts a non-null message only when its type is the same Type instance given at construction,
 * compared by reference.
 */
package com.jaltatia.util.messaging.impl;

import com.jaltatia.util.messaging.Message;
import com.jaltatia.util.messaging.MessageFilter;

/**
 * Implements a type message filter.
 *
 */
public class MessageTypeFilter implements MessageFilter
{

    private final Message.Type _type;

    public MessageTypeFilter (Message.Type type)
    {
        _type = type;
    }

    public boolean onFilter (Message message)
    {
        return ((message != null) ? message.getType () == _type : false);
    }

}
