package com.amazon.avod.fsm;

/**
 * Declares no methods and only carries the type parameters S and T.
 */
public interface StateBuilder<S, T> {

}
