/*
 * Spring Data CRUD repository for WorkSessionData entities with Integer keys.
 */
package pl.dormezo.mpp.mp.dao;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.objects.WorkSessionData;

public interface WorkSessionDataDao extends CrudRepository<WorkSessionData, Integer> {
}
