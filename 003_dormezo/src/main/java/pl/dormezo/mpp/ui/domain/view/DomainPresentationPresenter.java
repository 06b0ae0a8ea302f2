/*
 * Drives the domain presentation page. On show it checks the profile's read right, warns about a
 * missing root type or an invalid domain cache, builds a fresh DomainPresentationView and fires a
 * show event for the root collection. Tree nodes come from the tree factory using the UI-scoped
 * DomainFilterProvider's filter, so search text and display flags survive rebuilding the view.
 * Tree events from the bus are routed to the current view, and clicked or selected nodes become
 * show events for the collection or element presenter. Event handling depends on showView having
 * run, because every handler ignores events while no view exists.
 */
package pl.dormezo.mpp.ui.domain.view;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.domain.DomainImportFacade;
import pl.dormezo.mpp.mp.service.domain.AccessByProfileService;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.domain.DomainTypeService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.EventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;
import pl.dormezo.mpp.ui.domain.view.domaintree.CollectionChildrenProvider;
import pl.dormezo.mpp.ui.domain.view.domaintree.DomainTreeFactory;
import pl.dormezo.mpp.ui.domain.view.element.DomainElementPresenter;
import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * Domain Tree view presenter.
 */
@SpringComponent
@UIScope
@Navigateable(value = "/domainPresentation")
public class DomainPresentationPresenter implements ShowablePresenter, EventListener {

    /**
     * Bus this presenter registers on and fires every show event into.
     */
    @Autowired
    private EventBus eventBus;
    /**
     * Used only by reloadPage to announce a work-session element change.
     */
    @Autowired
    private EventBusGlobal eventBusGlobal;
    @Autowired
    private AccessByProfileService accessService;
    @Autowired
    private DomainTypeService dtService;
    @Autowired
    private DomainExpImpService expImpService;
    @Autowired
    private DomainCacheService dcacheService;
    @Autowired
    private WorkSessionService wsService;
    @Autowired
    private DomainImportFacade domainImportFacade;
    @Autowired
    private DomainTreeFactory treeFactory;
    @Autowired
    private DomainFilterProvider domainFilterProvider;
    /**
     * Replaced on every successful showView and null before the first one, which makes all tree
     * event handlers no-ops until then.
     */
    private DomainPresentationView view;

    /**
     * Constructor.
     */
    public DomainPresentationPresenter() {
    }

    /**
     * init listener.
     */
    @PostConstruct
    public void registerAsListeners() {
        // Registration happens here rather than in the constructor because the autowired eventBus
        // is injected only after construction.
        eventBus.register(this);
    }

    @Override
    public void showView(final ShowEventParameters parameters) {
        // Without read right no view is built: navigation is marked forbidden and the method
        // returns before view is assigned.
        if (!accessService.isReadRight(LoginHelper.getCurrentProfileCode())) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
            return;
        }
        // A missing root type only warns; the page is still built.
        if (dtService.isNoRootSet()) {
            Notification.show(Messages.message("domain.view.noRootType"), Notification.Type.WARNING_MESSAGE);
        }

        // The cache warning appears only when getWorkSession(false) returns a session and the
        // cache for the current profile is invalid.
        if (wsService.getWorkSession(false) != null && dcacheService.isInvalid(LoginHelper.getCurrentProfileCode())) {
            Notification.show(Messages.message("domain.view.invalid"), Notification.Type.WARNING_MESSAGE);
        }

        // A new view, and with it a new tree component, is built on every show; the filter lives
        // in the provider, so it is kept.
        view = new DomainPresentationView(this);

        //set main view
        UIUtils.setMainContent(view);
        // The back flag decides whether the root collection is shown with a normal or a back
        // event.
        showRootCollection(parameters.isFireFromBack());
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(final ShowEventParameters parameters) {
        // Showing this presenter requests no tree path change.
        return UpdateTreeParameters.createUnchangedPath();
    }

    /**
     * gets Domain tree.
     *
     * @return tree nodes built with the current filter
     */
    public List<TreeNode> getDomainTree() {

        // The shared filter instance is passed, so search and checkbox changes apply on the next
        // build.
        return treeFactory.buildStructure(domainFilterProvider.getFilter());
    }

    /**
     * Action when click.
     *
     * @param node node that was clicked
     */
    public void nodeClickedAction(TreeNode node) {
        // Shows the node's full path as a tray notice, then asks the bus to show whichever
        // presenter class the node names.
        Notification.show(node.getFullPath(), Notification.Type.TRAY_NOTIFICATION);
        Class<? extends ShowablePresenter> presenterClass = node.getPresenterClass();
        eventBus.fireEvent(Event.newShowEvent(presenterClass, node));
    }

