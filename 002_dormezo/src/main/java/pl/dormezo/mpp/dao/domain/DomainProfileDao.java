/*
 * Reads domain profiles for listing, each paired with how many active elements, types and regions
 * belong to it.
 */
package pl.dormezo.mpp.dao.domain;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;

public interface DomainProfileDao extends CrudRepository<DomainProfile, String> {
    /**
     * The three correlated counts are added per profile, e.g. 2 active elements, 3 types and 0
     * regions give 5; rows with archive set are skipped.
     */
    @Query("select new pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto( dp.code, dp.description, (select count(de) from DomainElement de where de.profile = dp "
            + "and de.archive = 0 )+ (select count(dt) from DomainType dt where dt.profile = dp and dt.archive = 0 )+ (select count(r) from Region r where r.profile = dp and r.archive = 0 ) ) from DomainProfile dp order by dp.code")
    List<DomainProfileDto> findAllOrderByCode();


}
