package com.jaltatia.util.concurrent;

/**
 * <code>ResourceManager</code> is the interface for a generic resource manager.
 * A resource manager gives out instances of a resource.  The specific resources 
 * given out are implementation specific. The resource manger must also reclaim 
 * the given resource.
 *
 * <p>Resources are assigned to the specified consumers. This allows for multiple 
 * consumers to share the same resource, depending on the implementation of 
 * <code>ResourceManager</code>.</p>
 *
 * 
 */
public interface ResourceManager 
{
    /**
     * <code>assign</code> returns an available resource.  Depending on the 
     * resource manager implementation, the resource manager may return the 
     * same resource instance for more than one <code>assign</code> method call.
     *
     * @param consumer The consumer requesting the resource
     * @return The assigned resource
     */
    Object assign(Object consumer);
    
    
    /**
     * <code>deassign</code> reclaims the resource allocated to the specified 
     * consumer.  The implementation's handling of released resources depends
     * on the specific implementation.
     *
     * @param consumer The consumer who is returning the resource. The resource 
     * manager must know who is returning a resource and the consumer implement 
     * <code>equals()</code> and <code>hashCode()</code>.
     */
    void deassign(Object consumer);

    
    /**
     * <code>size</code> retrieves the number of resources contained by this 
     * <code>ResourceManager</code>.
     * 
     * @return the number of resources contained by this 
     * <code>ResourceManager</code>.
     */
    int size();
}
