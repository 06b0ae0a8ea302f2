/*
 * Collects critical import messages grouped by scope and turns each scope into one localized
 * validation message that lists its codes.
 */
package pl.dormezo.mpp.imports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.dormezo.mpp.utils.Messages;

public abstract class AbstractImportStatus {

    private Map<String, List<String>> critical = new HashMap<>();

    /**
     * Appends to the scope's list, creating the list on first use. Duplicate codes are kept.
     */
    public void addMessage(String scope, String code) {
        List<String> codes = critical.get(scope);
        if (codes == null) {
            codes = new ArrayList<>();
        }
        codes.add(code);
        critical.put(scope, codes);
    }

    public boolean hasCriticalErrors() {
        return !critical.isEmpty();
    }

    /**
     * Builds one message per scope and renders the codes with List.toString, e.g. codes A and B
     * appear as "[A, B]".
     */
    public Set<XMLValidationMessage> getCriticalErrors() {
        Set<XMLValidationMessage> result = new HashSet<>();
        for (Map.Entry<String, List<String>> msg : critical.entrySet()) {
            result.add(new XMLValidationMessage(msg.getKey(), Messages.message("domain.import.modification.message", msg.getKey(), msg.getValue().toString())));
        }
        return result;
    }
}
