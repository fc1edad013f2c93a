package com.jaltatia.util.status;

import java.util.List;

/**
 * Interface works with all classes implementing <code>StatusProvider</code>.
 * <p>
 * All <code>StatusProvider</code> instances must be registered
 * before <code>getStatus</code> will report information
 * from these clients.
 *
 * @see StatusProvider
 */

public interface StatusManager {
    /**
     * Adds <code>StatusProvider</code> to the status manager.
     *
     * @param prov <code>StatusProvider</code> to add
     */
    public void addStatusProvider(StatusProvider prov);

    /**
     * Removes <code>StatusProvider</code> from status manager list.
     *
     * @param prov <code>StatusProvider</code> to remove
     */
    public void removeStatusProvider(StatusProvider prov);

    /**
     * Returns list of status providers.
     *
     * @return status providers list
     */
    public List getStatusProviders();

    /**
     * Gets the list method <code>onGetStatus</code> execution result.
     *
     * @return status list
     */
    public List getStatus();
}
