/*
 * Contract for a component that can be started, with a checked failure, and then shut down.
 */
package com.jaltatia.util.manage;

public interface Managed
{
    public void startup()
        throws ManagedStartupException;
	
    public void shutdown();
}
