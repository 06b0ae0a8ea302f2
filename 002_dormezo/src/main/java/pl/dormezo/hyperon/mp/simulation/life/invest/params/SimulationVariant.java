/*
 * Three fixed scenarios; values() and compareTo follow the declared order PESSIMISTIC, BASE,
 * OPTIMISTIC.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.params;

/**
 * The scenario of fund returns a policy value simulation is run for. It is handed to the funds
 * parameter and the algorithm as "simulation.variant", which pick the rates and charges for it.
 */
public enum SimulationVariant {
    PESSIMISTIC,
    BASE,
    OPTIMISTIC
}
