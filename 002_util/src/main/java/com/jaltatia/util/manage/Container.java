package com.jaltatia.util.manage;

import com.jaltatia.util.logging.Log;
import com.jaltatia.util.logging.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class is designed to manage an aggregate collection of
 * {@link Managed} components.  The {@link #startup} method will start
 * each of the managed components in sequence.  If no exception is
 * thrown from the {@link #startup} method, then all of the managed
 * components started.
 * <p>
 * If a {@link RuntimeException} or {@link ManagedStartupException} is
 * thrown, then the startup of the managed components is short
 * circuit.  The components that were not yet started will not be
 * started, and the components that were already started will be shut
 * down in turn.  The converse is true as well -- when {@link #startup}
 * succeeds, then all of the components started correctly.
 * <p>
 * The {@link #shutdown} procedure shuts down each of the subcomponents
 * in a method specific by the subclass.  {@link Container} will
 * reverse the shutdown sequence order so that the last service
 * started is the first service shutdown.
 * <p>
 * The container has an internal {@link Log} object for troubleshooting
 * purposes.
 */
public class Container
{
	/**
	 * This constructor creates an instance of the container tied to a
	 * specific {@link Log} object.
	 */
	public Container( Log logger )
	{
		// A null logger falls back to a log named after the runtime class, so subclasses log under
		// their own name.
		if ( logger != null )
		{
			_logger = logger;
		}
		else
		{
			_logger = LogFactory.getLog( getClass().getName() );
		}

		// This overridable factory is called from the constructor, so a subclass override runs
		// before that subclass's own fields are initialized.
		_shutdownConverter = createShutdownConverter();
	}

	/**
	 * This constructor creates an instance of the container with
	 * default logging capability.
	 */
	public Container()
	{
		this( null );
	}

	/**
	 * This method starts up each of the {@link Managed} components
	 * listed in the <code>children</code> {@link List} reference.
	 * <p>
	 * If there is an error during startup, then an attempt will also
	 * be made to shutdown all of the started components.  If the
	 * startup succeeds, then it is assured that all of the components
	 * started correctly.
	 *
	 * @param children {@link List} collection of {@link Managed}
	 * components to start.  That is, each element in the collection
	 * should be an implementation of the {@link Managed}
	 * interface.
	 *
	 * @throws ManagedStartupException when an error occurs during
	 * startup.
	 */
	public void startup( List children )
		throws ManagedStartupException
	{
		// Holds only children whose startup returned normally. The child that threw is never
		// added, so it is not shut down.
		ArrayList started = new ArrayList();

		try
		{
			Iterator i = children.iterator();
		
			while( i.hasNext() )
			{
				Managed child = (Managed)i.next();

				child.startup();

				started.add( child );
			}	
		}
		catch( ManagedStartupException mse )
		{
			if ( getLogger().isErrorEnabled() )
			{
				getLogger().error(
					"Container.startup(): Caught Managed Startup Exception on startup",
					mse );
			}

			// Rethrown unchanged. The finally block below shuts down the started children before
			// the exception leaves this method.
			throw mse;
		}
		catch( RuntimeException rte )
		{
			if ( getLogger().isErrorEnabled() )
			{
				getLogger().error(
					"Container.startup(): Caught Runtime Exception on startup",
					rte );
			}

			throw rte;
		}
		catch ( java.lang.Error err )
		{
			if ( getLogger().isErrorEnabled() )
			{
				getLogger().error(
					"Container.startup(): Caught Error on startup",
					err );
			}

			throw err;
		}
		finally
		{
			// Runs on every exit, including Errors. The sizes differ only when a child threw. For
			// example, if the third of 5 children fails, 2 were started, and those 2 are shut down
			// last-started first.
			if ( started.size() != children.size() )
			{
				if ( getLogger().isFatalEnabled() )
				{
					getLogger().fatal( "Container.startup(): " +
									   "Failed to start all managed children, proceeding to shutdown..." );
				}

				shutdown( _shutdownConverter.getShutdownListFromStartupList( started ) );
			}
		}
	}

	/**
	 * This method shuts down each of the {@link Managed} components
	 * listed in the <code>children</code> {@link List} reference.
	 *
	 * @param children {@link List} collection of {@link Managed}
	 * components to shutdown.  That is, each element in the collection
	 * should be an implementation of the {@link Managed}
	 * interface.
	 */
	public void shutdown( List children )
	{
		Iterator i = children.iterator();

		while( i.hasNext() )
		{
			Managed c = (Managed)i.next();

			try
			{
				// Each failure is caught and logged so the remaining children are still shut down.
				// Errors are swallowed here too.
				c.shutdown();
			}
			catch( Throwable t )
			{
				if ( getLogger().isErrorEnabled() )
				{
					getLogger().error( "Container.shutdown(): Caught Runtime Exception on shutdown", t );
				}
			}
		}	
	}

	protected Log getLogger()
	{
		return _logger;
	}

	protected ShutdownConverter createShutdownConverter()
	{
		return new ReversingShutdownConverter();
	}

	private final Log _logger;
	private final ShutdownConverter _shutdownConverter;

	/**
	 * This interface takes a collection of <em>Managed</em> components that
	 * were started and converts them into a collection of components
	 * ready to stop.
	 */
	public interface ShutdownConverter
	{
		public List getShutdownListFromStartupList( List started );
	} 

	/**
	 * This {@link ShutdownConverter} implementation simply reverses the
	 * startup collection.  The attendant sematics of that action is
	 * that the last component started will be the first component
	 * shut down.
	 */
	public static class ReversingShutdownConverter
		implements ShutdownConverter
	{
		public List getShutdownListFromStartupList( final List started )
		{
			// Copies first so the caller's list keeps its start order.
			ArrayList list = new ArrayList( started );

			Collections.reverse( list );

			return list;
		}
	}
}
