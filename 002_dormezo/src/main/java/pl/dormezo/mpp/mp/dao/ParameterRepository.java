package pl.dormezo.mpp.mp.dao;

import java.util.Date;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.Parameter;
import pl.dormezo.mpp.domain.region.RegionVersion;

/**
 * Zapewnia dostęp do danych parametru.
 *
 */
public interface ParameterRepository extends CrudRepository<Parameter, Integer> {

    /**
     * Counts parameters that are head versions and not archived. Rows with other head or archive
     * values are not included.
     */
    @Query("select count(p) from Parameter p where p.head = 1 and p.archive = 0")
    long getCount();

    /**
     * Zwraca datę ostatniego odświeżenia parametru
     *
     * @param pid id parametru
     * @return data ostatniego odświeżenia parametru
     */
    @Query("select p.lastUpdate from Parameter p where p.id = :pid")
    Date getLastUpdate(@Param("pid") int pid);

    /**
     * sprawdza, czy istnieje glowna, niearchiwalna wersja mastera globalna lub dla wersji regionu
     */
    @Query("select case when count (p) > 0 then 'true' else 'false' end from Parameter p "
            + "where p.name =:name and p.archive = 0 and p.slave = 0 and " + "(p.regionVersion is null or p.regionVersion =:regionVersion) "
            + "and p.head = 1")
    boolean isHeadMasterPresent(@Param("name") String name, @Param("regionVersion") RegionVersion regionVersion);

    /**
     * to samo co wyzej tylko dla wersji globalnej
     *
     * @param name nazwa parametru
     * @return true, jezlei znaleziono głównego parametru master
     */
    @Query("select case when count(p) > 0 then 'true' else 'false' end from Parameter p "
            + "where p.name =:name and p.archive = 0 and p.slave = 0 and p.regionVersion is null "
            + "and p.head = 1")
    boolean isHeadMasterPresent(@Param("name") String name);

    /**
     * sprawdza czy dostepne jest glowna, chocby niewidoczna wersja mastera rozpoczynajac
     * wyszukiwanie od wersji wyznaczonej dla regionu.
     *
     * @param workSessionId sessionID zeby zawierac niewidoczne paramerty w obrebie danej
     *                      sesji
     */
    @Query("select case when count (p) > 0 then 'true' else 'false' end from Parameter p "
            + "where p.name =:name and p.archive = 0 and p.slave = 0 and " + "(p.regionVersion is null or p.regionVersion =:regionVersion) "
            + "and (p.head = 1 or p.workSessionId =:workSessionId)")
    boolean isMasterPresentConsiderSession(@Param("name") String name, @Param("regionVersion") RegionVersion regionVersion,
                                           @Param("workSessionId") int workSessionId);

    /**
     * jak wyzej tylko dla global verison
     */
    @Query("select case when count(p) > 0 then 'true' else 'false' end from Parameter p "
            + "where p.name =:name and p.archive = 0 and p.slave = 0 and p.regionVersion is null "
            + "and (p.head = 1 or p.workSessionId =:workSessionId)")
    boolean isMasterPresentConsiderSession(@Param("name") String name, @Param("workSessionId") int workSessionId);

    /**
     * The query is derived from the method name. If several parameters match, Spring Data throws
     * instead of picking one; if none match, it returns null. A null rv is matched as "is null",
     * which selects the global version.
     */
    Parameter findByNameAndRegionVersionAndHead(String name, RegionVersion rv, boolean head);
}
