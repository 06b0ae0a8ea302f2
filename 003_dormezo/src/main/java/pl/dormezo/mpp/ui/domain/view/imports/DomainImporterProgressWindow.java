/*
 * An upload window for domain XML imports, built on the file importer progress window.
 * addExtraParameters adds a "remove unused" checkbox whose listener keeps removeUnused and the
 * warning label in step. initMassImporter then builds a DomainImporter from the uploaded file
 * name, both flags and the handler. Results are shown as a headerless two-column table of
 * FileImportStatus rows, a status icon followed by the message text. The nested subclass fixes
 * onlyDefinition to true.
 */
package pl.dormezo.mpp.ui.domain.view.imports;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.imports.ImportResultHandler;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.domain.DomainImportFacade;
import pl.dormezo.mpp.superpack.imports.MassImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.exportimport.AbstractFileImporterProgressWindow;

public class DomainImporterProgressWindow extends AbstractFileImporterProgressWindow {

    private static final long serialVersionUID = 5513871264418031094L;

    private static final Logger LOGGER = LoggerFactory.getLogger(DomainImporterProgressWindow.class); 
    private transient DomainImportFacade importFacade;
    private transient ImportResultHandler handler;
    /**
     * Set only by the checkbox listener and read when initMassImporter runs, so the checkbox state
     * at that moment decides whether unused entries are removed.
     */
    private boolean removeUnused;
    private boolean onlyDefinition;
    private Label unusedWarning;

    public DomainImporterProgressWindow(DomainImportFacade importFacade, ImportResultHandler handler) {
        super(Messages.message("domain.view.import.progress.title"));
        this.importFacade = importFacade;
        this.handler = handler;
    }

    /**
     * This constructor is package-private and is used by the nested subclass to turn on
     * definition-only mode.
     */
    DomainImporterProgressWindow(DomainImportFacade importFacade, boolean onlyDefinition, ImportResultHandler handler) {
        super(Messages.message("domain.view.import.progress.title"));
        this.importFacade = importFacade;
        this.handler = handler;
        this.onlyDefinition = onlyDefinition;
    }

    @Override
    protected MassImporter initMassImporter() {
    	LOGGER.info("domain import");
        // uploadedFilename comes from the base window, so this method should run only after an
        // upload has set it.
        return new DomainImporter(this.importFacade, uploadedFilename, removeUnused, onlyDefinition, handler);
    }

    /**
     * No per-file statistics are shown; the result table from showTable carries all the
     * information.
     */
    @Override
    protected void showFileStatistic(ImportStatus result, VerticalLayout layout) {
        // do nothing
    }

    @Override
    protected Table showTable(ImportStatus result, VerticalLayout layout) {
        BeanItemContainer<ImportStatus.FileImportStatus> container =
                new BeanItemContainer<>(ImportStatus.FileImportStatus.class);

        container.addAll(result.getFileImportStatusList());

        Table.ColumnGenerator statusColumnGenerator = new Table.ColumnGenerator() {

            private static final long serialVersionUID = 1245865107825811425L;

            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                // The "succeed" property is unboxed and negated. A true value gives the check
                // icon, and false replaces it with MINUS_CIRCLE.
                Boolean failed = !(Boolean) source.getItem(itemId).getItemProperty("succeed").getValue();
                Button button = RedesignedComponentsFactory.inTableBtn(FontAwesome.CHECK);
                button.setIcon(failed ? FontAwesome.MINUS_CIRCLE : FontAwesome.CHECK);
                return button;
            }
        };

        // Only "succeed" gets a generator and a fixed width of 35. "faultInfo" shows its text as
        // is, and both columns share a header key that the hidden header mode keeps from view.
        Table resultTable = UIToolKit.newTable()
                .withContainer(container, "succeed", "faultInfo")
                .withColumn("succeed", 35, statusColumnGenerator, "table.column._selected")
                .withColumn("faultInfo", -2, (Table.ColumnGenerator) null, "table.column._selected")
                .build();
        resultTable.addStyleName("import-result");
        resultTable.setColumnReorderingAllowed(false);
        resultTable.setColumnCollapsible("succeed", false);
        resultTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        layout.addComponent(resultTable);

        return resultTable;
    }

    @Override
    protected void addExtraParameters(VerticalLayout layout) {
        layout.addComponent(createDeleteUnusedCheckbox());
        layout.addComponent(createDeleteUnusedWarning());
        // The window height is increased by the layout's height value, expressed in pixels, to
        // make room for the added checkbox and warning.
        setHeight(getHeight() + layout.getHeight(), Sizeable.Unit.PIXELS);
    }

    private Component createDeleteUnusedWarning() {
        unusedWarning = new Label(Messages.message("dov.product.importWithRemoving.warning"));
        unusedWarning.setStyleName("errorFont");
        // The warning starts hidden and appears only while the checkbox is ticked.
        unusedWarning.setVisible(false);
        return unusedWarning;
    }

    private CheckBox createDeleteUnusedCheckbox() {
        CheckBox deleteUnused = new CheckBox(Messages.message("dov.product.importWithRemoving"));
        deleteUnused.addValueChangeListener(new Property.ValueChangeListener() {

            private static final long serialVersionUID = -8884408287100091491L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // The listener fires only on user changes, which happen after addExtraParameters
                // has created unusedWarning, so the label is not null here.
                removeUnused = (Boolean) event.getProperty().getValue();
                unusedWarning.setVisible(removeUnused);
            }
        });
        return deleteUnused;
    }

    /**
     * A definition-only variant that passes true for onlyDefinition, so its import skips removal
     * of unused entries and the element summary sections.
     */
    public static class DomainDefinitionImporterProgressWindow extends DomainImporterProgressWindow {

        private static final long serialVersionUID = 5826919434257857342L;

        public DomainDefinitionImporterProgressWindow(DomainImportFacade importFacade, ImportResultHandler handler) {
            super(importFacade, true, handler);
        }

    }

    @Override
    protected void currentFileMessage(int howMany, int totalFiles) {
        // Shows the progress counter, for example 2 of 5, through the "dov.product.element"
        // message.
        currentFile.setValue(Messages.message("dov.product.element", howMany, totalFiles));
    }

    @Override
    protected void detailedMessage() {
        // Detail text is cleared because DomainImporter reports no detail progress.
        detailData.setValue("");
    }
}
