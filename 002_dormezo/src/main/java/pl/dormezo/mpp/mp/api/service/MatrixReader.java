/*
 * Pull-style source of parameter entries, read by calling next while hasNext returns true.
 */
package pl.dormezo.mpp.mp.api.service;

import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;

public interface MatrixReader {

    ParameterEntryDto next();

    boolean hasNext();
}
