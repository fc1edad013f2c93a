/*
 * Gives the blocking HTTP client session a reader connection that gets its own thread group and a
 * non-chunked writer connection for outbound traffic. Both are built with the session's connect
 * attempts. All session logic, including connecting through doConnectSocketChannel, is inherited.
 */
package com.jaltatia.util.messaging.impl.io.http;

import com.jaltatia.util.concurrent.WorkItemQueue;
import com.jaltatia.util.concurrent.WorkItemScheduler;
import com.jaltatia.util.messaging.impl.io.SessionConnection;
import com.jaltatia.util.messaging.impl.io.SocketChannelClientConnection;

import java.io.IOException;
import java.util.Map;

public class HttpSessionClientSCTConnection extends HttpSessionClientBlockingConnection {

    public HttpSessionClientSCTConnection(String destinationId,
                                          ClientSessionContext sessionContext,
                                          Map sessions,
                                          WorkItemQueue inboundQueue,
                                          WorkItemQueue outboundQueue,
                                          WorkItemScheduler scheduler,
                                          ThreadGroup threadGroup) throws IOException {
        super(destinationId, sessionContext, sessions, inboundQueue, outboundQueue, scheduler, threadGroup);
    }

    /**
     * The inbound side is a reader connection that gets the connect attempts and thread group
     * passed in.
     */
    protected SocketChannelClientConnection initInboundChannelConnection(SessionConnection sessionConnection, int connectAttempts, ThreadGroup threadGroup) throws IOException {
        return new HttpSocketChannelClientSCTReaderConnection(sessionConnection, connectAttempts, threadGroup);
    }

    /**
     * The outbound backup store limit is set to 0 before the non-chunked writer connection is
     * built; the writer gets no thread group.
     */
    protected SocketChannelClientConnection initOutboundChannelConnection(SessionConnection sessionConnection, int connectAttempts) throws IOException {
        _outboundBackupStore.setLimit(0);
        return new HttpSocketChannelClientSCTNonChunkedWriterConnection(sessionConnection, connectAttempts);
    }

}
