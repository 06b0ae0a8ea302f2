/*
 * Combines CRUD access for ExternalStorage entities with the custom storage operations.
 */
package pl.dormezo.mpp.mp.dao.es;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.mp.ExternalStorage;

public interface ExternalStorageRepository extends CrudRepository<ExternalStorage, Integer>, ExternalStorageCustom {
}
