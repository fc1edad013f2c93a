/*
 * Delegates getState to a wrapped StateHolder, so each read shows the holder's current state; a
 * null holder is refused.
 */
package com.jaltatia.util.statemanagement;

public class StateContainerImpl
    implements StateContainer
{

    private final StateHolder _stateHolder;


    public StateContainerImpl( StateHolder stateHolder )
    {
        if ( stateHolder == null ) {
            throw new NullPointerException();
        }
        _stateHolder = stateHolder;
    }


    public LifecycleState getState()
    {
        return _stateHolder.getState();
    }
}
