/*
 * Lets a user build an ordered list of superpack steps in a table, edit the selected step in a
 * side panel, and turn the list into XML for a preview, a temporary XML download or a ZIP pack.
 * The step-type buttons on the right come from the nested classes of Properties and MppPack;
 * clicking one instantiates that class, wraps it in a GuiPackStepBean and puts it into the shared
 * container. The container feeds the table, the XML conversion and the export listeners, and its
 * item order is the step order they see. Selecting or adding a step rebuilds propertiesLayout with
 * a fresh DefaultBody and tells the presenter whether the step is LoadFunctions. XML for the
 * preview and the ZIP is written to a temporary work directory, checked against XSD schemas, and
 * the directory is removed before the result is returned.
 */
package pl.dormezo.mpp.ui.administration.superpack;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.superpack.imports.SuperpackFile;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.administration.superpack.export.GuiSuperpackProcessor;
import pl.dormezo.mpp.ui.administration.superpack.export.PackImporter;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.ui.administration.superpack.xml.Properties;
import pl.dormezo.mpp.ui.region.scheduler.XMLDialog;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.AbstractTableDropHandler;
import pl.dormezo.mpp.util.ui.ExportParameter;
import pl.dormezo.mpp.util.ui.ExportProcessProgressWindow;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.FilesProvider;
import pl.dormezo.mpp.utils.WorkDirUtils;
import pl.dormezo.mpp.utils.xml.XMLValidator;

class SuperpackExportView extends AbstractOldPanelView {
    private static final long serialVersionUID = -585227852564562707L;
    private static final Logger LOGGER = LoggerFactory.getLogger(SuperpackExportView.class);
    /**
     * Property id of the generated column that holds each row's delete button.
     */
    private static final String PROPERTY_X = "x";


    private transient SuperpackExportPresenter presenter;
    /**
     * Step whose editor is currently shown in propertiesLayout. Row clicks compare against it so
     * that re-clicking the shown row does not rebuild the editor.
     */
    private transient GuiPackStepBean previous;
    private VerticalLayout mainLayout;
    /**
     * Ordered steps of the pack. The generated columns, DropAction, AddListener, the importer and
     * every export path read or change this one container.
     */
    private BeanItemContainer<GuiPackStepBean> container;
    /**
     * Holds the editor of the selected step. It is cleared on load, on delete and before each new
     * editor is added.
     */
    private VerticalLayout propertiesLayout;


    SuperpackExportView(SuperpackExportPresenter presenter) {
        super(Messages.message("treeMenu.tools.superpack.export"));
        this.presenter = presenter;
        initLayout();
    }

    private void initLayout() {
        setSizeFull();
        Panel panel = new Panel();
        panel.setSizeFull();

        mainLayout = new VerticalLayout();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        // Buttons are added to mainLayout before the tables, so the toolbar sits above them.
        addButtons();
        addPackTables();

        panel.setContent(mainLayout);
        addComponent(panel);
    }

