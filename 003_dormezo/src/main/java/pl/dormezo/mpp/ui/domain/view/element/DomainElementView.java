/*
 * Builds a Vaadin panel for one domain element: a title, three data sections, a row of action
 * buttons, and a collapsible section of buttons for its sub-collections. The constructor converts
 * the HyperonDomainObjectImpl into one complete DomainElementDto, and the sections and buttons
 * read that dto. The presenter does the actual work for every action, including delete, clone,
 * export, region changes, redirects and opening a collection node. initBody must create basicData
 * before addButtons, because the clone and delete buttons take their visibility from it.
 * changeButtons uses the clone and deleteButton fields, which are only assigned during addButtons.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpElementType;
import pl.dormezo.mpp.mp.service.converter.DomainElementConverter;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.view.AbstractPanelView;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionViewer;
import pl.dormezo.mpp.ui.domain.view.export.DomainExporterProgressWindow;
import pl.dormezo.mpp.ui.extension.component.button.DomainAttrExtensionButtonDetails;
import pl.dormezo.mpp.ui.layout.main.TreeLabel;
import pl.dormezo.mpp.ui.organizer.OrganizerParameter;
import pl.dormezo.mpp.ui.region.selection.RegionSelectionWindow;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.util.ui.AccordionSection;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

/**
 * Implements DomainCollectionViewer so that collection code can clear this panel through refresh
 * and flag a removed element through setCollectionElementRemoved.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class DomainElementView extends AbstractPanelView implements DomainCollectionViewer {

    private static final long serialVersionUID = -2082781652821129346L;

    private static final Logger LOG  = LoggerFactory.getLogger(DomainElementView.class);
    /**
     * Marked transient, so Java serialization of the view skips the presenter, node, element and
     * dto, and they are null on a deserialized copy.
     */
    private transient DomainElementPresenter presenter;
    private transient TreeNode               parentNode;
    private transient HyperonDomainObjectImpl domainElement;
    private transient DomainElementDto       dto;
    private DomainElementBasicDataComponent  basicData;
    private DomainElementAttributesComponent attributesData;
    private DomainElementExtraAttrComponent  extraAttrData;
    /**
     * Only setCollectionElementRemoved changes this flag, and it only sets it to true;
     * isCollectionElementRemoved exposes it to the presenter.
     */
    private boolean             collectionElementRemoved = false;
    /**
     * restoreSections acts only while this flag is true and sets it back to false.
     */
    private boolean             someMaximized;
    private Button              clone;
    private Button              deleteButton;

    DomainElementView(DomainElementPresenter presenter, TreeNode parentNode, HyperonDomainObjectImpl domainElement,
                      DomainFilterValuesHolder domainFilterValuesHolder) {
        this.presenter = presenter;
        this.parentNode = parentNode;
        this.domainElement = domainElement;
        // The single dto snapshot built here is shared by every section and button handler that
        // this panel creates.
        this.dto = new DomainElementConverter().toCompleteDto(domainElement);
        initBody(domainFilterValuesHolder);
    }

    protected void initBody(DomainFilterValuesHolder domainFilterValuesHolder) {
        setWidth(100, Sizeable.Unit.PERCENTAGE);
        setHeightUndefined();

        // The title is "code - name", so code "P1" and name "Life" give "P1 - Life".
        createTitle(StringUtils.defaultIfEmpty(String.format("%s - %s", dto.getCode(), dto.getName()),
                Messages.message("dov.newObject")));

        createHeader();

        // This must run before addButtons, since cloneButton and deleteButton call
        // basicData.isEditionEnable().
        basicData = new DomainElementBasicDataComponent(presenter, dto);
        addComponent(basicData);

        // The parent node's full path together with the shared filter holder lets the attribute
        // component read back filters stored under that path.
        attributesData = new DomainElementAttributesComponent(presenter, dto, parentNode.getFullPath(),
                domainFilterValuesHolder);
        addComponent(attributesData);


        extraAttrData = new DomainElementExtraAttrComponent(presenter, dto);
        addComponent(extraAttrData);

        addButtons();

        // The sub-collections are looked up from the raw domain object, not from the dto.
        List<DomainElementCollectionDto> collections = presenter.findElementSubCollections(domainElement);
        AccordionSection collectionsSection = new AccordionSection(createBody(collections),
                Messages.message("domainDefinition.dtc.title"), true);
        addComponent(collectionsSection);
    }

    @SuppressWarnings("Duplicates")
    private Layout createBody(List<DomainElementCollectionDto> collections) {
        CssLayout buttons = new CssLayout();
        buttons.setWidth(100, Sizeable.Unit.PERCENTAGE);
        buttons.setResponsive(true);
        buttons.addStyleName("domain-collections");
        for (DomainElementCollectionDto collection : collections) {
            Button button = Buttons.basicButton(String.format("%s - %s (%d)", collection.getCode(),
                    collection.getName(), collection.getHowManyChildren()));
            button.addStyleName("collection-selection");
            button.setDescription(Messages.message("dov.collection.button.tooltip"));
            // The intersection cast makes the lambda Serializable, so the listener can be
            // serialized along with the component.
            button.addClickListener((Button.ClickListener & Serializable) event -> createTreeNode(collection));
            buttons.addComponent(button);
        }
        return buttons;
    }

    /**
     * Builds a tree node for the clicked collection, with the collection id, the collection as
     * data, DomainCollectionPresenter as presenter class and the collection code as path code. It
     * hangs the node under this element's parent node, passing the inverse of the collection's
     * visibility as the second argument, and then hands the node to the presenter.
     */
    private void createTreeNode(DomainElementCollectionDto collection) {
        TreeNode node = new TreeNode.TreeNodeBuilder(collection.getCode() + " - " + collection.getName(),
                TreeLabel.class, collection.getId(), collection)
                .setPresenterClass(DomainCollectionPresenter.class)
                .setChildrenProvider(presenter.getCollectionChildrenProvider()).setNodePathCode(collection.getCode())
                .build();
        node.setParentNode(parentNode, !collection.isVisible());
        presenter.collectionClickedAction(node);
    }

    /**
     * Buttons appear in the order added: extension buttons (only when the presenter reports
     * extension components for the dto), then dashboard, clone and the popup menu. buildButtons
     * runs after every addButton call.
     */
    private void addButtons() {
        if (presenter.hasExtensionComponents(dto)) {
            addExtensionButtons();
        }
        addButton(toDashboardButton());
        addButton(cloneButton());
        addButton(additionalActionButton());

        buildButtons();
    }

    private void addExtensionButtons() {
        presenter.getExtensionButtons().forEach(buttonDetails -> addButton(createExtensionButton(buttonDetails)));
    }

    private Button createExtensionButton(DomainAttrExtensionButtonDetails buttonDetails) {
        Button extensionButton = Buttons.basicButton(buttonDetails.getCaption());
        extensionButton.setDescription(extensionButton.getCaption());
        // A redirect-type button passes its action URL to the presenter; any other extension
        // button asks the presenter to run an exchange with the button details.
        extensionButton.addClickListener((Button.ClickListener & Serializable) event -> {
            if (buttonDetails.isRedirectAction()) {
                redirect(buttonDetails.getActionUrl());
            } else {
                exchangeAction(buttonDetails);
            }
        });

        return extensionButton;
    }

    private void redirect(String url) {
        presenter.redirect(url);
    }

    private void exchangeAction(DomainAttrExtensionButtonDetails buttonDetails) {
        presenter.exchange(buttonDetails);
    }

    /**
     * The button is kept in a field so changeButtons can disable it during editing; it is shown
     * only when basic data editing is enabled.
     */
    private Button deleteButton() {
        deleteButton = Buttons.linkButton(Messages.message("common.remove"));
        deleteButton.setDescription(deleteButton.getCaption());
        deleteButton.setIcon(VaadinIcons.CLOSE);
        deleteButton.addClickListener((Button.ClickListener & Serializable) event -> deleteClicked());
        deleteButton.setVisible(basicData.isEditionEnable());
        return deleteButton;
    }

    private void deleteClicked() {
        LOG.debug("btn remove pressed");

        // The presenter deletes the dto only after the user confirms; a cancel does nothing.
        DialogBox.openConfirm(Messages.message("dov.deletePopup.title"),
                Messages.message("dov.deletePopup.content"), result -> {
                    if (result) {
                        LOG.debug("removing action confirmed");
                        presenter.delete(dto);
                    }
                });
    }

    private Button cloneButton() {
        clone = Buttons.basicButton(Messages.message("dov.clone"));
        clone.setDescription(Messages.message("dov.tooltips.clone"));
        clone.setIcon(VaadinIcons.COPY);
        clone.addClickListener(new CloneListener());
        clone.setVisible(basicData.isEditionEnable());
        // Clone is enabled only for a multi-collection dto, and changeButtons repeats the same
        // condition when editing ends.
        clone.setEnabled(dto.isMutliCollection());
        return clone;
    }

    @SuppressWarnings("Duplicates")
    private Button additionalActionButton() {
        PopupButton additionalActionBtn = RedesignedComponentsFactory.additionalPanelBtn();
        VerticalLayout popupLayout = (VerticalLayout) additionalActionBtn.getContent();
        popupLayout.addComponent(deleteButton());
        if (dto.isProduct()) {
            popupLayout.addComponent(exportToXmlButton());
            popupLayout.addComponent(regionButton());
        }
        return additionalActionBtn;
    }

    @SuppressWarnings("Duplicates")
    private Button exportToXmlButton() {
        Button exportToXmlButton = Buttons.linkButton(Messages.message("common.exportToXML"));
        exportToXmlButton.setIcon(VaadinIcons.DOWNLOAD);
        exportToXmlButton.addClickListener((Button.ClickListener & Serializable) event -> {
            LOG.debug("btn export product pressed");

            // Any exception from starting the export window is logged and shown to the user as an
            // error notification, so it does not reach the click handler's caller.
            DomainExporterProgressWindow progress = new DomainExporterProgressWindow(presenter.getExpImpService(),
                    dto.getId(), dto.getCode());
            try {
                progress.start();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                Notification.show(Messages.message("common.error"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
            }
        });
        return exportToXmlButton;
    }

    @SuppressWarnings("Duplicates")
    private Button regionButton() {
        // The caption is chosen once, from the region state when the menu is built. RegionListener
        // checks the state again on each click, so the action follows the current state. The
        // button is enabled only with write access.
        String caption = domainElementHasRegion() ? Messages.message("parametrization.parameters.detachRegion") :
                Messages.message("parametrization.parameters.setRegion");
        Button regionButton = Buttons.linkButton(caption);
        regionButton.setDescription(caption);
        regionButton.setIcon(VaadinIcons.UNLINK);
        regionButton.addClickListener(new RegionListener());
        regionButton.setEnabled(presenter.isWriteAccess());
        return regionButton;
    }

    @SuppressWarnings("Duplicates")
    private boolean domainElementHasRegion() {
        // True only when a region exists and its version number is non-empty; for example, a
        // region whose version number is "" counts as having no region.
        return domainElement.getRegion() != null && domainElement.getRegion().getVersionNumber() != null &&
                StringUtils.isNotEmpty(domainElement.getRegion().getVersionNumber());
    }

    private Button toDashboardButton() {
        // Creates a non-global parameter filter named after the element code, holding the
        // serialized parent node path as its filter, and opens it as a new dashboard element.
        return Buttons.toDashboardPanelBtn(Messages.message("dov.dashboard"),
                (Button.ClickListener & Serializable) event -> {
                    // This local dto shadows the field of the same name inside the lambda.
                    ParameterFilterDto dto = new ParameterFilterDto();
                    dto.setGlobal(false);
                    dto.setName(domainElement.getCode());
                    dto.setFilter(presenter.getFilterSerializator().serialize(parentNode));
                    RedesignedComponentsFactory.processDashboardNewElement(
                            new OrganizerParameter(dto, presenter.getParameterFilterService()));
                });
    }

    @Override
    public void refresh(Integer id) {
        // Only a null id clears the panel; for any non-null id the panel is left unchanged.
        if (id == null)
            removeAllComponents();
    }

    @SuppressWarnings("Duplicates")
    void changeActionStatus(boolean editionStarted) {
        this.changeButtons(editionStarted);
        attributesData.changeActionStatus(!editionStarted);
        extraAttrData.changeActionStatus(!editionStarted);
    }

    private void changeButtons(boolean active) {
        // For example, with active false and a dto that is not multi-collection, clone stays
        // disabled.
        clone.setEnabled(!active && dto.isMutliCollection());
        deleteButton.setEnabled(!active);
    }

    boolean isCollectionElementRemoved() {
        return collectionElementRemoved;
    }

    @Override
    public void setCollectionElementRemoved() {
        collectionElementRemoved = true;
    }

    void restoreSections() {
        if (someMaximized) {
            someMaximized = false;
            attributesData.restore();
            extraAttrData.restore();
        }
    }

    /**
     * Asks for confirmation before cloning, then passes the dto to presenter.cloneObject. The code
     * is HTML-escaped before being placed in the message, so markup characters in it are shown as
     * plain text.
     */
    private final class CloneListener implements Button.ClickListener {

        private static final long serialVersionUID = -4041112599957309184L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            LOG.debug("btn clone pressed");

            DialogBox.openConfirm(Messages.message("dov.clonePopup.title"),
                    Messages.message("dov.clonePopup.confirmationMessage", StringEscapeUtils.escapeHtml4(dto.getCode())), result -> {
                        if (result) {
                            LOG.debug("cloning action confirmed");
                            presenter.cloneObject(dto);
                        }
                    });
        }
    }

    private final class RegionListener implements Button.ClickListener {

        @Override
        public void buttonClick(Button.ClickEvent event) {
            if (domainElementHasRegion()) {
                detachRegion();
            } else {
                attachRegion();
            }
        }

        @SuppressWarnings("Duplicates")
        private void attachRegion() {
            LOG.debug("btn assign region pressed");
            List<Integer> ids = new ArrayList<>();
            ids.add(dto.getId());
            new RegionSelectionWindow(Messages.message("dov.product.assignRegionTo", dto.getCode()),
                    presenter.getRegionService(), ids, MpElementType.DOMAIN_OBJECT, result -> {
                if (result)
                    presenter.reloadAfterRegionSet(dto);
            }).open();
        }

        @SuppressWarnings("Duplicates")
        private void detachRegion() {
            LOG.debug("btn region detach pressed");

            if (presenter.isSessionActive()) {
                LOG.debug("-- detach cancel - active session");
                InfoDialogBox.openInfo(Messages.message("dov.product.regionDetach.sessionActive.dialog.title"),
                        Messages.message("dov.product.regionDetach.sessionActive.dialog.msg"), null);
                return;
            }

            DialogBox.openConfirm(Messages.message("dov.product.regionDetach.dialog.title"),
                    Messages.message("dov.product.regionDetach.dialog.msg"), result -> {
                if (result) {
                    LOG.debug("detach action confirmed");
                    presenter.detachRegion(dto.getId());
                }
            });
        }
    }
}
