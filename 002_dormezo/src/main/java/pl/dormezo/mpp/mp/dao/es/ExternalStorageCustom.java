/*
 * Stores, deletes and looks up text values in external storage, keyed by integer ids.
 */
package pl.dormezo.mpp.mp.dao.es;

import java.util.Collection;
import java.util.Map;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public interface ExternalStorageCustom {

    void writeExternalValues(ParameterDto def, Collection<ParameterEntry> entries);

    void delete(Collection<Integer> externalIds);

    Map<Integer, String> findValues(Collection<Integer> externalIds);
}