    private void addPackTables() {
        HorizontalLayout tableLayout = new HorizontalLayout();
        tableLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        tableLayout.setSpacing(true);

        VerticalLayout packDefinition = new VerticalLayout();
        packDefinition.setSpacing(true);
        packDefinition.setMargin(false);

        Table definitionTable = new Table();
        definitionTable.setSelectable(true);
        definitionTable.setNullSelectionAllowed(false);
        definitionTable.setSizeFull();
        definitionTable.setImmediate(true);
        definitionTable.setSortEnabled(false);
        definitionTable.setPageLength(10);

        container = new BeanItemContainer<>(GuiPackStepBean.class);
        definitionTable.setContainerDataSource(container);
        definitionTable.setDragMode(Table.TableDragMode.ROW);
        // Row drags are handled by DropAction, which moves the dragged step in the container.
        definitionTable.setDropHandler(new DropAction(container));
        definitionTable.setItemDescriptionGenerator((AbstractSelect.ItemDescriptionGenerator & Serializable) (source, itemId, propertyId) -> {
            if ("name".equals(propertyId)) {
                return Messages.message("superpack.exp.order.tooltip");
            }
            return null;
        });

        definitionTable.addGeneratedColumn(PROPERTY_X, (Table.ColumnGenerator & Serializable) (source, itemId, columnId) ->
                deleteBtn(container.getItem(itemId).getBean()));
        // Shows a warning icon only for invalid steps. createExclamationButton returns null
        // otherwise, leaving the cell empty.
        definitionTable.addGeneratedColumn("reOrder", (Table.ColumnGenerator & Serializable) (source, itemId, columnId) ->
                createExclamationButton(itemId));


        definitionTable.setVisibleColumns("reOrder", "name", "description", PROPERTY_X);
        definitionTable.setColumnHeaders(new String[]{"", Messages.message("superpack.exp.stepColumn").toUpperCase(), Messages.message("superpack.exp.descColumn").toUpperCase(), ""});
        definitionTable.setColumnWidth("reOrder", 20);
        definitionTable.setColumnExpandRatio("description", 0.6f);
        definitionTable.setColumnWidth(PROPERTY_X, 35);

        definitionTable.setFooterVisible(true);
        definitionTable.setColumnFooter("name", Messages.message("superpack.exp.order.tooltip"));

        packDefinition.addComponent(definitionTable);

        propertiesLayout = new VerticalLayout();
        propertiesLayout.setMargin(false);
        packDefinition.addComponent(propertiesLayout);


        // The current value of previous is passed in at click time, so the handler can tell
        // whether the clicked row is already shown.
        definitionTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> createActionForSelectedIcon(event, previous));


        Panel definitionPanel = new Panel(packDefinition);
        definitionPanel.setSizeFull();
        tableLayout.addComponent(definitionPanel);

        //PANEL BUTTONOW


        VerticalLayout packSteps = layoutWithSteps(definitionTable, container);
        packSteps.setSpacing(false);
        packSteps.setMargin(false);
        tableLayout.addComponent(packSteps);

