/*
 * Selector runner that reacts only to valid, readable keys, handing each to the connection
 * attached to the key so that connection reads its own channel input.
 */
package com.jaltatia.util.messaging.impl.io;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public class ReadableSelectorRunner extends AbstractSelectorRunner
{
    public ReadableSelectorRunner(String runnerName, ThreadGroup threadGroup) throws IOException
    {
        super(runnerName, threadGroup);
    }

    public void processSelectionKey(SelectionKey readableKey)
        throws IOException, InterruptedException
    {
        if (readableKey.isValid() && readableKey.isReadable())
        {
            Object channelInfo = readableKey.attachment();
            // Keys with no attachment, or with an attachment of another type, are skipped
            // silently.
            if (channelInfo instanceof SocketChannelConnection)
            {
                ((SocketChannelConnection)channelInfo).handleChannelInput();
            }
        }
    }
}
