/*
 * Creates apartments of listening ports and addresses each apartment by any one of its ports.
 * start builds a new apartment, opens a port from the shared range and starts the apartment.
 * addPort opens another port in the apartment that already holds a given port, and stop and
 * removePort find the apartment the same way. All public methods are synchronized, and every
 * apartment shares one thread group and one connection factory.
 */
package com.jaltatia.util.messaging.impl.io;

import com.jaltatia.util.iterator.PortIterator;
import com.jaltatia.util.manage.ManagedStartupException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SocketChannelMessagingService
{
    public static final String DEFAULT_PORT_RANGE = "8000-9000";

    private static final String DEFAULT_GROUP_NAME = "SocketChannelMessagingService";

    private ThreadGroup _threadGroup;
    private List _apartments;
    /**
     * A single iterator used by every apartment, so all port allocations draw from the same range.
     */
    private PortIterator _portIterator;
    private SocketChannelConnectionFactory _connectionFactory;

    public SocketChannelMessagingService(SocketChannelConnectionFactory connectionFactory,
            String portRange)
    {
        _threadGroup = new ThreadGroup(DEFAULT_GROUP_NAME);
        _apartments = new ArrayList();
        _portIterator = new PortIterator(portRange);
        _connectionFactory = connectionFactory;
    }

    public SocketChannelMessagingService(SocketChannelConnectionFactory connectionFactory)
    {
        this(connectionFactory, DEFAULT_PORT_RANGE);
    }

    /**
     * Linear search that returns the first apartment holding a controller on that port, or null.
     */
    protected ServerSocketChannelApartment findApartment(int progenitorPort)
    {
        Iterator it = _apartments.iterator();
        while (it.hasNext())
        {
            ServerSocketChannelApartment apartment = (ServerSocketChannelApartment)it.next();
            if (apartment.findRegistered(progenitorPort) != null)
            {
                return apartment;
            }
        }
        return null;
    }

    // returns newly registered port of this apartment
    protected int registerController(ServerSocketChannelApartment apartment, int listenerBacklog)
            throws IOException, ManagedStartupException
    {
        // The apartment is started only after its port has opened, so later ports join an
        // apartment that is already running.
        AbstractServerSocketChannelController controller = apartment.registerNonSecured(_portIterator, listenerBacklog);

        if (!apartment.isStarted())
        {
            apartment.startup();
        }

        return controller.getPort();
    }

    // throws IOException on failure
    public synchronized int start(String name, int capacity, int listenerBacklog)
            throws ManagedStartupException, IOException
    {
        // Mirrors the apartment's own default for a negative capacity; zero still gives an
        // apartment whose host reads its channels itself.
        if (capacity < 0)
        {
            capacity = ServerSocketChannelApartment.DEFAULT_CAPACITY;
        }

        ServerSocketChannelApartment apartment = new ServerSocketChannelApartment(name, capacity,
                _threadGroup, _connectionFactory);
        _apartments.add(apartment);

        return registerController(apartment, listenerBacklog);
    }

    public synchronized int start(String name, int capacity) throws ManagedStartupException,
            IOException
    {
        return start(name, capacity, AbstractServerSocketChannelController.DEFAULT_BACKLOG);
    }

    public synchronized int start(String name) throws ManagedStartupException, IOException
    {
        return start(name, ServerSocketChannelApartment.DEFAULT_CAPACITY,
                     AbstractServerSocketChannelController.DEFAULT_BACKLOG);
    }

    public synchronized int addPort(int progenitorPort, int listenerBacklog)
            throws ManagedStartupException, IOException
    {
        ServerSocketChannelApartment apartment = findApartment(progenitorPort);
        if (apartment != null)
        {
            return registerController(apartment, listenerBacklog);
        }
        // -1 means that no apartment holds the given port, and no port is opened.
        return -1;
    }

    public synchronized int addPort(int progenitorPort) throws ManagedStartupException, IOException
    {
        return addPort(progenitorPort, AbstractServerSocketChannelController.DEFAULT_BACKLOG);
    }

    public synchronized boolean stop(int progenitorPort)
    {
        ServerSocketChannelApartment apartment = findApartment(progenitorPort);
        if (apartment != null)
        {
            // Shuts down the whole apartment and closes all of its ports, not just the one named;
            // the apartment stays in the list.
            apartment.shutdown();
            return true;
        }
        return false;
    }

    public synchronized void stop()
    {
        ServerSocketChannelApartment apartment;
        Iterator it = _apartments.iterator();
        while (it.hasNext())
        {
            apartment = (ServerSocketChannelApartment)it.next();
            apartment.shutdown();
        }
    }

    public synchronized boolean removePort(int port)
    {
        ServerSocketChannelApartment apartment = findApartment(port);
        if (apartment != null)
        {
            // Closes just this port; the apartment and its runners keep going even when this was
            // its last port.
            apartment.unregister(port);
            return true;
        }
        return false;
    }
}
