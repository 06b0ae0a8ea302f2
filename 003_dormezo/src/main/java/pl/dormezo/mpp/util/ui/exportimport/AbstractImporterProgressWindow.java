/*
 * Runs an import that starts without an uploaded file, reusing the parent's progress view, worker
 * task and result display. startImport switches polling on, builds the progress content and
 * submits the task under the caller's security context. Closing the window only stops the
 * executor, because there is no work directory to remove. The summary leaves out the file name,
 * the statistics and the file name column.
 */
package pl.dormezo.mpp.util.ui.exportimport;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;

public class AbstractImporterProgressWindow extends AbstractFileImporterProgressWindow {

    public AbstractImporterProgressWindow(String title) {
        super(title);
    }

    public AbstractImporterProgressWindow(String title, boolean withMainStep) {
        super(title, withMainStep);
    }


    public void startImport() {
        // Unlike the parent, polling starts before the progress content is built. No upload path
        // is stored, so uploadedFilename stays unset.
        UI.getCurrent().setPollInterval(POOL_INTERVAL_IN_MILIS);

        initProgressContent();

        SecurityContext sc = SecurityHelper.getSecurityContext();
        importExecutor.submit(new ImportTask(sc, UI.getCurrent()));
    }

    /**
     * There is no uploaded file, so the summary gets no file name line.
     */
    @Override
    protected void addFilenameLabel(VerticalLayout layout) {
        // do nothing
    }

    @Override
    protected void initProgressContent() {
        importer = initMassImporter();
        initContent();
        addCloseListener(new Window.CloseListener() {

            private static final long serialVersionUID = 8034382274077951768L;

            @Override
            public void windowClose(Window.CloseEvent e) {
                // Only the executor is shut down. The parent's listener would derive a directory
                // from uploadedFilename, which this flow never sets.
                importExecutor.shutdownNow();
            }
        });
    }

    /**
     * Shows the optional interruption notice and the table, without file statistics, in a 400 px
     * window.
     */
    @Override
    protected void showDetails(ImportStatus result, Window w, VerticalLayout layout) {
        if (result.isInterrupted()) {
            layout.addComponent(new Label(Messages.message("import.progressWindow.process.interrupted"), ContentMode.HTML));
        }

        Table t = showTable(result, layout);

        layout.setExpandRatio(t, 100);
        t.setSizeFull();
        layout.setSizeFull();

        w.setHeight(400, Unit.PIXELS);
    }

    @Override
    protected Table showTable(ImportStatus result, VerticalLayout layout) {
        BeanItemContainer<ImportStatus.FileImportStatus> container = new BeanItemContainer<>(ImportStatus.FileImportStatus.class);
        container.addAll(result.getFileImportStatusList());

        Table.ColumnGenerator statusColumnGenerator = new Table.ColumnGenerator() {
            private static final long serialVersionUID = -4860906142137047432L;

            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                Boolean failed = !(Boolean) source.getItem(itemId).getItemProperty("succeed").getValue();
                return new Label("" + (failed ? FontAwesome.REMOVE.getHtml() : FontAwesome.CHECK.getHtml()), ContentMode.HTML);
            }
        };

        // The filename column is left out, so each row shows only the object code, the status icon
        // and the fault description.
        Table t = UIToolKit.newTable().withContainer(container, "code", "succeed", "faultInfo")
                .withColumn("code", -2, (Table.ColumnGenerator) null, importer.getObjectHeader())
                .withColumn("succeed", 30, statusColumnGenerator, "table.column._selected")
                .withColumn("faultInfo", -2, (Table.ColumnGenerator) null, "table.column.description")
                .build();
        t.setColumnReorderingAllowed(false);
        t.setColumnCollapsible("succeed", false);
        layout.addComponent(t);
        return t;
    }

}
