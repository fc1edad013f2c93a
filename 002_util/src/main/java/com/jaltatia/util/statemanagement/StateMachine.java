package com.jaltatia.util.statemanagement;

import com.jaltatia.util.BasicEnum;
import com.jaltatia.util.resource.BaseResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A generic way to handle state transitions
 */
public class StateMachine
{

    private Map _transitionMap;

    /**
     * Hash of the thread running a transition; 0 means no transition is in progress.
     */
    private int threadInStateMachine = 0;


    public StateMachine( Map transitionMap )
    {
        _transitionMap = transitionMap;
    }


    /**
     * Verifies that no transitions from the same thread
     */
    private void performChecks()
        throws Exception
    {
        Thread t = Thread.currentThread();
        // A thread whose hash matches, typically an action handler calling back into handle, is
        // refused before it waits for the monitor it already holds.
        if ( threadInStateMachine == t.hashCode() ) {
            throw StateMachineException.illegalThreadEntryException;
        }

    }


    /**
     * handles a state transition
     * @param key
     * @param obj
     * @param args
     * @return BasicEnum - new state
     * @throws Exception
     */
    private synchronized BasicEnum handleTrigger( StateTransitionKey
        key, Object obj, List args )
        throws Exception
    {
        threadInStateMachine = Thread.currentThread().hashCode();
        BasicEnum newState;

        StateTransition transition = get( key );
        if ( transition == null ) {
            // Cleared before throwing so later calls are not refused.
            threadInStateMachine = 0;
            throw new IllegalStateException( BaseResource.INVALID_STATE
                .format( key.getTrigger().strValue() + " not valid in state " + key.getState()
                    .strValue() + ",key = " + key.toString() ) );
        }

        try {
            newState = transition.handle( obj, args );
        }
        catch ( Exception e ) {
            throw e;
        }
        finally {
            // Cleared whether the handler returns or throws.
            threadInStateMachine = 0;
        }
        return newState;
    }


    /**
     * Set a transition by associating a key with a transition
     * @param key use StateTransitionKey to identify a state  transition
     * @param value to be executed on the transition
     * @return false if key or value is null, true otherwise
     */
    public boolean set( StateTransitionKey key, StateTransition value )
    {
        if ( ( key == null ) || ( value == null ) ) {
            return false;
        }
        // A null map from the constructor is created lazily on the first set.
        if ( _transitionMap == null ) {
            _transitionMap = new HashMap();
        }

        _transitionMap.put( key, value );
        return true;
    }


    /**
     * Returns the StateTransition associated with a key
     * @param key
     * @return the StateTransition associated with a key
     */
    public StateTransition get( StateTransitionKey key )
    {
        // Before any set, a null map makes every lookup miss.
        if ( ( key == null ) || ( _transitionMap == null ) ) {
            return null;
        }

        return ( StateTransition ) _transitionMap.get( key );
    }


    /**
     * Handles a state transition
     * @param key  identifes the transition
     * @param obj
     * @param args
     * @return new state after transition
     * @throws Exception if the transition represented by key is not present
     */
    public BasicEnum handle( StateTransitionKey key, Object obj, List args )
        throws Exception
    {
        // A null key is an error here, while get just returns null for it.
        if ( key == null ) {
            throw new NullPointerException( BaseResource.NULL_PARAMETER
                .format( "transition key" ) );
        }
        performChecks();
        return handleTrigger( key, obj, args );

    }


    /**
     * Returns true if the key represents a known transition
     * @param key
     *
     * @return true if the key represents a known transition
     */
    public boolean canHandle( StateTransitionKey key )
    {
        if ( key == null ) {
            throw new NullPointerException( BaseResource.NULL_PARAMETER
                .format( "transition key" ) );
        }
        StateTransition transition = get( key );
        if ( transition == null ) {
            return false;
        }
        else {
            return true;
        }

    }
}
