/*
 * Named constants for the kinds of session startup and shutdown, kept in two separate enum types
 * so a startup mode cannot be passed where a shutdown mode is expected.
 */
package com.jaltatia.util.manage;

/**
 * The SessionMode interface allows programs to distinguish between
 * multiple, semantically different types of session startup and
 * shutdown.
 */

public interface SessionMode
{
	/**
	 * Startup codes run from 1 to 3 and overlap the shutdown codes below, for example
	 * STARTUP_NORMAL and SHUTDOWN_NORMAL both carry 1, so the type and not the code alone tells
	 * the two apart.
	 */
	public static final StartupModeEnum STARTUP_NORMAL             = new StartupModeEnum( 1, "STARTUP_NORMAL" );
	public static final StartupModeEnum STARTUP_RECOVERY           = new StartupModeEnum( 2, "STARTUP_RECOVERY" );
	public static final StartupModeEnum STARTUP_CONNECTION_RESET   = new StartupModeEnum( 3, "STARTUP_CONNECTION_RESET" );

	/**
	 * Shutdown codes run from 1 to 11 in declaration order, and each name string matches its field
	 * name.
	 */
	public static final ShutdownModeEnum SHUTDOWN_NORMAL              = new ShutdownModeEnum( 1, "SHUTDOWN_NORMAL" );
	public static final ShutdownModeEnum SHUTDOWN_CLIENT_DISCONNECT   = new ShutdownModeEnum( 2, "SHUTDOWN_CLIENT_DISCONNECT" );
	public static final ShutdownModeEnum SHUTDOWN_IDLE_SESSION_TIMEOUT= new ShutdownModeEnum( 3, "SHUTDOWN_IDLE_SESSION_TIMEOUT" );
	public static final ShutdownModeEnum SHUTDOWN_TOOLKIT_INITIATED   = new ShutdownModeEnum( 4, "SHUTDOWN_TOOLKIT_INITIATED" );
	public static final ShutdownModeEnum SHUTDOWN_CONNECTION_RESET    = new ShutdownModeEnum( 5, "SHUTDOWN_CONNECTION_RESET" );
	public static final ShutdownModeEnum SHUTDOWN_FAILED_STARTUP      = new ShutdownModeEnum( 6, "SHUTDOWN_FAILED_STARTUP" );
	public static final ShutdownModeEnum SHUTDOWN_DUPLICATE_LOGIN     = new ShutdownModeEnum( 7, "SHUTDOWN_DUPLICATE_LOGIN" );
	public static final ShutdownModeEnum SHUTDOWN_ADU_UNRECOVERABLE   = new ShutdownModeEnum( 8, "SHUTDOWN_ADU_UNRECOVERABLE" );
	public static final ShutdownModeEnum SHUTDOWN_EDU_UNRECOVERABLE   = new ShutdownModeEnum( 9, "SHUTDOWN_EDU_UNRECOVERABLE" );
	public static final ShutdownModeEnum SHUTDOWN_OUTBOUND_FAILED	   = new ShutdownModeEnum( 10, "SHUTDOWN_OUTBOUND_FAILED" );
	public static final ShutdownModeEnum SHUTDOWN_APPLICATION          = new ShutdownModeEnum( 11, "SHUTDOWN_APPLICATION" );
}
