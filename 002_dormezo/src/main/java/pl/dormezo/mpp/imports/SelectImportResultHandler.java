/*
 * Result handler that additionally receives the list of lines read by the text importer.
 */
package pl.dormezo.mpp.imports;

import java.util.Collection;

public interface SelectImportResultHandler extends ImportResultHandler {

    public void setStreamList(Collection<String> list);

}
