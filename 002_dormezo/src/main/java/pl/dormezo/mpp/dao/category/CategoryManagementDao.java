package pl.dormezo.mpp.dao.category;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.Category;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;

/**
 * Dostęp do tabeli kategorii z filtrami.
 *
 */
public interface CategoryManagementDao extends CrudRepository<Category, Integer> {

    /**
     * Exact, case-sensitive match that includes inactive categories. Returns null when no category
     * has this name.
     */
    Category findByName(String name);

    /**
     * Only the stored name is upper-cased, not the parameter. The caller must pass the name
     * already in upper case, or mixed-case input never matches.
     */
    @Query("select c from Category c where UPPER(c.name)=:name")
    List<Category> findByNameIgnoreCase(@Param("name") String categoryName);

    /**
     * Szuka kategorii, jeżeli jest zablokowana, to nie znajdzie.
     *
     * @param name nazwa tej kategorii
     * @return kategoria o podanej nazwie.
     */
    @Query("select c from Category c where c.active = 1 and c.name=:name")
    Category findByNameAndActiveIsTrue(@Param("name") String name);

    /**
     * The parameter must already be upper case, as in findByNameIgnoreCase. Because the return
     * type is a single Category, more than one active match raises an exception instead of
     * returning one of them.
     */
    @Query("select c from Category c where c.active = 1 and UPPER(c.name)=:name")
    Category findByNameAndActiveIsTrueIgnoreCase(@Param("name") String name);

    /**
     * Samo listowanie aktywnych kategorii.
     *
     * @return lista aktywnych kategorii
     */
    @Query("select c from Category c where c.active = 1")
    List<Category> findByActiveIsTrue();


    /**
     * Ids only, so no category entities are loaded.
     */
    @Query("select c.id from Category c where c.active = 1")
    List<Integer> getAllActiveIds();

    /**
     * Pozwala sprawdzić, czy kategoria ma parametry, ktore sa umieszczone w naglowkowej czesci.
     *
     * @param categoryId identyfikator kategorii do zlokalizowania parametrow.
     * @return ilosc parametrow wchodzy w sklad rekordu naglowkowego okna parametrów
     */
    @Query("select count(p.id) from Category c join c.parameters p where c.id=:id and p.head = 1")
    long countParametersInHead(@Param("id") Integer categoryId);

    /**
     * Pozwala sprawdzić, czy kategoria ma funkcje, ktore sa umieszczone w naglowkowej czesci.
     *
     * @param categoryId identyfikator kategorii do zlokalizowania funkcji.
     * @return ilosc funkcji wchodzy w sklad rekordu naglowkowego okna parametrów
     */
    @Query("select count(f.id) from Category c join c.functions f where c.id=:id and f.head = 1")
    long countFunctionsInHead(@Param("id") Integer categoryId);

    /**
     * Szuka kategorii, z którymi jest skojarzony parameter.
     *
     * @param ids lista parametrów
     * @return lista kategorii kojarzonych z tymi parametrami.
     */
    @Query("select distinct c from Category c join c.parameters p where p.id in (:ids)")
    List<Category> findByParameterIds(@Param("ids") List<Integer> ids);

    /**
     * Szuka kategorii, z którymi jest skojarzona funkcja.
     *
     * @param ids lista identyfikatorów funkcji
     * @return lista kategorii kojarzonych z tymi funkcjami.
     */
    @Query("select distinct c from Category c join c.functions f where f.id in (:ids)")
    List<Category> findByFunctionIds(@Param("ids") List<Integer> ids);

    /**
     * Szuka kategorii, z którymi jest skojarzony parametr będący elementem danej sesji.
     *
     * @param sessionId identyfikator sesji
     * @param elementType typ elementu sesji
     * @return lista kategorii kojarzonych z elementami z danej sesji.
     */

    @Query("select distinct c from Category c join c.parameters p where p.id in (select elementId from WorkSessionElement" +
            " where workSession.id=:sid and type=:type)")
    List<Category> findCategoriesBySidAndElementType(@Param("sid") int sessionId,
                                                              @Param("type") MpElementType elementType);

}
