/*
 * Names the rows of one parameter, by pid, to pick for modification. They are given either as a
 * level-to-value map or as a key array, and both constructors pass straight to the shared criteria
 * base along with the parameter's level count.
 */
package pl.dormezo.mpp.mp.service.parameter.entry.crud.impl;

import java.util.Map;

import pl.dormezo.mpp.mp.service.parameter.entry.util.criteria.AbstractParameterEntryCriteria;

/**
 * Which rows of a parameter's matrix to modify: those whose levels hold the given key values
 * (level index to value); levels not named are not compared.
 */
public class ParameterEntryModificationCriteria extends AbstractParameterEntryCriteria {

    public ParameterEntryModificationCriteria(Map<Integer, String> keyLevelsMapping, int pid, int parameterLevelsCount) {
        super(keyLevelsMapping, pid, parameterLevelsCount);
    }

    public ParameterEntryModificationCriteria(String[] key, int pid, int parameterLevelsCount) {
        super(key, pid, parameterLevelsCount);
    }
}
