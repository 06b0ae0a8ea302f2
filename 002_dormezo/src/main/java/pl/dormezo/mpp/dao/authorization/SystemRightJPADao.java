package pl.dormezo.mpp.dao.authorization;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.SystemRightJPA;

/**
 * Dostęp do uprawnień a'la zarządzanie uprawnieniami.
 */
public interface SystemRightJPADao extends CrudRepository<SystemRightJPA, Integer> {

    /**
     * Overridden only to narrow the return type from Iterable to List.
     */
    @Override
    List<SystemRightJPA> findAll();

    /**
     * Pozwala zweryfikować, czy unikatowy kod prawa nie jest zajęty.
     *
     * @param code Kod prawa
     * @return liczba rekordów z wartością #code
     */
    @Query("select count(*) from SystemRightJPA where code=:code")
    long countByCode(@Param("code") String code);


    /**
     * Counts rights that carry the code, excluding the right with the given id. It checks
     * uniqueness when an existing right is renamed: zero means no other right already uses the
     * code.
     */
    @Query("select count(*) from SystemRightJPA where id<>:id and code=:code")
    long countByCodeWithoutOne(@Param("code") String code,
                               @Param("id") int theSameRightId);

    /**
     * Listuje wszystkie nalezace do userowi prawa.
     *
     * @param rightPrefix prefix modułu zdefiniowanego jako globalny
     * @param login       login uzytkownika
     * @return zestaw nazw kodow praw user moze zrobic.
     */
    @Query("select sr.code from SystemRightJPA sr join sr.roles srr join srr.users us" +
            " where sr.code like :rightPrefix and us.login=:login")
    Set<String> findAllControllingAccess(@Param("rightPrefix") String rightPrefix,
                                         @Param("login") String login);

    /**
     * Funkcja zmieniająca kod.
     *
     * @param previousCode poprzednia wartość kodu
     * @param newCode      nowa wartość kodu
     */
    @Modifying
    @Query("update SystemRightJPA set code=:newCode where code=:previousCode")
    void updateCode(@Param("previousCode") String previousCode,
                    @Param("newCode") String newCode);

    /**
     * Pozwala zlokalizować kod prawa do modyfikacji jego parametrów.
     */
    @Query("from SystemRightJPA where code=:code")
    SystemRightJPA getByCode(@Param("code") String code);

    /**
     * Counts rows, not list entries. A code that appears twice in the list is still counted once,
     * so comparing the result with the list size only works for a list without duplicates.
     */
    @Query("select count(*) from SystemRightJPA where code in (:codes)")
    long countByCodes(@Param("codes") List<String> codes);


}
