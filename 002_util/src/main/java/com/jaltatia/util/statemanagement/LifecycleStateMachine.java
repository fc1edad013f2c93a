package com.jaltatia.util.statemanagement;

import com.jaltatia.util.resource.BaseResource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Basic state machine. Sets the state, validates it,
 * and holds it.
 * <p/>
 * It doesnt do much else. Extend for more interesting
 * classes.
 */
public abstract class LifecycleStateMachine implements StateHolder
{

    /**
     * Current state, i.e. place
     */
    private LifecycleState _currentState = null;


    /**
     * # of times each state was entered, indexed by states
     */
    private Map _stateFrequencies = new HashMap();


    /**
     * Valid states indexed by the state,
     * each containing a list of next valid states
     */
    private TransitionMap _stateTransitions = null;


    /**
     * Holds the current state setting time so the
     * time in state can be calculated
     */
    private long _currentStateTime = System.currentTimeMillis();


    /**
     * Constructor
     * <p/>
     * Allows the SubClass to set up initial state and valid "next" states.
     * Blank view of what can and cannot be done is not valid.
     * So, both are required.
     */
    public LifecycleStateMachine( LifecycleState initialState, Map validStates )
    {
        // Validation, the transition table and the first stats entry all happen here; a subclass
        // overriding setInitialState runs before its own fields are set.
        setInitialState( initialState, validStates );
    }


    /**
     * Allow this state object to continue initialization
     */
    protected synchronized void setInitialState( LifecycleState initialState,
                                                 Map validStates )
    {
        if ( initialState == null ) {
            throw new NullPointerException(
                BaseResource.NULL_PARAMETER.format( "Initial State" ) );
        }

        if ( validStates == null ) {
            throw new NullPointerException(
                BaseResource.NULL_PARAMETER.format( "Valid States" ) );
        }

        setStateTransitions( validStates );

        // The initial state must be a key of the table, even if its list of targets is empty.
        if ( !_stateTransitions.isSourceNode( initialState ) ) {
            throw new IllegalStateException(
                BaseResource.INVALID_STATE.format( initialState.toString() ) );
        }

        // Nothing is counted when the state is unchanged by reference; from the constructor the
        // current state is null, so the first call always counts once.
        if ( _currentState != initialState ) {
            _currentState = initialState;
            updateStats( _currentState );
        }
    }


    /**
     * Save the "prior" state, set the current one and, if valid, notify folks...
     */
    public synchronized LifecycleState setState( LifecycleState state )
    {
        if ( state == null ) {
            throw new NullPointerException( BaseResource.NULL_PARAMETER.format( "New State" ) );
        }

        // Get the current state, so we can return it.
        final LifecycleState oldState = _currentState;

        // Only a state listed under the current one is accepted; the state itself is not listed
        // unless the table says so, so setting the same state again throws.
        if ( !_stateTransitions.isValidTransition( oldState, state ) ) {
            throw new IllegalStateException(
                BaseResource.INVALID_TRANSITION.format(
                    new Object[]{ oldState.toString(), state.toString() } ) );
        }

        _currentState = state;
        updateStats( _currentState );
        // Wakes threads waiting on this object's monitor so they can re-check the state.
        notifyAll();
        return oldState;
    }


    /**
     * Call this everytime the state changes, so we can keep stats
     */
    private void updateStats( LifecycleState state )
    {
        _currentStateTime = System.currentTimeMillis();
        // Counts are keyed by LifecycleState equality, so equal wrapped values share one count.
        Integer stateFreq = ( Integer ) _stateFrequencies.get( state );
        if ( stateFreq == null ) {
            _stateFrequencies.put( state, new Integer( 1 ) );
        }
        else {
            _stateFrequencies.put( state, new Integer( stateFreq.intValue() + 1 ) );
        }
    }


    /**
     * Return the state.
     */
    public synchronized LifecycleState getState()
    {
        return _currentState;
    }


    /**
     * Throws an exception if the current state is not the state
     * passed in. Interestingly, its not this object's control as
     * to whether a particular state is required...
     * <p/>
     * The caller knows best
     */
    public synchronized void checkState( LifecycleState state )
    {
        if ( state == null ) {
            throw new NullPointerException( BaseResource.NULL_PARAMETER.format( "State" ) );
        }
        // Reference comparison: an equal but distinct LifecycleState fails here.
        if ( state != _currentState ) {
            throw new IllegalStateException(
                BaseResource.INVALID_STATE.format( _currentState.toString() ) );
        }
    }


    /**
     * Return a copy of the state transition map
     */
    public synchronized Map getStateTransitions()
    {
        if ( _stateTransitions == null ) {
            return null;
        }
        // Only the map is copied; the target lists are the same objects the machine checks
        // against.
        return new HashMap( _stateTransitions.getMap() );
    }


    /**
     * Set the state transition map to the one passed in.
     */
    protected synchronized void setStateTransitions( Map validStates )
    {
        if ( validStates == null ) {
            throw new NullPointerException( BaseResource.NULL_PARAMETER.format( "Valid States" ) );
        }
        // The caller's map is copied into a new TransitionMap, but its lists are kept by
        // reference.
        _stateTransitions = new TransitionMap( validStates );
    }


    /**
     * How long have we been in this state?
     */
    public synchronized long timeInState()
    {
        // Measured from the last counted entry, or from construction if none.
        return System.currentTimeMillis() - _currentStateTime;
    }


    /**
     * What's the frequency on where we've been?
     */
    public synchronized Map stateFrequencies()
    {
        return new HashMap( _stateFrequencies );
    }


    /**
     * Current state, time in it and how often each state was entered
     */
    public synchronized String toString()
    {
        final StringBuffer result = new StringBuffer();
        result.append( "Current state: " + _currentState.toString() + "\n" );
        result.append( "Time in current state: " + timeInState() + "\n" );
        result.append( "Number of times placed in a particular state:" + "\n" );
        // Lists every source state of the table with its count, 0 if it was never entered. States
        // that appear only as targets are not listed.
        final Iterator keys = _stateTransitions.keySet().iterator();
        while ( keys.hasNext() ) {
            final Object key = keys.next();
            final Integer freq = ( Integer ) _stateFrequencies.get( key );
            if ( freq != null ) {
                result.append( "\t" + key.toString() + ": " + freq.toString() + "\n" );
            }
            else {
                result.append( "\t" + key.toString() + ": 0\n" );
            }
        }
        return result.toString();
    }
}
