/*
 * A plain container whose collections are final and start empty. Callers fill them through the
 * getters, which hand out the live collections, and the is-methods only test whether a collection
 * is empty.
 */
package pl.dormezo.hyperon.mp.simulation.life.invest.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of a policy value simulation: the monthly results, the charge phases in the order
 * they first appeared, messages, and what the run found missing: context paths the algorithm read
 * but no one set (with how often they were read), and required parameters that gave nothing. A new
 * result is empty and valid.
 */
public class SimulationResult {

    private final List<MonthlyResult> monthlyResults = new ArrayList<>();
    private final List<String> chargePhasesInOrder = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    /**
     * LinkedHashMap keeps the paths in the order they were first put; putting an existing path
     * again replaces its count.
     */
    private final Map<String, Integer> missingPaths = new LinkedHashMap<>();
    private final List<String> missingRequiredParams = new ArrayList<>();
    /**
     * A set, so a path reported more than once is kept once, in the order it was first seen.
     */
    private final Set<String> usedAdditionalPaths = new LinkedHashSet<>();

    public List<MonthlyResult> getMonthlyResults() {
        return monthlyResults;
    }

    public List<String> getChargePhasesInOrder() {
        return chargePhasesInOrder;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * True when any message exists; missing paths and parameters are not looked at.
     */
    public boolean isMessagesToShow() {
        return !messages.isEmpty();
    }

    /**
     * @return path to the number of times it was read
     */
    public Map<String, Integer> getMissingPaths() {
        return missingPaths;
    }

    /**
     * Valid means no missing path at all; the read counts play no part.
     */
    public boolean isAllPathsVallid() {
        return missingPaths.isEmpty();
    }

    public List<String> getMissingRequiredParams() {
        return missingRequiredParams;
    }

    /**
     * Looks only at the required parameters, independent of the paths.
     */
    public boolean isAllParametersVallid() {
        return missingRequiredParams.isEmpty();
    }

    /**
     * @return the paths of the given context values that the algorithm read
     */
    public Set<String> getUsedAdditionalPaths() {
        return usedAdditionalPaths;
    }
}
