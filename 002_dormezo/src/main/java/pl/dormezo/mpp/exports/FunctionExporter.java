package pl.dormezo.mpp.exports;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * Interfejs oddzielający warstwę serwisową od warstwy eksportu.
 */
@FunctionalInterface
public interface FunctionExporter {

    /**
     * Pobiera funkcję o podanym identyfikatorze.
     */
    FunctionDto getFunctionById(Integer idParam);
}
