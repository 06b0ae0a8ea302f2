/*
 * Left-hand panel of the domain page, switching between an opened state (action buttons, search
 * field, divider and the domain tree) and a closed state (one narrow strip that reopens it). Each
 * switch clears the same vertical layout, rebuilds its contents and asks the presenter to move the
 * split to 300 or 30 pixels. The search field and the settings checkboxes write into the
 * presenter's shared DomainFilter and then call reloadContent, which rebuilds the tree and
 * restores the selection. The package-level methods forward path-based expand, select, open and
 * reload requests from the view to the DomainTree.
 */
package pl.dormezo.mpp.ui.domain.view;

import com.vaadin.event.LayoutEvents;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.hene.popupbutton.PopupButton;

import pl.dormezo.hyperon.ui.component.Buttons;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.collection.PathResolver;
import pl.dormezo.mpp.ui.domain.view.domaintree.DomainTree;
import pl.dormezo.mpp.ui.domain.view.export.DomainExporterProgressWindow;
import pl.dormezo.mpp.ui.domain.view.imports.DomainImporterProgressWindow;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;
import pl.dormezo.mpp.util.ui.exportimport.ImportResultHandlerGUI;

/**
 * Domain tree component for left view.
 */
class DomainTreeComponent extends CustomComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(DomainTreeComponent.class);
    private static final long serialVersionUID = -1039443603966727987L;
    /**
     * Marked transient so serializing the component skips the presenter.
     */
    private transient DomainPresentationPresenter presenter;
    //main components
    private DomainTree domainTree;
    /**
     * Single layout whose contents are swapped between the opened and closed states.
     */
    private VerticalLayout layout;
    /**
     * Assigned only after the first createOpenedLayout, which uses its null value to tell
     * construction apart from a later reopen.
     */
    private Panel panel;

    DomainTreeComponent(final DomainPresentationPresenter presenter) {
        super();
        this.presenter = presenter;
        setId("domain-tree");
        init();
    }

    /**
     * initiates whole component.
     */
    private void init() {
        setSizeFull();

        // Margin and spacing are set once here; both states reuse this layout.
        layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        //initiate opened Layout
        createOpenedLayout();

        // The panel wraps the layout, so a tall tree scrolls inside the panel instead of
        // stretching the page.
        panel = new Panel(layout);
        panel.setId("domain-tree-panel");
        panel.setStyleName("tree-menu");
        panel.setWidth(100, Unit.PERCENTAGE);
        panel.setHeight(100, Unit.PERCENTAGE);
        panel.setContent(layout);
        setCompositionRoot(panel);
    }

    /**
     * Creates Closed Layout
     */
    private void createClosedLayout() {
        // Removing everything drops the tree from view, but the domainTree field keeps the
        // instance for reopening.
        layout.removeAllComponents();

        VerticalLayout inner = new VerticalLayout();
        inner.setSizeFull();

        // A click anywhere in the strip reopens the tree, not only on the button.
        inner.addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) (event) -> {
            createOpenedLayout();
        });

        Button btn = Buttons.inTableBtn(VaadinIcons.ANGLE_RIGHT);
        btn.addStyleName("domain-tree-icon-rg");
        btn.setDescription(Messages.message("domain.view.tree.open"));
        btn.addClickListener((Button.ClickListener & Serializable) event -> {
            createOpenedLayout();
        });

        inner.addComponent(btn);
        inner.setComponentAlignment(btn, Alignment.MIDDLE_CENTER);
        layout.addComponent(inner);

        // Shrinks the split to the 30-pixel closed width.
        presenter.reloadLayout(DomainPresentationView.LEFT_TREE_POPUP_CLOSE_WIDTH);
    }

    /**
     * creates opened Tree View. All tree components.
     */
    private void createOpenedLayout() {
        // Clearing first makes a reopen rebuild the buttons and search row rather than append
        // duplicates.
        layout.removeAllComponents();

        layout.addComponent(createButtons());

        // Called for its side effect of filling the domainTree field; the returned component is
        // not used.
        createDomainTree();
        HorizontalLayout searchLayout = new HorizontalLayout();
        searchLayout.setWidth(100, Unit.PERCENTAGE);

        TextField search = new TextField(Messages.message("domain.view.tree.search"));
        search.setWidth(100, Unit.PERCENTAGE);
        search.setInputPrompt(Messages.message("domain.view.tree.search.tooltip"));
        // Every change stores the text in the shared filter and reloads the tree, so filtering
        // happens as each value is committed.
        search.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            presenter.setFilter(search.getValue());
            reloadContent();
        });

        // The saved filter is restored after the listener is attached, so a non-blank value fires
        // it, storing the same text again and reloading the tree.
        if (StringUtils.isNotBlank(presenter.getFilter())) {
            search.setValue(presenter.getFilter());
        }

        searchLayout.addComponent(search);

        //clear search
        Button clear = Buttons.basicButton("");
        clear.setIcon(VaadinIcons.CLOSE);
        clear.setDescription(Messages.message("domain.view.tree.search.clear"));
        clear.addClickListener((Button.ClickListener & Serializable) event -> {
            // Setting an empty value goes through the search listener, which stores the empty
            // filter and reloads the tree.
            search.setValue("");
        });
        searchLayout.addComponent(clear);
        searchLayout.setComponentAlignment(clear, Alignment.BOTTOM_RIGHT);


        // The search field takes all free width, leaving the clear button at its own size.
        searchLayout.setExpandRatio(search, 1.0f);
        //add whole search
        layout.addComponent(searchLayout);

        //hr
        layout.addComponent(new Label("<hr />", ContentMode.HTML));

        layout.addComponent(domainTree);
        // The tree takes whatever height the buttons and search row leave.
        layout.setExpandRatio(domainTree, 1.0f);

        // Skipped during init because panel is still null then; at that point the presenter's view
        // field does not yet point to the view being constructed.
        if (panel != null) {
            presenter.reloadLayout(DomainPresentationView.LEFT_TREE_POPUP_OPEN_WIDTH);
        }
    }

    /**
     * Creates buttons.
     *
     * @return created component.
     */
    private Component createButtons() {
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setWidth(100, Unit.PERCENTAGE);

        buttons.addComponent(createRootBtn());
        buttons.addComponent(createSettingsBtn());
        buttons.addComponent(createExportBtn());
        buttons.addComponent(createImportBtn());
        // Added last with expand ratio 1 and right alignment, so the close button fills the
        // remaining width and sits at the right edge.
        createClosePanelBtn(buttons);
        return buttons;
    }

    /**
     * Creates domain tree Component.
     *
     * @return tree component
     */
    private Component createDomainTree() {
        // Created once and reused across every open and close, so tree state is kept between
        // toggles.
        if (domainTree == null) {
            domainTree = new DomainTree(presenter);
        }
        return domainTree;
    }

    /**
     * Creates close panel button.
     *
     * @param titleLayout main title layout
     */
    private void createClosePanelBtn(final HorizontalLayout titleLayout) {
        Button closeBtn = Buttons.inTableBtn(VaadinIcons.ANGLE_LEFT);
        closeBtn.addStyleName("domain-tree-icon-lg");
        closeBtn.setDescription(Messages.message("domain.view.tree.close"));
        closeBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            createClosedLayout();
        });

        titleLayout.addComponent(closeBtn);
        titleLayout.setComponentAlignment(closeBtn, Alignment.MIDDLE_RIGHT);
        titleLayout.setExpandRatio(closeBtn, 1.0f);
    }

    /**
     * Expands node to selected.
     *
     * @param fullPathOfNode full path of node
     * @return node in tree that was expanded
     */
    TreeNode expandNode(final String fullPathOfNode) {
        // Delegates to the tree, which expands down to the node at this path.
        return domainTree.expandNodeBy(fullPathOfNode);
    }

    /**
     * Creates settings button.
     *
     * @return button
     */
    private Component createSettingsBtn() {
        PopupButton settings = RedesignedComponentsFactory.additionalPanelBtn();
        settings.setIcon(VaadinIcons.EYE);
        settings.setDescription(Messages.message("dov.product.settings"));
        settings.addStyleName("domain-tree-action");
        // Relies on the factory's popup content being a VerticalLayout.
        VerticalLayout popupLayout = (VerticalLayout) settings.getContent();
        popupLayout.setMargin(true);
        popupLayout.setSpacing(true);

        CheckBox code = new CheckBox(Messages.message("dov.product.show-code"));
        // Each checkbox starts from the shared filter's current value, so settings survive view
        // rebuilds.
        code.setValue(presenter.getDomainFilter().isWithCode());

        CheckBox name = new CheckBox(Messages.message("dov.product.show-name"));
        name.setValue(presenter.getDomainFilter().isWithName());

        name.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> getDomainFilterWithName(name, code));
        code.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> getDomainFilterWithCode(name, code));

        // Each box is enabled only while the other is checked, so code and name can never both be
        // off: starting with both checked, unchecking name disables code while it is still
        // checked.
        code.setEnabled(name.getValue());
        name.setEnabled(code.getValue());


        CheckBox withEmpty = new CheckBox(Messages.message("dov.product.hideEmptyBranches"));
        withEmpty.setValue(presenter.getDomainFilter().isWithEmptyChildren());
        // The box value is copied directly into withEmptyChildren, then the tree is rebuilt.
        withEmpty.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            presenter.getDomainFilter().setWithEmptyChildren(withEmpty.getValue());
            reloadContent();
        });

        CheckBox withIcons = new CheckBox(Messages.message("dov.product.icons"));
        withIcons.setValue(presenter.getDomainFilter().isWithIcons());
        withIcons.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            presenter.getDomainFilter().setWithIcons(withIcons.getValue());
            reloadContent();
        });

        popupLayout.addComponent(code);
        popupLayout.addComponent(name);
        popupLayout.addComponent(withEmpty);
        popupLayout.addComponent(withIcons);
        return settings;
    }

    /**
     * Sets with name parameter in Domain presentation FIlter.
     *
     * @param name name component
     * @param code code component
     */
    private void getDomainFilterWithName(CheckBox name, CheckBox code) {
        // Order matters: the filter is updated and the tree reloaded before the code box's enabled
        // state follows the new name value.
        presenter.getDomainFilter().setWithName(name.getValue());
        reloadContent();
        code.setEnabled(name.getValue());
    }

    /**
     * Sets with Code parameter in Domain presentation FIlter.
     *
     * @param name name component
     * @param code code component
     */
    private void getDomainFilterWithCode(CheckBox name, CheckBox code) {
        // Mirror of the name handler: the name box is enabled only while code is checked.
        presenter.getDomainFilter().setWithCode(code.getValue());
        reloadContent();
        name.setEnabled(code.getValue());
    }

    /**
     * Creates root btn.
     *
     * @return button
     */
    private Button createRootBtn() {
        Button btn = Buttons.panelButton(null, VaadinIcons.HOME);
        btn.setDescription(Messages.message("domain.view.tree.mainObjects"));
        btn.addStyleName("domain-tree-action");
        btn.addClickListener((Button.ClickListener & Serializable) event -> {
            // Clears the tree selection before showing the root collection with a normal show
            // event.
            domainTree.unselect();
            presenter.showRootCollection(false);
        });
        return btn;
    }


    /**
     * Creates Exporter button.
     *
     * @return button
     */
    private Button createExportBtn() {
        Button btn = Buttons.basicButton("xml");
        btn.addStyleName("domain-tree-action");
        btn.setIcon(VaadinIcons.UPLOAD);
        btn.setDescription(Messages.message("common.exportToXML"));
        btn.addClickListener((Button.ClickListener & Serializable) event -> createDomainExporterProgressWindow());
        return btn;
    }

    /**
     * Creates domain exporter window.
     */
    private void createDomainExporterProgressWindow() {
        DomainExporterProgressWindow progress = new DomainExporterProgressWindow(presenter.getExpImpService(), null, null);
        try {
            // Any failure to start the export is logged and shown as an error notification
            // carrying the exception message.
            progress.start();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            Notification.show(Messages.message("common.error"), e.getMessage(), Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Creates import button.
     *
     * @return button
     */
    private Button createImportBtn() {
        Button btn = Buttons.basicButton("xml");
        btn.setIcon(VaadinIcons.DOWNLOAD);
        btn.addStyleName("domain-tree-action");
        btn.setDescription(Messages.message("common.importFromXML"));
        btn.addClickListener((Button.ClickListener & Serializable) event -> createDomainImporterProgressWindow());
        return btn;
    }

    /**
     * Creates domain importer component with listener.
     */
    private void createDomainImporterProgressWindow() {
        DomainImporterProgressWindow progress = new DomainImporterProgressWindow(presenter.getDomainImportFacade(),
                ImportResultHandlerGUI.wrap(status -> presenter.reloadPage()));
        // The import window is opened on the current UI.
        UI.getCurrent().addWindow(progress);
    }

    /**
     * reload whole tree component.
     */
    void reloadTree() {
        // Rebuilds the tree from the current filter.
        domainTree.reloadTree();
    }

    /**
     * reload node.
     *
     * @param fullPath full path of node
     */
    void reloadNode(String fullPath) {
        // Rebuilds only the subtree at this path.
        domainTree.reloadNode(fullPath);
    }

    /**
     * selects node by full path.
     *
     * @param fullPath fully path of node to select
     * @return selected node
     */
    TreeNode selectNodeByFullPath(final String fullPath) {
        // Returns the node found at this path.
        return domainTree.selectNodeByPath(fullPath);
    }

    /**
     * Open node in treee
     *
     * @param fullPath fully path to open.
     */
    void openTreeNode(final String fullPath) {
        // Opens the node at this path in the tree.
        domainTree.openTreeNode(fullPath);
    }

    /**
     * Reload content.
     */
    private void reloadContent() {
        // The selection is read before reloadTree so it can be restored afterwards.
        Object current = domainTree.getValue();
        domainTree.reloadTree();
        if (current != null) {
            // The element path of the old selection is the key used to find it again in the
            // rebuilt tree.
            String path = PathResolver.getElementPath((TreeNode) current);
            if (!PathResolver.isRoot(path)) {
                // For a collection node, its own path code is appended before lookup.
                if (((TreeNode) current).isCollection()) {
                    path += ((TreeNode) current).getNodePathCode();
                }
                TreeNode selected = domainTree.selectNodeByPath(path);
                // Reselecting also refreshes the main part, since showCorrectView fires the
                // matching show event; a null lookup result shows nothing.
                presenter.showCorrectView(selected);
            } else {
                // When the old selection resolves to the root path it is cleared and the root
                // collection is shown instead.
                domainTree.unselect(current);
                presenter.showRootCollection(false);
            }

        }
    }

}
