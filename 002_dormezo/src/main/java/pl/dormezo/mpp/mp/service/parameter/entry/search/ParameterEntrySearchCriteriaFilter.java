/*
 * Removes external parts from search criteria for one parameter. A level is dropped if the
 * parameter marks it as external or if its key value starts with "@". The result is new criteria
 * with the kept levels and the same pid, level count and flags, and the input criteria are not
 * modified.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.search;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public class ParameterEntrySearchCriteriaFilter {
    private ParameterDto parameter;

    public ParameterEntrySearchCriteriaFilter(ParameterDto parameter) {
        this.parameter = parameter;
    }

    public ParameterEntrySearchCriteria filterExternalValues(ParameterEntrySearchCriteria searchCriteria) {
        Map<Integer, String> filteredLevelMapping = new HashMap<Integer, String>();
        for (Integer levelId : searchCriteria.getLevelsIds()) {
            // A null key value is kept, because StringUtils.startsWith returns false for null.
            if (!parameter.isExternalLevel(levelId) && !isExternalId(searchCriteria.getKeyValue(levelId))) {
                filteredLevelMapping.put(levelId, searchCriteria.getKeyValue(levelId));
            }
        }

        return new ParameterEntrySearchCriteria(filteredLevelMapping, searchCriteria.getPid(), searchCriteria.getParameterLevelsCount(), searchCriteria.isPreciseSearch(), searchCriteria.resolveExternalStorageValues());
    }


    private boolean isExternalId(String value) {
        return StringUtils.startsWith(value, "@");
    }
}
