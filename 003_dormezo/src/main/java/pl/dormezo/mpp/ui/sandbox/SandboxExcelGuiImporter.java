/*
 * Runs the inherited Excel sandbox import on an uploaded byte stream and reports the outcome in
 * the UI. The flag and service are stored on inherited fields, then validatedata checks the data.
 * saveData runs at once when no errors were collected, or only after the user confirms a dialog
 * listing them. Read, service and spreadsheet-parse failures become notifications and log entries
 * instead of propagating.
 */
package pl.dormezo.mpp.ui.sandbox;

import com.vaadin.ui.Notification;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.poi.POIXMLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.sandbox.SandboxExcelImporter;
import pl.dormezo.mpp.mp.api.exception.MpException;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;

class SandboxExcelGuiImporter extends SandboxExcelImporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SandboxExcelGuiImporter.class);

    void importSandbox(ByteArrayOutputStream baos, SandboxTypesDefinitionService service, boolean removeTypes) {
        // These inherited fields are overwritten on every call, so a reused importer takes the
        // latest service and flag.
        this.removeOldTypes = removeTypes;
        this.service = service;
        try {
            validatedata(baos);
            List<String> errors = getAllErrors();
            if (!errors.isEmpty()) {
                String errorsHtml = errors.stream()
                        .map(StringEscapeUtils::escapeHtml4)
                        .collect(Collectors.joining("</br>"));
                DialogBox.openConfirm(Messages.message("common.import.ignoreErrorsConfirmation", errors.size()), new Label(errorsHtml, ContentMode.HTML), result -> {
                    if (result) {
                        saveData();
                    } else {
                        SandboxExcelGuiImporter.LOGGER.warn("Sandbox import cancelled");
                    }

                });
            } else {
                saveData();
            }
        } catch (IOException e) {
            Notification.show(Messages.message("sandbox.model.import.error"));
            LOGGER.error("Import sanbox failed: " + e.getMessage(), e);
        } catch (MpException e) {
            Notification.show(e.getMessage(), Notification.Type.ERROR_MESSAGE);
            LOGGER.error("Import sanbox failed: ", e);
        } catch (POIXMLException e) {
            // Shows the message of the underlying cause rather than that of the POI wrapper.
            Notification.show(e.getCause().getMessage(), Notification.Type.ERROR_MESSAGE);
            LOGGER.error("sanbox xml parse failed: ", e.getCause());
        }

    }
}
