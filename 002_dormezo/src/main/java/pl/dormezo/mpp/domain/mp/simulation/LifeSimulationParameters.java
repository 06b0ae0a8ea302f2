/*
 * Persistent entity type that adds no fields or behavior beyond AbstractParameters.
 */
package pl.dormezo.mpp.domain.mp.simulation;

import javax.persistence.Entity;

@Entity
public class LifeSimulationParameters extends AbstractParameters {
}
