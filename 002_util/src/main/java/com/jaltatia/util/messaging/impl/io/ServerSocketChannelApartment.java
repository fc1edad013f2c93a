/*
 * Groups one host runner, which accepts connections, with an optional pool of tenant runners that
 * read from the accepted channels, all under one thread group named after the apartment. Ports are
 * added by opening a controller on the host runner, and each controller is kept in a set until
 * unregistered. startup starts the tenants before the host, and shutdown stops the host, then the
 * tenants, then closes every registered controller. The started flag and the controller set are
 * guarded by the instance lock.
 */
package com.jaltatia.util.messaging.impl.io;

import com.jaltatia.util.iterator.PortIterator;
import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;
import com.jaltatia.util.manage.Managed;
import com.jaltatia.util.manage.ManagedStartupException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class ServerSocketChannelApartment implements Managed
{
    private final Log _logger;

    /**
     * Accepts connections for every port of this apartment, and also reads the accepted channels
     * itself when there are no tenants.
     */
    private final ServerSelectorRunner _hostRunner;
    /**
     * Null when capacity is zero; otherwise a round-robin pool that the host hands accepted
     * channels to.
     */
    private final SelectorIterator _tenantRunners;
    private final ThreadGroup _threadGroup;
    private final String _name;
    private final Collection _controllers;
    private boolean _isStarted;

    public static final int DEFAULT_CAPACITY = 1;

    protected ServerSocketChannelApartment(String name, int capacity, ThreadGroup threadGroup,
            SocketChannelConnectionFactory connectionFactory) throws IOException
    {
        _logger = LogFactory.getLog(getClass().getName());
        _name = name;
        if (threadGroup != null)
        {
            // Child group named after the apartment, under the given parent or else under the
            // current thread's group.
            _threadGroup = new ThreadGroup(threadGroup, _name);
        }
        else
        {
            _threadGroup = new ThreadGroup(_name);
        }

        String hostSelectorName = _name + "_HostRunner";

        // A negative capacity falls back to the default and zero means no tenants; capacity 3
        // gives one host plus three reader runners, which the debug line logs as "1+3".
        if (capacity < 0)
        {
            capacity = DEFAULT_CAPACITY;
        }

        if (capacity > 0)
        {
            _tenantRunners = new SimpleReadableSelectorIterator(_name
                    + "_Runner", capacity, _threadGroup);
            _hostRunner = new ServerSelectorRunner(hostSelectorName,
                    _threadGroup, connectionFactory, _tenantRunners);
        }
        else
        {
            _tenantRunners = null;
            _hostRunner = new ServerSelectorRunner(hostSelectorName,
                    _threadGroup, connectionFactory);
        }

        _controllers = new HashSet();
        _isStarted = false;

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug(
                    "Created new apartment '" + getName() + "' with 1+"
                            + capacity + " selectors");
        }
    }

    public String getName()
    {
        return _name;
    }

    public synchronized boolean isStarted()
    {
        return _isStarted;
    }

    public synchronized int getPortsCount()
    {
        return _controllers.size();
    }

    public synchronized int getCapacity()
    {
        // After shutdown this drops to zero, because shutting the pool down empties it.
        if (_tenantRunners == null)
        {
            return 0;
        }
        return _tenantRunners.size();
    }

    public synchronized void startup() throws ManagedStartupException
    {
        if (_isStarted)
        {
            return;
        }
        
        // Tenants must be running before the host accepts, because the iterator's next throws
        // until it is started.
        if (_tenantRunners != null)
        {
            ((Managed)_tenantRunners).startup();
        }
        _hostRunner.start();
        _isStarted = true;
    }

    public void shutdown()
    {
        // Only the flag change is locked; stopping runners happens outside the lock, and a second
        // concurrent shutdown returns early.
        synchronized (this)
        {
            if (!_isStarted)
            {
                return;
            }
            _isStarted = false;
        }

        _hostRunner.stop();
        if (_tenantRunners != null)
        {
            ((Managed)_tenantRunners).shutdown();
        }
        unregisterAll();

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("Shut down apartment '" + getName() + "'");
        }
    }

    /**
     * Opens the controller on one port and records it; if open throws, nothing is added.
     */
    private synchronized AbstractServerSocketChannelController registerService(
            AbstractServerSocketChannelController controller, int port) throws IOException,
            InterruptedException
    {
        controller.open(port);
        _controllers.add(controller);

        if (getLogger().isDebugEnabled())
        {
            getLogger().debug("Registered port " + port + " for apartment '" + getName() + "'");
        }

        return controller;
    }

    /**
     * Tries ports from the iterator in order until one opens. An IOException on a port is logged
     * at info level and the next port is tried. An interrupt closes the controller, restores the
     * interrupt flag and is rethrown as an IOException. When the ports run out, the controller is
     * closed and an IOException is thrown.
     */
    private AbstractServerSocketChannelController registerService(
            AbstractServerSocketChannelController controller, PortIterator portIterator)
            throws IOException
    {
        int port;
        while (portIterator.hasNext())
        {
            port = portIterator.next();
            try
            {
                return registerService(controller, port);
            }
            catch (IOException ioe)
            {
                if (getLogger().isInfoEnabled())
                {
                    getLogger().info(ioe);
                }
            }
            catch (InterruptedException ie)
            {
                controller.close();
                Thread.currentThread().interrupt();
                throw new IOException(ie.getMessage());
            }
        }
        controller.close();
        throw new IOException(
                "Cannot register new port. Port out of range. " + portIterator.toString());
    }

    // throws IOException on failure
    public AbstractServerSocketChannelController registerNonSecured(PortIterator portIterator,
            int listenerBacklog) throws IOException
    {
        // Each call makes a fresh controller on the shared host runner, so every port of the
        // apartment feeds the same accepting selector.
        AbstractServerSocketChannelController controller = new ServerSocketChannelController(
                _hostRunner, listenerBacklog);
        return registerService(controller, portIterator);
    }

    public synchronized void unregister(AbstractServerSocketChannelController controller)
    {
        // Closes only a controller the set still holds, so a repeated call with the same
        // controller does nothing.
        if (_controllers.remove(controller))
        {
            controller.close();
        }
    }

    public synchronized void unregister(int port)
    {
        AbstractServerSocketChannelController controller;
        Iterator it = _controllers.iterator();
        while (it.hasNext())
        {
            controller = (AbstractServerSocketChannelController)it.next();
            // At most one controller is removed, because the loop stops at the first port match.
            if (controller.getPort() == port)
            {
                it.remove();
                controller.close();

                if (getLogger().isDebugEnabled())
                {
                    getLogger().debug("Unregistered port " + port + " from apartment '" + getName() + "'");
                }
                break;
            }
        }
    }

    public synchronized void unregisterAll()
    {
        AbstractServerSocketChannelController controller;
        Iterator it = _controllers.iterator();
        while (it.hasNext())
        {
            controller = (AbstractServerSocketChannelController)it.next();
            // Removing through the iterator keeps the loop valid while the set is emptied.
            it.remove();
            controller.close();

            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("Unregistered port " + controller.getPort() + " from apartment '" + getName() + "'");
            }
        }
    }

    /**
     * Linear scan that returns null when no registered controller has this port.
     */
    public synchronized AbstractServerSocketChannelController findRegistered(int port)
    {
        Iterator it = _controllers.iterator();
        while (it.hasNext())
        {
            AbstractServerSocketChannelController controller = (AbstractServerSocketChannelController)it
                    .next();
            if (controller.getPort() == port)
            {
                return controller;
            }
        }
        return null;
    }

    protected Log getLogger()
    {
        return _logger;
    }

    protected void handleThrowable(Throwable th)
    {
        if (getLogger().isErrorEnabled())
        {
            getLogger().error("Cought Unhandled Exception", th);
        }
    }
}
