/*
 * Base for states of a machine whose transitions are held as a replaceable function from input to
 * next state. The self-referencing type parameter lets getNextState return the concrete state
 * class, so a caller can step from state to state without casts.
 */
package pl.dormezo.automata;

import java.util.function.Function;

/**
 * A state of a state machine driven by inputs of type I: the state change function tells the next
 * state for an input. A state without a change function (or a function giving null) has no
 * transition for the input.
 *
 * @param <I> type of the inputs
 * @param <S> type of the states
 */
public abstract class AbstractAutomataState<I, S extends AbstractAutomataState<I, S>> {

    private Function<I, S> stateChangeFunction;

    public void setStateChangeFunction(Function<I, S> stateChangeFunction) {
        this.stateChangeFunction = stateChangeFunction;
    }

    /**
     * The state reached from this one on the input, or null when there is no transition.
     */
    public S getNextState(I input) {
        return stateChangeFunction != null ? stateChangeFunction.apply(input) : null;
    }
}
