/*
 * Dialog for adding and removing categories in bulk on selected elements of one element type. On
 * construction it binds a work session, maps the selected ids to code and region versions, and
 * computes which categories can be added and which are already assigned. It then fills two
 * twin-column selects from those lists. A checkbox switches both lists between their plain and
 * all-regions variants, and the accept button stays disabled until either select holds a value.
 * Accepting closes the dialog and applies the change in a progress window under the caller's
 * security context.
 */
package pl.dormezo.mpp.ui.category.manager;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.TwinColSelect;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.context.SecurityContext;

import pl.dormezo.mpp.SecurityHelper;
import pl.dormezo.mpp.mp.api.dto.category.CategoriesManagerDto;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.ProcessProgressWindow;

public class CategoriesManagerWindow extends DialogBox.AcceptCancelDialogBox {

    private static final long serialVersionUID = -8410328626394345424L;
    private static final int FIELDS_WIDTH = 300;
    private final transient CategoryManagementService catService;
    private final MpElementType objectInstance;
    private final List<Integer> selectedIds;
    private final transient DialogBox.MessageBoxResultHandler handler;
    private final transient WorkSessionService workSessionService;
    private VerticalLayout layout;
    private TwinColSelect addSelect;
    private TwinColSelect removeSelect;
    private CheckBox changeInAllRegions;

    /**
     * Result of decodeIdToCodeAndRegion. It is passed to changeCategories only when the regions
     * checkbox is ticked, and an empty map disables that checkbox.
     */
    @SuppressWarnings("squid:serial")
    private transient Map<String, List<String>> regionVersions;
    @SuppressWarnings("squid:serial")
    private transient CategoriesManagerDto dataProvider;

    public CategoriesManagerWindow(CategoryManagementService catService,
                                   WorkSessionService workSessionService,
                                   MpElementType objectInstance,
                                   List<Integer> selectedIds,
                                   DialogBox.MessageBoxResultHandler handler) {
        this.catService = catService;
        this.workSessionService = workSessionService;
        this.objectInstance = objectInstance;
        this.selectedIds = selectedIds;
        this.handler = handler;
        fillLayout();

    }

    private void fillLayout() {
        try{
            // The session stays bound only for the two decode calls and the list preparation, and
            // the finally block unbinds it even if one of them throws.
            final WorkSession session = workSessionService.getWorkSession(false);
            SessionManager.bind(session);
            this.regionVersions = catService.decodeIdToCodeAndRegion(objectInstance, selectedIds);
            this.dataProvider = catService.decodeCategoriesStat(objectInstance, selectedIds, this.regionVersions);
            // Called before any of the list getters below are read.
            this.dataProvider.preapareAllList();
        }finally{
            SessionManager.unbind();
        }



        // Both containers start from the without-regions lists, which matches the checkbox's
        // initial unchecked state.
        final BeanItemContainer<CategoryDto> addContainer = new BeanItemContainer<>(CategoryDto.class);
        addContainer.addAll(dataProvider.getToAddWithoutRegions());
        // createAddPart appends to layout, so initBodyComponent must already have created layout
        // before fillLayout runs.
        addSelect = createAddPart(Messages.message("parametrization.tags.manager.add.title"), addContainer,
                Messages.message("parametrization.tags.manager.add.subtitle"));
        final BeanItemContainer<CategoryDto> deleteContainer = new BeanItemContainer<>(CategoryDto.class);
        deleteContainer.addAll(dataProvider.getSelectedWithoutRegions());
        removeSelect = createAddPart(Messages.message("parametrization.tags.manager.remove.title"), deleteContainer,
                Messages.message("parametrization.tags.manager.remove.subtitle"));

        // Each select gets its own listener, and each listener reads both selects, so a change in
        // either one re-evaluates the accept button.
        addSelect.addValueChangeListener(new SomethingToChangeListener());
        removeSelect.addValueChangeListener(new SomethingToChangeListener());

        changeInAllRegions = new CheckBox(Messages.message("parametrization.tags.manager.regions"));
        // The listener keeps the two containers so it can empty and refill them when the checkbox
        // toggles.
        changeInAllRegions.addValueChangeListener(new ChangeInAllRegionsListener(addContainer, deleteContainer));
        layout.addComponent(changeInAllRegions);
        layout.setExpandRatio(changeInAllRegions, 0.1f);
        // Enabled only when at least one region version was decoded.
        changeInAllRegions.setEnabled(!regionVersions.isEmpty());
    }

    @Override
    public void accept() {
        // The dialog closes before the security check, so when no context is found the user sees
        // only the notification and no change is made.
        close();
        ProcessProgressWindow progress = new ProcessProgressWindow(
                Messages.message("parametrization.tags.manager.progress.title"))
                .withHandler(handler);

        SecurityContext sc = SecurityHelper.getSecurityContext();
        if (sc == null) {
            Notification.show(Messages.message("common.autorization.failure"));
        } else {
            // The current UI is handed to the process so it can update this UI from the progress
            // run.
            progress.runProgress(
                    new ChangeCategoriesProcess(progress, sc, UI.getCurrent()));
        }
    }

    @Override
    protected void configureDialogBox() {
        setModal(true);
        setClosable(false);
        setResizable(false);
        setWidth(680f, Unit.PIXELS);
        setHeight(700f, Unit.PIXELS);
        setCaption(Messages.message("parametrization.tags.manager.title"));

    }

    @Override
    protected Component initBodyComponent() {
        layout = new VerticalLayout();
        layout.setHeight(99f, Unit.PERCENTAGE);
        layout.setSpacing(true);
        // Button 0 gets the manager caption and starts disabled; SomethingToChangeListener enables
        // it once either select holds a value.
        getButtons().get(0).setCaption(Messages.message("parametrization.tags.manager.button"));
        getButtons().get(0).setEnabled(false);
        getButtons().get(0).setWidth(180f, Unit.PIXELS);
        return layout;
    }