    @Override
    public void onEvent(Event event) {
        // Event types other than these four are ignored.
        if (event.getType() == Event.Type.UPDATE_TREE) {
            onUpdateTreeEvent(event);
        } else if (event.getType() == Event.Type.RELOAD_TREE_NODE_CHILDREN) {
            onReloadTreeEvent(event);
        } else if (event.getType() == Event.Type.OPEN_TREE_NODE) {
            onOpenTreeEvent(event);
        } else if (event.getType() == Event.Type.SELECT_TREE_NODE) {
            onSelectTreeEvent(event);
        }
    }

    /**
     * Open node expand.
     *
     * @param event event open node
     */
    private void onOpenTreeEvent(final Event event) {
        if (view != null) {
            UpdateTreeParameters parameters = (UpdateTreeParameters) event.getParameter();
            // Each handler acts only when parameters exist and report a changed path, so an
            // unchanged-path event does nothing.
            if (parameters != null && parameters.isPathChanged()) {
                view.openNode(parameters.getFullPath());
            }
        }
    }

    /**
     * Select tree element.
     *
     * @param event selected event
     */
    private void onSelectTreeEvent(final Event event) {
        if (view != null) {
            UpdateTreeParameters parameters = (UpdateTreeParameters) event.getParameter();
            if (parameters != null && parameters.isPathChanged()) {
                // The selected node decides which presenter is shown; a null result is ignored by
                // showCorrectView.
                TreeNode node = view.selectNode(parameters.getFullPath());
                showCorrectView(node);
            }
        }
    }

    /**
     * reload tree event.
     *
     * @param event tree event
     */
    private void onReloadTreeEvent(final Event event) {
        if (view != null) {
            UpdateTreeParameters parameters = (UpdateTreeParameters) event.getParameter();
            if (parameters != null && parameters.isPathChanged()) {
                view.reloadTree(parameters.getFullPath());
            }
        }
    }

    /**
     * On update tree path event.
     *
     * @param event update tree event
     */
    private void onUpdateTreeEvent(final Event event) {
        if (view != null) {
            UpdateTreeParameters parameters = (UpdateTreeParameters) event.getParameter();
            if (parameters != null && parameters.isPathChanged()) {
                // The node returned by the view is not used here.
                view.getExpandNodeChildren(parameters.getFullPath());
            }
        }
    }

    /**
     * Shows correct view depends on node types.
     *
     * @param node node to show
     */
    void showCorrectView(final TreeNode node) {
        if (node == null) {
            return;
        }
        // Nodes whose children come from a CollectionChildrenProvider open the collection
        // presenter; every other node, including one with no provider, opens the element
        // presenter.
        if (node.getChildrenProvider() instanceof CollectionChildrenProvider) {
            eventBus.fireEvent(Event.newShowEvent(DomainCollectionPresenter.class, node));
        } else {
            eventBus.fireEvent(Event.newShowEvent(DomainElementPresenter.class, node));
        }
    }

    /**
     * Shows root collection.
     *
     * @param firedBack fired back flag from url.
     */
    void showRootCollection(final boolean firedBack) {
        if (!firedBack) {
            eventBus.fireEvent(Event.newShowEvent(DomainCollectionPresenter.class));
        } else {
            eventBus.fireEvent(Event.newShowBackEvent(DomainCollectionPresenter.class));
        }
    }

    /**
     * Gets import/export service.
     *
     * @return import/export service
     */
    DomainExpImpService getExpImpService() {
        return expImpService;
    }

    /**
     * Reloads layout sizes.
     *
     * @param width new tree component width
     */
    void reloadLayout(final float width) {
        // Called by the tree component when it opens or closes, to move the split position.
        view.reloadLayout(width);
    }

    /**
     * Reloads presentation.
     */
    void reloadPage() {
        // Re-showing this presenter rebuilds the whole view through showView; the global bus then
        // announces a work-session element change.
        eventBus.fireEvent(Event.newShowEvent(DomainPresentationPresenter.class));
        eventBusGlobal.fireEvent(Event.newWSElementChange());
    }

    /**
     * set's filter.
     *
     * @param value filter string
     */
    public void setFilter(String value) {
        // Writes into the UI-scoped filter, so the value outlives this presenter's view.
        domainFilterProvider.setFilter(value);
    }

    /**
     * Get's filter from domain Filter.
     *
     * @return filter string
     */
    public String getFilter() {
        return domainFilterProvider.getFilter().getFilter();
    }

    /**
     * Gets domain filter.
     *
     * @return domain filter
     */
    public DomainFilter getDomainFilter() {
        // Returns the live shared instance held by the provider; callers change its flags
        // directly.
        return domainFilterProvider.getFilter();
    }

    /**
     * Returns domain Import Facade.
     *
     * @return domain import facade
     */
    DomainImportFacade getDomainImportFacade() {
        return domainImportFacade;
    }
}
