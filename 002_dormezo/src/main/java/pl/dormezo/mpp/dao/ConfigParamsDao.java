package pl.dormezo.mpp.dao;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.ConfigParams;

/**
 * Konfiguracja aplikacji.
 */
public interface ConfigParamsDao extends CrudRepository<ConfigParams, Integer> {

    /**
     * Czyta wartość dla parametru o podanej nazwie.
     *
     * @param area nazwa sekcji
     * @param name nazwa parametru
     * @return obiekt konfiguracji, jak nie znalazłem, to null.
     */
    ConfigParams findByAreaAndParamCode(String area, String name);


}
