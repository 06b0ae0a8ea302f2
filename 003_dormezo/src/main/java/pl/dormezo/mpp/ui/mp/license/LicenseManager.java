package pl.dormezo.mpp.ui.mp.license;

import java.util.Collection;

import pl.dormezo.hyperon.runtime.license.HyperonLicenseDto;

/**
 * Stored licenses, addressed by database id. get and generateLicenseCode return null for an
 * unknown id instead of throwing, and callers must handle that.
 */
public interface LicenseManager {

    /**
     * @param licenseKey klucz licencji
     * @return zapisaną licencje
     */
    HyperonLicenseDto save(String licenseKey);

    /**
     * Pobiera licencje po id
     *
     * @param licenseId id licencji w bazie danych
     * @return licencja lub null jeśli nie znaleziono
     */
    HyperonLicenseDto get(int licenseId);

    /**
     * Pobiera aktualną licencję
     *
     * @return aktualnie obowiązująca licencja
     */
    HyperonLicenseDto getActive();


    /**
     * Pobiera wszystkie licencje
     *
     * @return wszystkie licencje
     */
    Collection<HyperonLicenseDto> getAll();

    /**
     * Usuwa licencję
     *
     * @param licenseId id licencji do usunięcia
     */
    void delete(int licenseId);

    /**
     * Usuwa licencje
     *
     * @param licensesIds kolekcja indentyfikatorów wszystkich licencji
     *                    do usuniecia
     */
    void delete(Collection<Integer> licensesIds);

    /**
     * Generuje klucz licencji
     *
     * @param licenseId identyfikator licencji do wygenerowania klucza
     * @return klucz licencji lub null jeśli nie znalezniono
     * licencji
     */
    String generateLicenseCode(int licenseId);
}
