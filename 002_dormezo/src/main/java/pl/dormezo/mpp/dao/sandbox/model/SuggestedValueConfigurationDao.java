/*
 * Spring Data repository giving plain CRUD access to SuggestedValueConfiguration rows; it declares
 * no extra queries.
 */
package pl.dormezo.mpp.dao.sandbox.model;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.mp.sandbox.definition.SuggestedValueConfiguration;

public interface SuggestedValueConfigurationDao extends CrudRepository<SuggestedValueConfiguration, Integer> {
}
