package pl.dormezo.mpp.mp.dao;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;

/**
 * Access to the rows (matrix) of a single parameter. Level numbers in this interface are 1-based.
 */
public interface ParameterMatrixDao {

    /**
     * Zwraca liczbę elementów macierzy (tj. liczbę wierszy) pasujacych do kryterium
     *
     * @param paramId id parametru
     * @param filter  kryterium wyboru
     * @return liczba elementów macierzy
     */
    int count(int paramId, MatrixFilter filter, boolean like);

    /**
     * Znajduje wartości kolumny tabeli parametrów
     *
     * @param paramId id parametru
     * @param levelNo numer poziomu, z którego chcemy poznać wartości
     * @return lista wartości danej kolumny
     */
    List<String> findLevelValues(int paramId, int levelNo);

    /**
     * Aktualizuje pojedynczy element matrycy
     *
     *
     * @param pid     id parametru
     * @param peid    id elementu matrycy
     * @param levelNo numer poziomu (kolumny)
     * @param value   nowa wartość kolumny
     * @param param   dto parametru (ze specyfikacją kolumn)
     */
    void updateCell(int pid, int peid, int levelNo, String value, ParameterDto param);

    /**
     * Usuwa pojedynczy element macierzy
     *
     * @param pid id parametru
     * @param id  id elementu macierzy
     */
    void deleteRow(int pid, int id);

    /**
     * Removes every row of the given parameter.
     */
    void truncate(int pid);

    /**
     * Pobiera SHA1 wszystkich elementów macierzy spełniających zadane kryterium
     *
     *
     * @param paramId id parametru
     * @param filter kryterium wyszukiwania
     * @return lista SHA1
     */
    List<String> getSHA1Codes(int paramId, MatrixFilter filter);

    /**
     * Removes only the rows of the parameter that match the filter.
     */
    void truncate(int pid, MatrixFilter filter);

    /**
     * Pushes pending changes of the persistence context to the database.
     */
    void flush();

}
