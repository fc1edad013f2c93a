/*
 * Groups Managed children into one Managed unit: children are registered with addChild, started in
 * list order through a Container helper, and shut down in the order the shutdown converter gives
 * for the children that started, by default the reverse. Each access to the children and started
 * lists holds the _children monitor, so startup, shutdown, addChild and getChildren never overlap.
 */
package com.jaltatia.util.manage;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;
import com.jaltatia.util.resource.BaseResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ManagedContainer
    implements Managed
{
    private final Log _logger;

    protected Log getLogger()
    {
        return _logger;
    }

    private final List _startedChildren;
    private final List _children;
    private final Container _helper;
    private final Container.ShutdownConverter _shutdownConverter;

    /**
     * Both factory methods are overridable and run inside this constructor, so an override runs
     * before the subclass's own field initializers; a null from either one fails construction.
     */
    public ManagedContainer()
    {
        _logger =
            LogFactory.getLog( getClass().getName() );

        _startedChildren = new ArrayList();
        _children = new ArrayList();
        _helper =
            createContainer();
        _shutdownConverter =
            createShutdownConverter();

        if ( _helper == null )
        {
            throw new NullPointerException
                ( BaseResource.NULL_PARAMETER.format( "helper" ) );
        }

        if ( _shutdownConverter == null )
        {
            throw new NullPointerException
                ( BaseResource.NULL_PARAMETER.format( "converter" ) );
        }
    }

    protected void addChild( final Managed child )
    {
        if ( child == null )
        {
        	throw new NullPointerException
                ( BaseResource.NULL_PARAMETER.format( "child" ) );
        }

        synchronized ( _children )
        {
            _children.add( child );
        }
    }

    /**
     * Returns a snapshot copy, so a caller can iterate over it while other threads add children.
     */
    protected Collection getChildren()
    {
        final ArrayList list;

        synchronized ( _children )
        {
            list = new ArrayList( _children );
        }

        return list;
    }

    /**
     * If the helper throws, it has already shut down the children it managed to start, and nothing
     * is recorded in _startedChildren.
     */
    public void startup()
        throws ManagedStartupException
    {
        synchronized ( _children )
        {
            _helper.startup( _children );

            _startedChildren.addAll( _children );
        }
    }

    /**
     * Clearing after the shutdown means a repeated call passes an empty list and stops nothing
     * twice.
     */
    public void shutdown()
    {
        synchronized ( _children )
        {
            _helper.shutdown( _shutdownConverter.getShutdownListFromStartupList( _startedChildren ) );

            _startedChildren.clear();
        }
    }

    protected Container createContainer()
    {
        return new Container( getLogger() );
    }

    protected Container.ShutdownConverter createShutdownConverter()
    {
        return new Container.ReversingShutdownConverter();
    }
}
