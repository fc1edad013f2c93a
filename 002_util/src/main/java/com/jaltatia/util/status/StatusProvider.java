package com.jaltatia.util.status;

import java.util.List;

/**
 * Interface to get the component status.
 * <p>
 * Implementation must be in the particular component
 * and registered through <code>StatusManager</code>
 * <code>addStatusProvider()</code> method.
 * All <code>StatusProvider</code> instances must be registered
 * before <code>getStatus()</code> of the <code>StatusManager</code>
 * will report information from these clients.
 *
 * @see StatusManager
 */

public interface StatusProvider {
    /**
     * Return status information about the component
     * that implements <code>StatusProvider</code>.
     * <p>
     * Each component can return status of there own way.
     * Each such component is merged together in <code>StatusManager</code>.
     *
     * @return the list with detailed status information
     */
    public List onGetStatus();
}
