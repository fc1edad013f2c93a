package com.jaltatia.util.statemanagement;

/**
 * A LifecycleState object is intended to be passed around between
 * the classes which manage the state of the owning class.
 * 
 * NOTE: Instances of this class should be classed in the static
 * context so that "==" comparisons can be used.
 */
public class LifecycleState
{

    /**
     * Place holder for the state. Could be a POJO or a String.
     */
    private final Object _state;


    /**
     * Setup the freaking state (cuz its final!)
     */
    public LifecycleState( Object stateObject )
    {
        // A null state would make toString, hashCode and equals fail later, so it is refused here.
        if ( stateObject == null ) {
            throw new NullPointerException( "state" );
        }
        _state = stateObject;
    }


    /**
     * The state is POJOish, so that toString should be overridden
     */
    public String toString()
    {
        return _state.toString();
    }


    /**
     * The state is POJOish, so that hashCode should be overridden
     */
    public int hashCode()
    {
        // Equal wrapped values give equal hashes, so two instances wrapping "running" share one
        // key in a HashMap.
        return _state.hashCode();
    }


    /**
     * The state is POJOish, so that equals should be overridden
     */
    public boolean equals( Object other )
    {
        // Equality is by wrapped value, but checkState compares by reference, so only the shared
        // static instances match there.
        if ( other == this ) {
            return true;
        }
        if ( other instanceof LifecycleState ) {
            return _state.equals( ( ( LifecycleState ) other )._state );
        }
        return false;
    }

}
