/*
 * Supplies selector runners one per call to next and reports how many there are.
 */
package com.jaltatia.util.messaging.impl.io;

public interface SelectorIterator
{
    SelectorRunner next();

    int size();
}
