/*
 * Spring Data repository for License rows that finds the license active on a given date and
 * bulk-deletes licenses by IDs.
 */
package pl.dormezo.mpp.mp.dao.license;

import java.sql.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.license.db.License;

public interface LicenseRepository extends CrudRepository<License, Integer> {


    /**
     * Matches a license with no validTo, or one whose range includes the date with both bounds
     * inclusive.
     */
    @Query("select l from License l where l.validTo IS NULL  OR  ?1 between validFrom and validTo")
    License getActiveLicense(Date date);

    @Modifying
    @Transactional
    void deleteByIdIn(List<Integer> ids);
}
