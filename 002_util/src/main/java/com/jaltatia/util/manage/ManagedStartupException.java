package com.jaltatia.util.manage;

/**
 * Exception thrown when a {@link Managed} implementation fails to
 * startup for some reason.
 */
public class ManagedStartupException extends Exception
{
	/**
	 * This is a checked exception, so every caller of Managed.startup must catch or declare it.
	 */
	public ManagedStartupException()
	{
		super();
	}

	public ManagedStartupException( String message )
	{
		super( message );
	}

	public ManagedStartupException( Throwable rootCause )
	{
		super( rootCause );
	}

	public ManagedStartupException( String message,
									Throwable rootCause )
	{
		super( message, rootCause );
	}
}
