package com.jaltatia.util.status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation <code>StatusManager</code> interface.
 * <p>
 * The shared instance is obtained
 * through the <code>getInstance()</code> method.
 * <p>
 * Class keeps track of status providers.
 * <code>StatusProvider's</code> <code>onGetStatus()</code>
 * functions are called for each <code>StatusProvider</code>
 * that is registered through <code>addStatusProvider()</code>
 * and deregistered through <code>removeStatusProvider()</code>
 * before status of the system is returned.
 *
 * @see StatusProvider
 * @see StatusManager
 */

public class StatusManagerImpl implements StatusManager {
    /**
     * Created lazily by getInstance. The public constructor still allows separate, unshared
     * instances.
     */
    private static StatusManagerImpl _instance = null;
    private final List _providerList;

    /**
     * Builds the new status manager for the class.
     */
    public StatusManagerImpl() {
        this._providerList = new ArrayList();
    }

    /**
     * Returns single status manager instance.
     *
     * @return the instance of the status manager
     */
    public static synchronized StatusManagerImpl getInstance() {
        if (_instance == null) {
            _instance = new StatusManagerImpl();
        }

        return _instance;
    }

    /**
     * Adds <code>StatusProvider</code> to the status manager.
     *
     * @param prov <code>StatusProvider</code> to add
     */
    @Override
    public void addStatusProvider(StatusProvider prov) {
        synchronized (_providerList) {
            // Duplicates are kept, so a provider added twice is polled twice. remove drops only
            // the first occurrence.
            _providerList.add(prov);
        }
    }

    /**
     * Removes <code>StatusProvider</code> from status manager list.
     *
     * @param prov <code>StatusProvider</code> to remove
     */
    @Override
    public void removeStatusProvider(StatusProvider prov) {
        synchronized (_providerList) {
            _providerList.remove(prov);
        }
    }

    /**
     * Returns list of status providers.
     *
     * @return status providers list
     */
    @Override
    public List getStatusProviders() {
        synchronized (_providerList) {
            // Returns a snapshot, so getStatus calls providers without holding the lock. A
            // provider may add or remove providers while being polled.
            return new ArrayList(_providerList);
        }
    }

    /**
     * Gets the list method <code>onGetStatus</code> execution result.
     *
     * @return the list of the method execution result
     */
    @Override
    public List getStatus() {
        List statusList = new ArrayList();

        Iterator it = getStatusProviders().iterator();

        while (it.hasNext()) {
            StatusProvider provider = (StatusProvider) it.next();
            // Results follow registration order. A provider that returns null makes addAll throw
            // NullPointerException.
            statusList.addAll(provider.onGetStatus());
        }

        return statusList;
    }
}
