/*
 * Single accessor for a current LifecycleState, implemented by LifecycleStateMachine.
 */
package com.jaltatia.util.statemanagement;

public interface StateHolder
{

    public LifecycleState getState();
}
