/*
 * Spring Data repository for ParameterEntry rows that combines CRUD with the ParameterEntryCustom
 * operations.
 */
package pl.dormezo.mpp.mp.dao.parameter.entry;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.mp.ParameterEntry;

/**
 * Repository interface to gain access to {@link ParameterEntry} rows
 *
 */
public interface ParameterEntryRepository extends CrudRepository<ParameterEntry, Integer>,
        ParameterEntryCustom {

    @Modifying
    @Query("delete from ParameterEntry pe where pe.parameter = :parameter")
    void truncate(@Param("parameter") Parameter parameter);

    /**
     * Derived query that returns all entries whose parameter has this ID.
     */
    List<ParameterEntry> findByParameterId(int parameterId);

}
