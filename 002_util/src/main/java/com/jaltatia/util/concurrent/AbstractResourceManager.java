package com.jaltatia.util.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <code>AbstractResourceManager</code> provides a base for resource management.  
 * It defines the operations that must be performed on any concrete 
 * resource manager.  It implements generic resource management with the 
 * ability to customize the resource management around two thresholds (max 
 * and deviation).
 *
 *
 */
public abstract class AbstractResourceManager 
    implements ResourceManager
{
    /**
     * <code>_name</code> is the name of this agent for logging and
     * debugging purposes.
     */
    private final String _name;
    
    /**
     * <code>_consumers</code> is a Map whose keys are the resource
     * consumers (unique for every consumer) and whose values are the
     * <code>ResourceWrapper</code>s containing the resources.
     */
    private final Map _consumers;

    /**
     * <code>_resources</code> is an ordered List of 
     * <code>ResourceWrapper</code>s.  The list's ordering is based on 
     * the number of consumers of a resource, so the resources with the fewest 
     * consumers at a give time will be placed in front.
     */
    private final List _resources;

    /**
     * <code>_maxSize</code> is the maximum number of resources allocated at any
     * given time.  If this value is zero or less, then an unlimited 
     * number of resources can be created.  Resources are created until
     * <code>_maxSize</code> is reached and never created after that, even if
     * exceeding the deviation threshold.
     */
    private final int _maxSize;
    
    /**
     * <code>_minSize</code> is the lower limit of available resources compared 
     * to what is allocated at any given position.  It defines when resources 
     * are destroyed.  If it is not less than a positive <code>_maxSize</code>,
     * it is set to <code>_maxSize</code>.
     */
    private final int _minSize;
    
    /**
     * <code>_deviation</code> is the number of consumers per resource until a 
     * new resource is created.  This deviation remains relatively even amongst 
     * all resources.  No resources are created once the number of resources 
     * reaches <code>_maxSize</code>.  If this value is zero or less, then 
     * no deviation will be used and a new resource is created for each
     * consumer until <code>_maxSize</code> is reached.  When using
     * <code>_deviation</code>, <code>_maxSize</code> 
     * can be set to anything (unlimited when <= 0 or limited when > 0).
     */
    private final int _deviation;


    /**
     * Constructor for <code>AbstractResourceManager</code>.  If minSize is 
     * not less than a positive maxSize, then minSize is set to maxSize.
     * <code>maxSize</code> and <code>deviation</code> cannot both be zero or
     * less because no resources could be limited at all.
     *
     * @param name the name of this resource manager for debugging and logging 
     * purposes.
     * @param maxSize is the maximum number of resources allocated when
     * using positive maxSize value.
     * @param minSize is the lower limit of available resources compared to 
     * what is allocated at any given point.
     * @param deviation is the number of allocations per resource when using 
     * positive value.
     * 
     * @throws IllegalArgumentException if both <code>maxSize</code> and 
     * <code>deviation</code> are zero or less.
     */
    public AbstractResourceManager(String name, int maxSize, int minSize, int deviation)
    {
        if (name != null)
            _name = name;
        else
            _name = getClass().getName();

        // Examples of the min clamp: maxSize 5 with minSize 8 gives 5; maxSize 5 with minSize 2
        // gives 2; maxSize 0 (unlimited) with minSize 3 keeps 3.
        _maxSize = maxSize;
        // If the min size is not less than the max size and the max size is
        // positive, then set the min size equal to the max size.
        if (minSize < _maxSize)
        {
            _minSize = minSize;
        }
        else if (_maxSize > 0)
        {
            _minSize = _maxSize;
        }
        else
        {
            // Leave the minsize alone if the max size is not positive.
            _minSize = minSize;
        }
        
        _deviation = deviation;
        
        // Checked before any resource is created, so an invalid pair never reaches createResource.
        if (_maxSize <= 0 && _deviation <= 0)
            throw new IllegalArgumentException("either maxSize or deviation must be specified");
    
        _consumers = new HashMap();
        _resources = new ArrayList();
                
        // create the initial set of resources, up to the minimum size
        for (int i = 0; i < _minSize; ++i)
        {
            // createResource is abstract and is called here during construction, before a
            // subclass's own fields are initialized, so implementations must not rely on them. New
            // resources have no consumers, so plain appending keeps the list ordered. A minSize of
            // zero or less creates none.
            createNewAndAddToResources();
        }
    }
    
    
    /**
     * Returns the name of this resource manager.
     */
    public String getName()
    {
        return _name;
    }
    
    
    /**
     * Inherited Javadoc
     */
    public synchronized Object assign(Object consumer)
    {
        // we need to see if this is an already existing consumer
        // and give out the same resource as the consumer told us twice
        ResourceWrapper resourceWrapper = (ResourceWrapper) _consumers.get(consumer);
        // A returning consumer gets the same resource and the occupancies stay unchanged.
        // Consumers are map and set keys, so they need consistent equals and hashCode.
        if (resourceWrapper != null)
            return resourceWrapper.getResource();
            
        // if not an existing consumer, then we need to give new resource to this
        // consumer out of the existing resources that we have.

        // get the first resource on the ordered list so we can gauge how busy
        // it is so we can figure out if we need to create a new one for this
        // consumer or just reuse an existing one
        resourceWrapper = _resources.isEmpty() ? null : (ResourceWrapper) _resources.get(0);
        
        // if we got a resource, then we need to figure out which one to use
        if (resourceWrapper != null)
        {
            // if we have a deviation set, then we need to see if we need to
            // create a new resource for this consumer or reuse an existing one
            if (_deviation > 0)
            {
                // command must go to this subagent always since it is the
                // least busy one, however if it is at the deviation rate of 
                // commands, and there is room to create more resources based
                // on the _maxSize, then we want to create a new 
                // resource only when necessary
                if (resourceWrapper.occupancy() >= _deviation &&
                   (_maxSize <= 0 || (_maxSize > 0 && _resources.size() < _maxSize)))
                {
                    // create a new resource for this new consumer
                    resourceWrapper = createNewResourceWrapper();
                }
                // note an else situation here causes fall through to just using 
                // this resource.  Reaching this row means we may have otherwise 
                // exceeded deviation but a max has been set and reached so assign
                // this consumer to the least busy resource so it reaches the next 
                // max sooner rather than fewer max resources sooner and a lopsided 
                // divide of consumers amongst those resources.
            }
            else if (_maxSize > 0 && _resources.size() < _maxSize)
            {
                // we have no deviation so just create new subagents up to max
                resourceWrapper = createNewResourceWrapper();
            }
            // note an else situation here causes fall through to using  the 
            // least busy resource.  This may result in exceeding deviation 
            // otherwise but saves it from exceeding the maxSize resources.
        }
        // this means that we did not get a resource back, so we obviously need
        // to create one
        else
        {
            // Reached only when no resource exists yet. Example with deviation 2 and maxSize 3:
            // the first consumer creates R1 here. The second joins R1, since occupancy 1 is below
            // 2. The third finds R1 at 2 with only 1 of 3 resources and gets a new R2. Once three
            // resources hold 2 each, the next consumer joins the front one, which reaches 3.
            resourceWrapper = createNewResourceWrapper();
        }
        
        // add the consumer to the resources' consumers listing and 
        // readd the resource back into the ordered resources listing,
        // this should reorder the list based on the new rules above
        addConsumer(resourceWrapper, consumer);
        
        // add the consumer to the consumers listing and return the 
        // resource bound to that consumer
        _consumers.put(consumer, resourceWrapper);
        // A wrapper created above enters _resources only inside addConsumer, after the size check,
        // so with a positive maxSize the list never grows beyond it.
        return resourceWrapper.getResource();
    }
    
    
    /**
     * Inherited Javadoc
     */
    public synchronized void deassign(Object consumer)
    {
        // Get the resource assigned to this consumer and remove this consumer
        // from the list of consumers and from the consumer listing of the
        // resource we found.  If we couldn't find the corresponding resource,
        // then we don't have to remove the consumer, it is not there.
        ResourceWrapper resourceWrapper = (ResourceWrapper) _consumers.remove(consumer);
        // A consumer that was never assigned, or was already deassigned, is ignored.
        if (resourceWrapper != null)
            removeConsumer(resourceWrapper, consumer);
    }
    
    
    /**
     * Inherited Javadoc
     */
    public synchronized int size()
    {
        return _resources.size();
    }
    

    /**
     * Derived classes are to specify how to create the resource being 
     * managed. This is done by implementing this abstract method.
     * 
     * @return the newly created resource.
     */
    protected abstract Object createResource();
    
    
    /**
     * Derived classes are to specify how to destroy the resource being 
     * managed.  This is done by implementing this abstract method.
     * 
     * @param resource the resource being destroyed.
     */
    protected abstract void destroyResource(Object resource);
        
    
    /**
     * Get the maximum size of this <code>AbstractResourceManager</code>.  
     * Value less than or equals to zero means 'no limit'.
     */
    protected int getMaxSize()
    {
        return _maxSize;
    }
    

    /**
     * Get the minimum size of this <code>AbstractResourceManager</code>. Value 
     * less than or equals to zero means 'no minimum'.
     */
    protected int getMinSize()
    {
        return _minSize;
    }
    

    /**
     * Get the deviation for this <code>AbstractResourceManager</code>. 
     * This is the deviation is the number of allocations per resource.  
     * Value less than or equals to zero means 'no deviation' so a new
     * resource is created for each allocation until the maximum size is
     * reached.
     */
    protected int getDeviation()
    {
        return _deviation;
    }
    
    
    /**
     * <code>addToResources</code> puts the given resource into the 
     * <code>_resources</code> list ordered by its occupancy status relative to 
     * all other resources inside of the list.
     * 
     * @param resourceWrapper is the resource wrapper to be added to the 
     * ordered list.
     */
    private synchronized void addToResources(ResourceWrapper resourceWrapper)
    {
        // search for the correct position of the resource based on its 
        // occupancy relative to all other resources in the list, so if its
        // number of consumers is less than that resource,
        // then just insert this one in front of it
        int i = 0;
        // A wrapper is inserted before the first resource with strictly more consumers, so it goes
        // after others of the same occupancy. Among ties, the front resource is the one that has
        // held that occupancy longest, which hands new consumers to tied resources in turn.
        // Example: inserting occupancy 1 into [1,1,2] places it at index 2, giving [1,1,1,2].
        for(Iterator iter = _resources.iterator(); iter.hasNext();)
        {
            // once we find a position where the resource has more consumers
            // than ourselves, then we can just insert ourselves there
            Object obj = iter.next();
            if (resourceWrapper.compareTo(obj) < 0)
                break;
                    
            // increment the position at which we'll be placing ourselves
            ++i;
        }
        
        // if i is the size of our resources listing, then we are just
        // placed at the end
        _resources.add(i, resourceWrapper);
    }
    
    
    /**
     * <code>removeFromResources</code> removes the given resource from the 
     * <code>_resources</code> ordered list.
     * 
     * @param resourceWrapper describes the resource that we are to remove 
     * from our ordered list.
     * 
     * @return true if resource was removed, false if not.
     */
    private synchronized boolean removeFromResources(ResourceWrapper resourceWrapper)
    {
        // ArrayList.remove matches by equals, which compares the wrapped resources. createResource
        // must therefore return non-null resources that are not equal to one another, or a
        // different wrapper may be removed. This returns false for a new wrapper that has not yet
        // been added, as happens in assign.
        return _resources.remove(resourceWrapper);
    }
    
    
    /**
     * <code>createNewResourceWrapper</code> creates a new resource and bundles 
     * the resource into a <code>ResourceWrapper</code> instance to be 
     * returned.
     * 
     * @return the newly created <code>ResourceWrapper</code> containing 
     * the resource created.
     */
    private synchronized ResourceWrapper createNewResourceWrapper()
    {
        return new ResourceWrapper(createResource());
    }
    

    /**
     * <code>createNewAndAddToResources</code> creates a new resource and 
     * bundles the resource into a <code>ResourceWrapper</code> instance which 
     * is added to the ordered resource list.
     * 
     * @return the newly created <code>ResourceWrapper</code> containing 
     * the resource created.
     */
    private synchronized ResourceWrapper createNewAndAddToResources()
    {
        ResourceWrapper resourceWrapper = createNewResourceWrapper();
        _resources.add(resourceWrapper);
        return resourceWrapper;
    }
    

    /**
     * <code>addConsumer</code> adds the <code>consumer</code> given 
     * to the given <code>ResourceWrapper</code>'s consumer listing ONLY and 
     * removes that resource from the ordered resource listing (<code>_resources
     * </code>) and then adds the resource wrapper back into the ordered 
     * resource listing which will rebuild the ordering of all resources.
     * NOTE: This method does NOT add the consumer to the <code>_consumers</code>
     * listing. That must be done separately by the user calling this method.
     * 
     * @param resourceWrapper is the resource to add the consumer to.
     * @param consumer is the consumer to be added.
     */
    private synchronized void addConsumer(ResourceWrapper resourceWrapper, Object consumer)
    {
        // remove resource wrapper from the ordered listing and add a new 
        // consumer to it, then readd wrapper back into the ordered listing
        // so it can be rebuilt properly with the newly added consumer at it
        removeFromResources(resourceWrapper);
        // The wrapper is removed before its count changes and re-added after, so its position
        // reflects the new occupancy.
        resourceWrapper.addConsumer(consumer);
        addToResources(resourceWrapper);
    }
    

    /**
     * <code>removeConsumer</code> removes the <code>consumer</code> given 
     * from the given <code>ResourceWrapper</code>'s consumer listing ONLY and 
     * removes that resource from the ordered resource listing (<code>_resources
     * </code>) and then either destroys the resource or adds the resource
     * wrapper back into the ordered resource listing which will rebuild the
     * ordering of all resources.
     * 
     * @param resourceWrapper is the resource to remove the consumer from.
     * @param consumer is the consumer that is to be removed.
     */
    private synchronized void removeConsumer(ResourceWrapper resourceWrapper, Object consumer)
    {
        // remove resource wrapper from the ordered listing and remove consumer 
        // from it
        removeFromResources(resourceWrapper);
        // The size test below counts the list without this wrapper. Example with minSize 2: with
        // two resources, emptying one leaves size 1, below 2, so it is kept. With three, size 2 is
        // not below 2, so it is destroyed and not re-added.
        resourceWrapper.removeConsumer(consumer);
        
        // check to see if we should destroy this resource, we should not if it
        // is still being used by consumers or we have a min size and we have 
        // not reached that size yet
        if (resourceWrapper.occupancy() <= 0 && 
           (_minSize <= 0 || _resources.size() >= _minSize))
        {
            // destroyResource runs while the manager's lock is held.
            destroyResource(resourceWrapper.getResource());
        }
        else
        {
            addToResources(resourceWrapper);
        }
    }
    
    
    /**
     * <code>getConsumers</code> retrieves a snapshot of the consumers map 
     * which is in the form of a <code>Map</code>.
     * 
     * @return the <code>Map</code> containing copy of the consumer map.
     */
    protected synchronized Map getConsumers()
    {
        // The map is a copy, but its wrappers are the live ones the manager keeps using.
        return new HashMap(_consumers);
    }

    
    /**
     * <code>getResources</code> retrieves a snapshot of the resource list which
     * is currently stored in the form of a <code>List</code>.
     * 
     * @return the <code>List</code> containing copy of the resources list.
     */
    protected synchronized List getResources()
    {
        return new ArrayList(_resources);
    }
    
    
    /**
     * <code>ResourceWrapper</code> contains a resource created by this 
     * <code>AbstractResourceManager</code> and all of the consumers that are
     * connected to this resource.  This wrapper is used by 
     * <code>AbstractResourceManager</code> to implement algorithms to manage 
     * the resources.
     *
     * 
     */
    protected class ResourceWrapper implements Comparable
    {
        private final Object _resource;
        private final Collection _consumers;
        
        /**
         * Constructor for <code>ResourceWrapper</code>.
         * @param resource The resource to be contained in the wrapper.
         */
        public ResourceWrapper(Object resource)
        {
            _resource = resource;
            _consumers = new HashSet();
        }
        
        
        /**
         * <code>getResource</code> retrieves the resource contained in this 
         * <code>ResourceWrapper</code>.
         * 
         * @return the resource contained in this <code>ResourceWrapper</code>.
         */
        public Object getResource()
        {
            return _resource;
        }
        
        
        /**
         * <code>getConsumers</code> retrieves the current consumers 
         * which are currently using the resource.
         * 
         * @return the <code>Collection</code> containing the consumers of the 
         * contained resource by this wrapper.
         */
        public Collection getConsumers()
        {
            // Returns the wrapper's own set, not a copy, and the set is not synchronized.
            return _consumers;
        }
        
        
        /**
         * <code>addConsumer</code> adds the given consumer to the 
         * <code>_consumers</code> <code>Collection</code>.  Duplicate consumers
         * are not added because it is a set so it essentially means to ignore
         * the request if the consumer already exists.
         * 
         * @param consumer is the consumer to add to the consumers collection.
         * 
         * @return true if this consumer added, false otherwise.
         */
        public boolean addConsumer(Object consumer)
        {
            return _consumers.add(consumer);
        }

        
        /**
         * <code>removeConsumer</code> removes the given consumer from the 
         * <code>_consumers</code> <code>Collection</code>.  If the consumer
         * does not exist in the collection, then it will not be removed.
         * 
         * @param consumer is the consumer to remove from the consumer
         * collection.
         *
         * @return true if this consumer removed, false otherwise.
         */
        public boolean removeConsumer(Object consumer)
        {
            return _consumers.remove(consumer);
        }
        
        
        /**
         * <code>occupancy</code> retrieves a descriptive numeric value for what 
         * the occupancy is of the contained resource.  This number shows how 
         * busy the resource is by the number of consumers using it at the 
         * current time.
         * 
         * @return int occupancy value telling how busy this resource is.
         */
        public int occupancy()
        {
            return _consumers.size();
        }
        
        
        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object o)
        {
            // Occupancies are set sizes and never negative, so the subtraction cannot overflow.
            if (o == null)
                throw new NullPointerException();
                
            if (!(o instanceof ResourceWrapper))
                throw new IllegalArgumentException();
            
            // we compare based on occupancy since the goal is to organize the 
            // resources based on how busy they are at the current time
            return occupancy() - ((ResourceWrapper)o).occupancy();
        } 
        
        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o)
        {
            // Equality and hash come from the resource alone. They agree with each other but not
            // with compareTo, which orders by occupancy.
            if (!(o instanceof ResourceWrapper))
                return false;

            if (this == o)
                return true;

            // we only care if the resources are the same and not other info like 
            // number of consumers so just compare them
            return _resource.equals(((ResourceWrapper)o).getResource());
        }
        

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        public int hashCode()
        {
            // we return the hash code for the resource since that is what
            // is compared and forms this resource wrapper, so return that
            // same hashcode
            return _resource.hashCode();
        }
    
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            // we just return the occupancy as the string representation of
            // the resource wrapper
            return String.valueOf(occupancy());
        }
    }
}
