/*
 * StateHolder variant used as a container; adds nothing beyond getState.
 */
package com.jaltatia.util.statemanagement;

public interface StateContainer
    extends StateHolder
{

    public LifecycleState getState();
}
