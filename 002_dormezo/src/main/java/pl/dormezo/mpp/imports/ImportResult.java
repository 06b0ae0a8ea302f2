/*
 * Accumulates one import's outcome: a status that only moves to a more severe value, a list of
 * non-empty messages and a counter that starts at 1.
 */
package pl.dormezo.mpp.imports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class ImportResult {

    protected GeneralImportStatus importStatus;
    protected List<String> message;
    protected int importCounter;

    public ImportResult(GeneralImportStatus importStatus) {
        message = new ArrayList<>();
        // Starts at 1, and nothing in this class changes it.
        importCounter = 1;
        this.importStatus = importStatus;
    }

    public void setImportStatus(Collection<? extends ImportResult> results) {
        if (results != null) {
            // Folds each result's status in, in iteration order. Order matters because only OK and
            // WARNING can change.
            results.forEach(r -> setImportStatus(r.importStatus));
        }
    }

    /**
     * OK becomes any other value, and WARNING can still become ERROR. SKIP, ERROR and PUBLISHED
     * never change. Example: starting from OK, applying SKIP and then ERROR leaves SKIP, because
     * after the first step neither condition holds.
     */
    public void setImportStatus(GeneralImportStatus importStatus) {
        if (this.importStatus == GeneralImportStatus.OK && importStatus != GeneralImportStatus.OK) {
            this.importStatus = importStatus;
        }
        if (this.importStatus == GeneralImportStatus.WARNING && importStatus == GeneralImportStatus.ERROR) {
            this.importStatus = importStatus;
        }
    }

    public void setMessage(String message) {
        // Null and empty messages are dropped.
        if (!StringUtils.isEmpty(message)) {
            this.message.add(message);
        }
    }

    /**
     * Returns null when there are no messages and the single message as-is when there is one.
     * Otherwise the messages are joined with the platform line separator.
     */
    public String getMessage() {
        if (message.isEmpty()) {
            return null;
        } else if (message.size() == 1) {
            return message.get(0);
        } else {
            return getMessage(System.lineSeparator());
        }
    }

    public String getMessage(String delimiter) {
        StringJoiner joiner = new StringJoiner(delimiter);

        for (String msg : message) {
            joiner.add(msg);
        }

        return joiner.toString();
    }

    public enum ImportAction {
        IMPORT, REMOVAL
    }
}
