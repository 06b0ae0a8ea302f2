/*
 * Spring Data CRUD repository for ParameterLevel entities that also exposes the batched level
 * queries.
 */
package pl.dormezo.mpp.mp.dao.parameter.level;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.mp.ParameterLevel;

public interface ParameterLevelRepository extends CrudRepository<ParameterLevel, Integer>, ParameterLevelCustom {
}
