/*
 * Contract for a named selector with a start/stop lifecycle, which channels register with by
 * giving interest ops and an attachment.
 */
package com.jaltatia.util.messaging.impl.io;

import java.nio.channels.SelectableChannel;
import java.nio.channels.Selector;

public interface SelectorRunner
{
    Selector getSelector();

    String getName();

    void register(SelectableChannel channel, int interestOps, Object info)
            throws InterruptedException;

    void start();

    void stop();
}
