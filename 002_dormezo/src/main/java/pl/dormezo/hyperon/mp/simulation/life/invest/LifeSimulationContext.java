/*
 * Answers the engine's path lookups during a run from two layers, the run's own values set through
 * setSimulationValues and the user's given values, and keeps two records of those lookups that the
 * run reads back through getUsedPaths and getMissingPaths. Neither record is ever cleared here, so
 * both cover every read since construction.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.tordetra.engine.core.context.ParamContext;

/**
 * The context the engine reads while a policy value simulation runs. A path is looked up first
 * among the simulation's own values ("simulation.month", ...), then among the values the user
 * gave; a given value that is read is recorded as used, and a path found in neither is recorded as
 * missing (with the number of reads) and gives null.
 */
public class LifeSimulationContext implements ParamContext {

    /**
     * Kept by reference and not copied, so lookups see later changes to the caller's map.
     */
    private final Map<String, String> givenValues;
    private final Map<String, Object> simulationValues = new HashMap<>();
    private final Set<String> usedPaths = new LinkedHashSet<>();
    private final Map<String, Integer> missingPaths = new LinkedHashMap<>();
    /**
     * Holds the varargs array itself; the getter hands back the same array that was stored.
     */
    private Object[] levelValues;

    public LifeSimulationContext(Map<String, String> givenValues) {
        this.givenValues = givenValues;
    }

    /**
     * Replaces the simulation's own values.
     */
    void setSimulationValues(Map<String, Object> values) {
        simulationValues.clear();
        simulationValues.putAll(values);
    }

    @Override
    public Object get(String path) {
        // The check is containsKey, not a null check, so a simulation value of null still hides a
        // given value of the same path and is returned without being counted as missing.
        if (simulationValues.containsKey(path)) {
            return simulationValues.get(path);
        }
        if (givenValues.containsKey(path)) {
            usedPaths.add(path);
            return givenValues.get(path);
        }
        // Counts reads per path, so a path read three times and never found maps to 3; insertion
        // order keeps the first miss first.
        missingPaths.merge(path, 1, Integer::sum);
        return null;
    }

    @Override
    public Object[] getLevelValues() {
        return levelValues;
    }

    @Override
    public void setLevelValues(Object... levelValues) {
        this.levelValues = levelValues;
    }

    /**
     * Returns the live set, so it also reflects reads made after the call.
     */
    public Set<String> getUsedPaths() {
        return usedPaths;
    }

    public Map<String, Integer> getMissingPaths() {
        return missingPaths;
    }
}
