package pl.dormezo.mpp.dao.domain;

import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;

/**
 * Dao dla elementów domenowych niestandardowe zapytania.
 *
 */
public interface DomainElementDaoCustom {

    /**
     * Standardowe wywołanie listowania dzieci.
     *
     * @param parentId  ten do jakiego należy element.
     * @param sessionId identyfikator sesji
     * @param myRegions wektor regionTypowi
     * @return lista elementów domenowych
     */
    List<DomainElementBasicDto> findChildrenOf(int parentId, Integer sessionId,
                                               List<RegionVersion> myRegions);

    /**
     * Sends pending changes to the database so that later queries in the same transaction see
     * them.
     */
    void flush();

    /**
     * Counts elements in the collection and profile whose code starts with newCode. When parentId
     * is null, the parent filter is skipped.
     */
    long howManyClones(int collectionId, Integer parentId, String newCode, Integer sessionId,
                       String profileCode);

    /**
     * Szuka elementów rodzeństwa.
     *
     * @param code           code
     * @param region         region
     * @param collectionId   collectionId
     * @param profileCode    profileCode
     * @param workSessionNum identyfikator sesji
     * @return lista elementów o podanych parametrach
     */
    List<DomainElement> findAllByCodeAndRegion(String code,
                                               Region region,
                                               Integer collectionId,
                                               String profileCode,
                                               Integer workSessionNum);

    /**
     * Elements of a profile visible to the session, optionally limited to the given region
     * versions.
     */
    List<DomainElement> findAllInProfile(String profile, Integer sessionId,
                                         List<RegionVersion> myRegions);

    /**
     * Zlicza ilosc wskazaną collection_id dla elementów w danym środowisku. Gdy większa od 1,
     * to błąd, bo nie mogą wiele razy tego samego.
     *
     * @param collectionId ID kolekcji
     * @return true, gdy znajdzie błąd, fałsz, gdy ok.
     */
    boolean countElementsInCollections(int collectionId, String profileCode, Integer sessionId);

    /**
     * Listowanie dzieci.
     *
     * @param profileCode ten profil
     * @param parentId    do tego rodzica
     * @param sessionId   identyfikator sesji
     * @param myRegions   wektor regionTypowi
     * @return listowanie dzieci
     */
    List<DomainElement> findChildrenEntityOf(String profileCode, Integer parentId, Integer sessionId,
                                             List<RegionVersion> myRegions);

    /**
     * Liczba elementow domenowych.
     *
     * @param regionVersionId id wersji regionu.
     * @param sessionId The session id.
     * @return Liczba elementow domenowych.
     */
    long countBy(int regionVersionId, int sessionId);

    /**
     * Szuka ID produktów należących do wersji regionu.
     *
     * @param regionVersionId id wersji regionu
     * @param sessionId       id sesji
     * @return lista identyfikatorów
     */
    List<Integer> findProductsWhichAreIn(Integer regionVersionId, Integer sessionId);

    /**
     * Szuka bieżących elementów kolekcji, pomijając wskazane wersje regionów.
     *
     * @param collectionId                 id kolekcji
     * @param regionCodeAndExcludedVersion kody regionów z wykluczanymi numerami wersji
     * @param workSessionId                id sesji
     * @return lista elementów domenowych
     */
    List<DomainElement> findAllElementsWithCollWithoutUnassigned(Integer collectionId,
        Map<String, Integer> regionCodeAndExcludedVersion, int workSessionId);

    /**
     * Szuka bieżących elementów kolekcji danego rodzica, pomijając wskazane wersje regionów.
     *
     * @param collectionId                 id kolekcji
     * @param parentId                     id rodzica
     * @param regionCodeAndExcludedVersion kody regionów z wykluczanymi numerami wersji
     * @param workSessionId                id sesji
     * @return lista elementów domenowych
     */
    List<DomainElement> findAllElementsWithCollWithoutUnassigned(Integer collectionId, Integer parentId,
        Map<String, Integer> regionCodeAndExcludedVersion, int workSessionId);
}