        mainLayout.addComponent(tableLayout);
    }

    /**
     * A valid step yields null and an empty cell. An invalid one yields an exclamation icon whose
     * tooltip is the bean's problem text.
     */
    private Button createExclamationButton(Object itemId) {
        if (container.getItem(itemId).getBean().isValid()) {
            return null;
        }
        Button info = new Button();
        info.setIcon(VaadinIcons.EXCLAMATION);
        info.addStyleName("iconButton");
        info.addStyleName("errorFont");
        info.setDescription(container.getItem(itemId).getBean().getProblems());
        return info;
    }

    /**
     * A click on a different row rebuilds the editor. A click on the row already shown does
     * nothing, but previous is set to the clicked step in both cases. The parameter shadows the
     * field of the same name.
     */
    private void createActionForSelectedIcon(ItemClickEvent event, GuiPackStepBean previous) {

        GuiPackStepBean packStep = (GuiPackStepBean) event.getItemId();
        if (previous != packStep) {
            selectItemAction(packStep);
        }
        this.previous = packStep;
    }

    /**
     * Passes true only when the name is exactly "LoadFunctions". Any other name, including null,
     * passes false.
     */
    private void setIfIsFunction(String name) {
        boolean state = "LoadFunctions".equals(name);
        presenter.setCurrentFunction(state);
    }

    /**
     * Creates one add button per nested class of Properties, followed by those of MppPack, in the
     * order getClasses returns them. Each caption is the simple class name, and the tooltip is
     * looked up by that same name.
     */
    private VerticalLayout layoutWithSteps(Table definition, BeanItemContainer<GuiPackStepBean> container) {
        VerticalLayout packSteps = new VerticalLayout();
        packSteps.setMargin(false);
        packSteps.setSizeFull();
        List<Class> stepsClass = new ArrayList<>(Arrays.asList(Properties.class.getClasses()));
        stepsClass.addAll(Arrays.asList(MppPack.class.getClasses()));
        for (Class element : stepsClass) {
            Button test = new Button(element.getSimpleName());
            test.setSizeFull();
            test.setIcon(VaadinIcons.PLUS);
            test.setDescription(Messages.superpackMessage(element.getSimpleName()));
            test.addClickListener(new AddListener(definition, container, element));
            packSteps.addComponent(test);


        }

        return packSteps;

    }

    /**
     * Toolbar order is temporary save, load, show XML, create ZIP. buildButtons runs once, after
     * all four are added.
     */
    private void addButtons() {
        addButton(tmpSaveButton());
        addButton(loadButton());
        addButton(xmlButton());
        addButton(createZipButton());
        buildButtons();
    }

    private Button createZipButton() {
        Button btn = Buttons.basicButton(Messages.message("superpack.exp.create.button"));
        btn.setIcon(VaadinIcons.UPLOAD);
        btn.addClickListener(new ZipListener());
        return btn;
    }

    private Button loadButton() {
        Button xmlBtn = Buttons.basicButton(Messages.message("superpack.exp.load.button"));
        xmlBtn.setIcon(VaadinIcons.DOWNLOAD);
        xmlBtn.addClickListener(new LoadListener());
        return xmlBtn;
    }

    private Button xmlButton() {
        Button xmlBtn = Buttons.basicButton(Messages.message("superpack.exp.show.button"));
        xmlBtn.setIcon(VaadinIcons.SEARCH_PLUS);
        xmlBtn.addClickListener(new XMLListener());
        return xmlBtn;
    }

    private Button tmpSaveButton() {
        Button xmlBtn = Buttons.basicButton(Messages.message("superpack.exp.saveTmp.button"));
        xmlBtn.setIcon(FontAwesome.SAVE);
        xmlBtn.addClickListener(new TmpXMLListener());
        return xmlBtn;
    }

    /**
     * A new DefaultBody is built on every call, so the editor never reuses an earlier instance.
     */
    private DefaultBody getBody(GuiPackStepBean stepBean) {
        return new DefaultBody(stepBean, presenter, presenter.getAllProfiles(), presenter.getRegionService());
    }

    private Object deleteBtn(GuiPackStepBean guiPackStepBean) {
        Button remove = Buttons.inTableBtn(VaadinIcons.CLOSE);
        remove.addStyleName("no-padding");
        remove.addClickListener(new DeleteListener(guiPackStepBean));
        return remove;
    }

    /**
     * Reorders rows on drop, but refuses to move a Property step onto a non-Property step or the
     * reverse, so Property steps cannot be mixed among the other steps by dragging.
     */
    private final class DropAction extends AbstractTableDropHandler {
        private static final long serialVersionUID = -1302110288262821684L;

        private BeanItemContainer<GuiPackStepBean> actionContainer;

        DropAction(BeanItemContainer<GuiPackStepBean> containerParam) {
            actionContainer = containerParam;
        }

        @Override
        protected void additionalAction(Object sourceItemId, Object targetItemId) {
            // If either id is not a GuiPackStepBean, the Property checks are skipped and the move
            // still happens. Example: dropping a LoadFunctions row onto a Property row shows a
            // notification and leaves the order unchanged.
            if (sourceItemId instanceof GuiPackStepBean && targetItemId instanceof GuiPackStepBean) {
                GuiPackStepBean source = (GuiPackStepBean) sourceItemId;
                GuiPackStepBean target = (GuiPackStepBean) targetItemId;
                if ("Property".equals(target.getName()) && !"Property".equals(source.getName())) {
                    Notification.show(Messages.message("superpack.exp.noPropertyReorder"));
                    return;
                } else if ("Property".equals(source.getName()) && !"Property".equals(target.getName())) {
                    Notification.show(Messages.message("superpack.exp.noPropertyReorder"));
                    return;
                }
            }

            // The source is removed first, and then prevItemId is read, so the source lands
            // directly before the target. Example: A,B,C with C dropped on A becomes C,A,B,
            // because A has no previous item. A dropped on C becomes B,A,C.
            actionContainer.removeItem(sourceItemId);
            Object prevItemId = actionContainer.prevItemId(targetItemId);
            actionContainer.addItemAfter(prevItemId, sourceItemId);
        }
    }

    private final class XMLListener implements Button.ClickListener {
        private static final long serialVersionUID = 7063411532011457910L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // A null result means the failure was already reported by a notification.
            String xml = createAndValidateXML();
            if (xml != null) {
                new XMLDialog(xml).open();
            }
        }
    }

    /**
     * Converts the container's steps (passing true), writes them to pack.xml in a new work
     * directory and opens it as a SuperpackFile. Its properties part is validated only when it has
     * properties to define, and the process part is always validated. Returns the XML on success,
     * or null after showing a notification on any failure.
     */
    private String createAndValidateXML() {
        String xml = null;
        String dirPath = WorkDirUtils.createNewWorkDirectory();

        List<GuiPackStepBean> steps = container.getItemIds();

        try {
            xml = new StepsToXMLConverter(steps).convertToXMLDocument(true);


            LOGGER.info(xml);

            File file = new File(dirPath + "pack.xml");
            FileUtils.writeStringToFile(file, xml, Charset.defaultCharset());
            SuperpackFile superpackFile = new SuperpackFile(file.getAbsolutePath());
            // A properties validation failure returns before the pack file is checked, so only one
            // schema error is reported at a time.
            if (superpackFile.isPropertiesToDefine() && !isValidProperties(superpackFile.getPropertiesFile())) {
                return null;
            }

            if (!isValidPack(superpackFile.getProcessFile())) {
                return null;
            }


        } catch (HyperonRuntimeException e) {
            // HyperonRuntimeException gets a generic message. The other listed exceptions show
            // their own message text.
            LOGGER.error("", e);
            Notification.show(Messages.message("superpack.exp.xml.problems"), Notification.Type.ERROR_MESSAGE);
            return null;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException | ParserConfigurationException | IOException e) {
            LOGGER.error("", e);
            Notification.show(Messages.message("superpack.exp.xml.error", e.getMessage()), Notification.Type.ERROR_MESSAGE);
            return null;
        } finally {
            // On failure the whole layout is marked dirty so the client repaints it.
            if (xml == null) {
                mainLayout.markAsDirtyRecursive();
            }
            // The work directory is removed on every path, including success and the early returns
            // above.
            WorkDirUtils.removeWorkDirectory(dirPath);
        }

        return xml;
    }

    /**
     * A schema error becomes a notification and false. An IOException from opening or reading the
     * file propagates to the caller's catch block.
     */
    private boolean isValidPack(String processFile) throws IOException {
        try (InputStream stream = new FileInputStream(processFile)) {
            XMLValidator.validate(stream, "schema/mpp-pack.xsd");
        } catch (SAXException e) {
            LOGGER.error("", e);
            Notification.show(Messages.message("superpack.exp.pack.error", e.getMessage()), Notification.Type.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Same contract as isValidPack, but checks against the properties schema with its own error
     * message.
     */
    private boolean isValidProperties(String propertiesFile) throws IOException {
        try (InputStream stream = new FileInputStream(propertiesFile)) {
            XMLValidator.validate(stream, "schema/properties.xsd");
        } catch (SAXException e) {
            LOGGER.error("", e);
            Notification.show(Messages.message("superpack.exp.properties.error", e.getMessage()), Notification.Type.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    private final class LoadListener implements Button.ClickListener {
        private static final long serialVersionUID = -8732420599667112284L;

        @Override
        public void buttonClick(Button.ClickEvent event) {

            // The current editor is cleared before the importer window opens. The importer
            // receives the container it is to fill.
            propertiesLayout.removeAllComponents();
            UI.getCurrent().addWindow(new PackImporter(container, presenter, presenter.getAllProfiles(), presenter.getRegionService()));
        }
    }

    private final class TmpXMLListener implements Button.ClickListener {
        private static final long serialVersionUID = 7063411532011457910L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            try {
                // Passes false, unlike the preview and ZIP paths. This XML is not written to a
                // work directory or schema-checked before it is offered as a "pack-tmp" XML
                // download.
                String xml = new StepsToXMLConverter(container.getItemIds()).convertToXMLDocument(false);

                LOGGER.info(xml);

                ExportProcessProgressWindow progress = new ExportProcessProgressWindow(Messages.message("superpack.exp.tmp.title"));

                FilesProvider filesProvider = new GuiSuperpackProcessor(xml);

                progress.runProgress(new ExportParameter(SecurityHelper.getSecurityContext(), filesProvider, "pack-tmp", BasicExporter.FileType.XML));

            } catch (HyperonRuntimeException | ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException | ParserConfigurationException e) {
                // Failures here are only logged and no notification is shown.
                LOGGER.error("", e);
            }
        }
    }

    private final class ZipListener implements Button.ClickListener {
        private static final long serialVersionUID = 1117375005903957468L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // With an active session the pack is built only after the user accepts the
            // confirmation. Cancelling does nothing.
            if (presenter.isSessionActive()) {
                DialogBox.AcceptCancelDialogBox.openConfirm(Messages.message("superpack.exp.activeSession.title"),
                        Messages.message("superpack.exp.activeSession.message"), (DialogBox.MessageBoxResultHandler) result -> {
                            if (result) {
                                createPack();
                            }
                        });
            } else {
                createPack();
            }

        }

        /**
         * Stops silently when validation fails, since createAndValidateXML already notified the
         * user. On success, the XML, the import-action steps and the export service go into a ZIP
         * named "superpack".
         */
        private void createPack() {
            String xml = createAndValidateXML();
            if (xml == null) {
                return;
            }

            ExportProcessProgressWindow progress = new ExportProcessProgressWindow(Messages.message("superpack.exp.title"));

            FilesProvider filesProvider = new GuiSuperpackProcessor(xml, getExportActions(), presenter.getExportService());

            progress.runProgress(new ExportParameter(SecurityHelper.getSecurityContext(), filesProvider, "superpack", BasicExporter.FileType.ZIP));
        }
    }

    private final class AddListener implements Button.ClickListener {

        private static final long serialVersionUID = 4339804469172146201L;
        private final Table definition;
        private final BeanItemContainer<GuiPackStepBean> container;
        private final Class<?> element;

        private AddListener(Table definition, BeanItemContainer<GuiPackStepBean> container, Class<?> element) {
            this.definition = definition;
            this.container = container;
            this.element = element;
        }

        @Override
        public void buttonClick(Button.ClickEvent event) {
            try {
                // Looks the step class up by its own name, then instantiates it through its
                // no-argument constructor. Lookup or construction failures are only logged, and
                // the container stays unchanged.
                Class<?> stepClass = Class.forName(element.getName());
                setIfIsFunction(element.getName());


                GuiPackStepBean stepBean = new GuiPackStepBean(stepClass.newInstance());

                // Property steps go to the top: the current list is copied, the container is
                // cleared, the new step is added, and the copy is added back after it. Example:
                // [A,B] plus a Property step gives [Property,A,B]. Any other step is appended at
                // the end.
                if ("Property".equals(stepBean.getName())) {

                    List<GuiPackStepBean> currentDefinition = new ArrayList<>(container.getItemIds());


                    container.removeAllItems();
                    container.addBean(stepBean);
                    container.addAll(currentDefinition);

                } else {
                    container.addBean(stepBean);
                }

                // The new step is selected, scrolled into view and opened in the editor. Setting
                // previous then stops a click on that same row from rebuilding the editor.
                definition.select(stepBean);
                definition.setCurrentPageFirstItemId(stepBean);

                selectItemAction(stepBean);

                previous = stepBean;
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                LOGGER.error("", e);
            }
        }
    }

    private final class DeleteListener implements Button.ClickListener {
        private static final long serialVersionUID = -1541145117457196003L;

        private final transient GuiPackStepBean guiPackStepBean;

        private DeleteListener(GuiPackStepBean guiPackStepBean) {
            this.guiPackStepBean = guiPackStepBean;
        }

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // Removal happens only after the user confirms. The editor is then cleared even if it
            // was showing a different step.
            DialogBox.openConfirm(Messages.message("superpack.exp.delete.title"), Messages.message("superpack.exp.delete.msg", guiPackStepBean.getName()), (DialogBox.MessageBoxResultHandler) result -> {
                if (result) {
                    container.removeItem(guiPackStepBean);
                    propertiesLayout.removeAllComponents();
                }
            });
        }
    }

    /**
     * Keeps, in container order, only the steps whose name PackNodes reports as an import action.
     * These are handed to the ZIP processor.
     */
    private List<BasicPackStepBean> getExportActions() {
        List<BasicPackStepBean> result = new ArrayList<>();

        for (GuiPackStepBean item : container.getItemIds()) {
            if (PackNodes.isImportAction(item.getName())) {
                result.add(item);
            }

        }
        return result;

    }

    /**
     * The editor is always replaced, never updated in place, and the function flag is refreshed
     * before the new body is built.
     */
    private void selectItemAction(GuiPackStepBean packStep) {
        propertiesLayout.removeAllComponents();
        setIfIsFunction(packStep.getName());
        propertiesLayout.addComponent(getBody(packStep));
    }
}