    /**
     * Wraps a TwinColSelect bound to the given container in a light panel and appends it to layout
     * with expand ratio 0.4. Two panels plus the checkbox's 0.1 give 0.9 in total. Width is 600
     * plus 42 px for the buttons between the columns, i.e. 642 px. Item captions come from the
     * bean property "name".
     */
    private TwinColSelect createAddPart(String title, BeanItemContainer<CategoryDto> allContainer, String columnSuffix) {
        TwinColSelect tCSelect = new TwinColSelect();
        int buttonsBetweenColumnsWidth = 42;
        tCSelect.setLeftColumnCaption(Messages.message("parametrization.tags.manager.left.subtitle"));
        tCSelect.setRightColumnCaption(Messages.message("parametrization.tags.manager.right.subtitle", columnSuffix));
        tCSelect.setWidth(600f + buttonsBetweenColumnsWidth, Unit.PIXELS);
        tCSelect.setRows(0);
        tCSelect.setContainerDataSource(allContainer);
        tCSelect.setItemCaptionPropertyId("name");
        Panel addPanel = new Panel(title);
        tCSelect.setHeight(100f, Unit.PERCENTAGE);
        addPanel.setHeight(100f, Unit.PERCENTAGE);
        addPanel.setContent(tCSelect);

        addPanel.setStyleName("light");
        layout.addComponent(addPanel);
        layout.setExpandRatio(addPanel, 0.4f);
        return tCSelect;
    }

    class ChangeCategoriesProcess extends ProcessProgressWindow.AbstractProcess {
        ChangeCategoriesProcess(ProcessProgressWindow progressWindow, SecurityContext sc, UI ui) {
            // The qualified super call is required because AbstractProcess is an inner class of
            // ProcessProgressWindow and needs an enclosing instance.
            progressWindow.super(sc, ui);
        }

        @Override
        protected void preProcess() {
            // nothing to do here
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void runProcess(ProcessProgressListener listener) {
            // Both selections are read when the process runs, not when accept was clicked.
            Set<CategoryDto> add = (Set<CategoryDto>) addSelect.getValue();
            Set<CategoryDto> remove = (Set<CategoryDto>) removeSelect.getValue();

            try {
                // The session is bound for the change call and always unbound in finally, even if
                // the change throws.
                final WorkSession session = workSessionService.getWorkSession(true);
                    SessionManager.bind(session);
                    catService.changeCategories(objectInstance, selectedIds, add, remove,
                            changeInAllRegions.getValue() ? regionVersions : new HashMap<>(), listener);
                    // Reached only if changeCategories returns normally.
                    listener.processIsFinished(
                            Messages.message("parametrization.tags.manager.progress.finish"));
            }finally {
                SessionManager.unbind();
            }

        }

        @Override
        protected void postProcess() {
        }

    }

    /**
     * Swaps both containers between the plain and the all-regions lists and keeps only those
     * current selections that still exist in the new lists.
     */
    private final class ChangeInAllRegionsListener implements Property.ValueChangeListener {

        private final BeanItemContainer<CategoryDto> addContainer;
        private final BeanItemContainer<CategoryDto> deleteContainer;
        private static final long serialVersionUID = -8840520331447045348L;

        private ChangeInAllRegionsListener(BeanItemContainer<CategoryDto> addContainer,
                                           BeanItemContainer<CategoryDto> deleteContainer) {
            this.addContainer = addContainer;
            this.deleteContainer = deleteContainer;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            addContainer.removeAllItems();
            deleteContainer.removeAllItems();

            // Each selection is copied into a new set so retainAll can trim it. For example, if
            // {A, B} is chosen to add and the new add list holds only B, the add selection becomes
            // {B}; the match uses CategoryDto equality.
            final HashSet<CategoryDto> add = new HashSet<>((Set<CategoryDto>) addSelect.getValue());
            final HashSet<CategoryDto> remove = new HashSet<>((Set<CategoryDto>) removeSelect.getValue());

            if ((Boolean) event.getProperty().getValue()) {
                addContainer.addAll(dataProvider.getToAddForRegions());
                add.retainAll(dataProvider.getToAddForRegions());
                deleteContainer.addAll(dataProvider.getSelectedForRegions());
                remove.retainAll(dataProvider.getSelectedForRegions());
            } else {
                addContainer.addAll(dataProvider.getToAddWithoutRegions());
                add.retainAll(dataProvider.getToAddWithoutRegions());
                deleteContainer.addAll(dataProvider.getSelectedWithoutRegions());
                remove.retainAll(dataProvider.getSelectedWithoutRegions());
            }

            // Setting the trimmed values can fire SomethingToChangeListener, which updates the
            // accept button.
            addSelect.setValue(add);
            removeSelect.setValue(remove);
        }
    }

    /**
     * Enables the accept button when either set is non-empty. For example, nothing chosen to add
     * and {X} chosen to remove gives enabled, while two empty sets disable it.
     */
    private final class SomethingToChangeListener implements Property.ValueChangeListener {

        private static final long serialVersionUID = -2946456165826219908L;

        @SuppressWarnings("unchecked")
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            Set<CategoryDto> selectedToAdd = (Set<CategoryDto>) addSelect.getValue();
            Set<CategoryDto> selectedToRemove = (Set<CategoryDto>) removeSelect.getValue();

            getButtons().get(0).setEnabled(!selectedToAdd.isEmpty() || !selectedToRemove.isEmpty());

        }
    }
}
