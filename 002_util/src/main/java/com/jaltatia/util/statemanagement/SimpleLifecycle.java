/*
 * Defines the seven named states of a simple service lifecycle and the table of moves allowed
 * between them, then hands both to LifecycleStateMachine, which checks the initial state is a key
 * of the table and rejects any setState call not listed for the current state. The normal path is
 * uninitialized, initializing, initialized, running or busy, shutting down, shut down, and back to
 * uninitialized.
 */
package com.jaltatia.util.statemanagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles a "simple" lifecycle from uninitialized, to running, to shut down
 * back to uninitialized
 */
public class SimpleLifecycle extends LifecycleStateMachine
{

    private static final String _UNINITIALIZED = "uninitialized";
    private static final String _INITIALIZING = "initializing";
    private static final String _INITIALIZED = "initialized";
    private static final String _RUNNING = "running";
    private static final String _BUSY = "busy";
    private static final String _SHUTTING_DOWN = "shutting down";
    private static final String _SHUTDOWN = "shut down";

    /**
     * Use these shared instances: checkState in the base class compares by identity, so a new
     * LifecycleState wrapping the same string would fail there even though map lookups, which use
     * the string's equals and hashCode, would match it.
     */
    public static final LifecycleState UNINITIALIZED = new LifecycleState( _UNINITIALIZED );
    public static final LifecycleState INITIALIZING = new LifecycleState( _INITIALIZING );
    public static final LifecycleState INITIALIZED = new LifecycleState( _INITIALIZED );
    public static final LifecycleState RUNNING = new LifecycleState( _RUNNING );
    public static final LifecycleState BUSY = new LifecycleState( _BUSY );
    public static final LifecycleState SHUTTING_DOWN = new LifecycleState( _SHUTTING_DOWN );
    public static final LifecycleState SHUTDOWN = new LifecycleState( _SHUTDOWN );


    /**
     * Valid transitions of the simple lifecycle, indexed by source state
     */
    public static final Map SIMPLE_STATES;


    static {

        SIMPLE_STATES = new HashMap();
        List transitions;

        // From this, we can:
        transitions = new ArrayList();
        transitions.add( INITIALIZING );
        transitions.add( SHUTDOWN );
        SIMPLE_STATES.put( UNINITIALIZED, transitions );

        // From this, we can:
        transitions = new ArrayList();
        transitions.add( INITIALIZED );
        transitions.add( SHUTTING_DOWN );
        SIMPLE_STATES.put( INITIALIZING, transitions );

        // From this, we can:
        transitions = new ArrayList();
        // For example, from INITIALIZED setState(BUSY) is accepted, while from UNINITIALIZED the
        // same call throws IllegalStateException because only INITIALIZING and SHUTDOWN are listed
        // for it.
        transitions.add( RUNNING );
        transitions.add( BUSY );
        transitions.add( SHUTTING_DOWN );
        SIMPLE_STATES.put( INITIALIZED, transitions );

        // From this, we can:
        transitions = new ArrayList();
        transitions.add( BUSY );
        transitions.add( INITIALIZED );
        transitions.add( SHUTTING_DOWN );
        SIMPLE_STATES.put( RUNNING, transitions );

        // From this, we can:
        transitions = new ArrayList();
        transitions.add( RUNNING );
        transitions.add( INITIALIZED );
        transitions.add( SHUTTING_DOWN );
        SIMPLE_STATES.put( BUSY, transitions );

        // From this, we can:
        transitions = new ArrayList();
        // Once shutting down, the only way on is SHUTDOWN, and SHUTDOWN only leads back to
        // UNINITIALIZED, which closes the cycle.
        transitions.add( SHUTDOWN );
        SIMPLE_STATES.put( SHUTTING_DOWN, transitions );

        // From this, we can:
        transitions = new ArrayList();
        transitions.add( UNINITIALIZED );
        SIMPLE_STATES.put( SHUTDOWN, transitions );
    }


    /**
     * Starts uninitialized with the simple transitions.
     */
    public SimpleLifecycle()
    {
        super( UNINITIALIZED, SIMPLE_STATES );
    }


    /**
     * initialState must be one of the seven keys of SIMPLE_STATES, or the base constructor throws
     * IllegalStateException.
     */
    public SimpleLifecycle( LifecycleState initialState )
    {
        super( initialState, SIMPLE_STATES );
    }


    /**
     * Starts in UNINITIALIZED, so validStates must have it as a key; a null map throws
     * NullPointerException.
     */
    public SimpleLifecycle( Map validStates )
    {
        super( UNINITIALIZED, validStates );
    }


    public SimpleLifecycle( Map validStates, LifecycleState initialState )
    {
        super( initialState, validStates );
    }

}
