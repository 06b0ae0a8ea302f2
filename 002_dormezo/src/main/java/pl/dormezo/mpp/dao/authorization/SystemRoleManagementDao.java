package pl.dormezo.mpp.dao.authorization;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.SystemRoleJPA;

/**
 * Dostęp do ról.
 */
public interface SystemRoleManagementDao extends CrudRepository<SystemRoleJPA, Integer> {

    /**
     * Wypisuje wszystkie role.
     *
     * @return wszystkie role
     */
    @Override
    List<SystemRoleJPA> findAll();

    /**
     * Pobiera rolę po kodzie.
     *
     * @param code The code.
     * @return Parametry roli.
     */
    SystemRoleJPA findByCode(String code);
}
