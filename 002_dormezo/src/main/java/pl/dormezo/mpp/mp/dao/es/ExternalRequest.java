/*
 * Links one cell of a parameter row to an external storage id. It keeps the caller's row array
 * itself, not a copy, so setValuePointer writes straight into that row. It replaces the cell with
 * "@" plus the id and keeps the old text in prev. For example, id 57 turns the cell into "@57".
 */
package pl.dormezo.mpp.mp.dao.es;

import org.apache.commons.lang3.StringUtils;

public class ExternalRequest {
    private final String[] row;
    private final int levelIndex;
    private final int externalId;
    private String prev;

    public ExternalRequest(String[] row, int levelIndex, int externalId) {
        this.row = row;
        this.levelIndex = levelIndex;
        this.externalId = externalId;
    }

    public int getExternalId() {
        return externalId;
    }

    public String getValue() {
        // Returns null when the row is null or shorter than levelIndex, instead of throwing an
        // exception.
        return exists(levelIndex) ? row[levelIndex] : null;
    }

    public void setValuePointer() {
        if (exists(levelIndex)) {
            // This must run before the cell is overwritten, or the old value would be lost.
            prev = getValue();
            row[levelIndex] = "@" + externalId;
        }
    }

    public String getPrev() {
        return prev;
    }

    public String getRowAsString() {
        return StringUtils.join(row, ';');
    }

    private boolean exists(int levelIndex) {
        return row != null && levelIndex < row.length;
    }
}
