/*
 * Declares column-width, action-column-code and style-name operations that an entries table
 * exposes.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

public interface IEntriesTable {
    int getColumnWidth(Object propertyId);

    void setColumnWidth(Object propertyId, int width);

    String getActionColumnCode();

    void addStyleName(String style);

    void removeStyleName(String style);
}
