/*
 * Spring Data repository for saved parameter filters.
 */
package pl.dormezo.mpp.dao.mp;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.mp.ParameterFilter;

public interface ParameterFilterDao extends CrudRepository<ParameterFilter, Integer> {
    List<ParameterFilter> findByName(String name);

    /**
     * The inner join on owner drops filters that have no owner, even global ones; results are
     * ordered by id.
     */
    @Query("select f from ParameterFilter f join f.owner as us where (f.global=1 or us.login=?1) order by f.id")
    List<ParameterFilter> findGlobalOrMy(String currentUser);
}
