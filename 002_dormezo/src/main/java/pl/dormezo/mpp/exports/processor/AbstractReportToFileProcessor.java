/*
 * Base for report processors that hold an Excel exporter and an XML exporter for subclasses to
 * assign. setCancelled passes cancellation on to whichever exporter is set. Defaults are an empty
 * file name and single progress.
 */
package pl.dormezo.mpp.exports.processor;

import pl.dormezo.mpp.exports.AbstractExcelExporter;
import pl.dormezo.mpp.exports.AbstractXMLExporter;
import pl.dormezo.mpp.superpack.export.ReportToFileProcessor;

public abstract class AbstractReportToFileProcessor implements ReportToFileProcessor {


    protected AbstractExcelExporter exporter;
    protected AbstractXMLExporter<?> xmlExporter;


    @Override
    public String getFileName() {
        return "";
    }

    /**
     * Each exporter is checked for null because a subclass may assign only one of them, or none
     * before the export starts.
     */
    @Override
    public void setCancelled() {
        if (exporter != null) {
            exporter.setCancelled();
        }
        if (xmlExporter != null) {
            xmlExporter.setCancel();
        }
    }

    @Override
    public boolean isMultiProgress() {
        return false;
    }

}
