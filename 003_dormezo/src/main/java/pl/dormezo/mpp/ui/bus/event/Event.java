/*
 * Builds the typed events that travel on the UI event bus. Each event carries a string source id
 * (held as the EventObject source), a Type, an optional parameter and a flag that listeners can
 * set to stop propagation. The private constructor means events come only from the static
 * factories. Each factory pairs a type with its parameter kind: SHOW events get
 * ShowEventParameters, the tree events get UpdateTreeParameters, and a few get a user name or a
 * URL string. withParameter changes the event in place and returns it, so the factories build and
 * attach the parameter in one chain.
 */
package pl.dormezo.mpp.ui.bus.event;

import java.util.EventObject;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.tree.TreeNode;

public class Event extends EventObject
{
    public static final String PUBLISH_SOURCE = "PUBLISH";
    private static final long serialVersionUID = 1L;
    /**
     * Default source id for the overloads that take no source id.
     */
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * Source id shared by back-navigation and recent-history events.
     */
    private static final String HISTORY = "HISTORY";
    private Type type;

    /**
     * Transient, so Java serialization leaves it out and the parameter object need not be
     * Serializable; after deserialization it is null.
     */
    private transient Object parameter;

    /**
     * Starts false, and nothing in this class sets it back once stopPropagation has run.
     */
    private boolean propagationStopped = false;

    /**
     * EventObject rejects a null source with IllegalArgumentException, so any factory given a null
     * id fails here.
     */
    private Event(String sourceId, Type type)
    {
        super(sourceId);
        this.type = type;
    }

    public String getSourceId()
    {
        // The cast always succeeds because the only constructor stores a String as the source.
        return (String) getSource();
    }

    public Type getType()
    {
        return type;
    }

    public Object getParameter()
    {
        return parameter;
    }

    @Override
    public String toString()
    {
        // The source id and the propagation flag are left out; for example a SHOW event with no
        // parameter prints "Event [type=SHOW]".
        StringBuilder s = new StringBuilder();

        s.append("Event [type=");
        s.append(type);

        if (parameter != null)
        {
            s.append(", parameter=");
            s.append(parameter);
        }
        s.append("]");

        return s.toString();
    }

    public boolean shouldStopPropagation()
    {
        return propagationStopped;
    }

    public void stopPropagation()
    {
        this.propagationStopped = true;
    }

    public enum Type
    {
        SHOW,
        UPDATE_TREE,
        RELOAD_TREE_NODE_CHILDREN,
        UPDATE_WORK_SESSION,
        RELOAD_DOMAIN_PROFILES,
        ACCORDIONSELECTION_OPEN,
        ACCORDIONSELECTION_CLOSE,
        REGION_VERSION_CHANGE,
        PAR_FUN_CHANGE_TO_RELOAD,
        SELECT_TREE_NODE,
        OPEN_TREE_NODE, REBASE_NECESSARY, WORKSESSION_ELEMENT_CHANGE, NEW_RECENT, TESTER_UPDATE, REFRESH_LICENSE
    }

    /**
     * Replaces any earlier parameter and returns the same instance, not a copy.
     */
    public Event withParameter(Object parameter)
    {
        this.parameter = parameter;

        return this;
    }

    /**
     * The presenter class stays null, so a listener has only the URI to tell it what to show.
     */
    public static Event newShowEvent(String sourceId, String uri)
    {
        Event e = new Event(sourceId, Type.SHOW);

        ShowEventParameters params = new ShowEventParameters(null);

        params.setUri(uri);

        e.withParameter(params);

        return e;
    }

    /**
     * Source id "MENU" together with fireFromMenu true marks a menu-triggered show.
     */
    public static Event newShowFromMenu(Class<? extends ShowablePresenter> presenterClass)
    {
        Event e = new Event("MENU", Type.SHOW);

        ShowEventParameters params = new ShowEventParameters(presenterClass);

        params.setFireFromMenu(true);

        e.withParameter(params);

        return e;
    }

    public static Event newShowEvent(Class<? extends ShowablePresenter> presenterClass)
    {
        return newShowEvent(UNKNOWN, presenterClass);
    }

    public static Event newShowEvent(String sourceId, Class<? extends ShowablePresenter> presenterClass)
    {
        Event e = new Event(sourceId, Type.SHOW);

        e.withParameter(new ShowEventParameters(presenterClass));

        return e;
    }

    public static Event newShowEvent(Class<? extends ShowablePresenter> presenterClass, TreeNode node)
    {
        return newShowEvent(UNKNOWN, presenterClass, node);
    }

    /**
     * Sets only the tree node, so other and uri stay null.
     */
    public static Event newShowEvent(String sourceId, Class<? extends ShowablePresenter> presenterClass, TreeNode node)
    {
        Event e = new Event(sourceId, Type.SHOW);

        ShowEventParameters params = new ShowEventParameters(presenterClass);

        params.setNode(node);

        e.withParameter(params);

        return e;
    }


    /**
     * Overload choice uses the static type of the argument: a variable declared as TreeNode picks
     * the node overload above, while anything typed as Object ends up in other.
     */
    public static Event newShowEvent(Class<? extends ShowablePresenter> presenterClass, Object param)
    {
        return newShowEvent(UNKNOWN, presenterClass, param);
    }

    public static Event newShowEvent(String sourceId, Class<? extends ShowablePresenter> presenterClass, Object param)
    {
        Event e = new Event(sourceId, Type.SHOW);

        ShowEventParameters params = new ShowEventParameters(presenterClass);

        params.setOther(param);

        e.withParameter(params);

        return e;
    }

    /**
     * Delegates with a fixed literal source id.
     */
    public static Event newUpdateTreeEvent(UpdateTreeParameters params)
    {
        return newUpdateTreeEvent("UNKNONW", params);
    }

    public static Event newUpdateTreeEvent(String sourceId, UpdateTreeParameters params)
    {
        Event e = new Event(sourceId, Type.UPDATE_TREE);

        e.withParameter(params);

        return e;
    }

    public static Event newReloadTreeNodeChildrenEvent(UpdateTreeParameters params)
    {
        return newReloadTreeNodeChildrenEvent("UNKNONW", params);
    }

    public static Event newReloadTreeNodeChildrenEvent(String sourceId, UpdateTreeParameters params)
    {
        Event e = new Event(sourceId, Type.RELOAD_TREE_NODE_CHILDREN);

        e.withParameter(params);

        return e;
    }

    /**
     * There is no overload that takes a source id, so the source is always UNKNOWN.
     */
    public static Event newOpenTreeNodeChildrenEvent(UpdateTreeParameters params)
    {

        Event event = new Event(UNKNOWN, Type.OPEN_TREE_NODE);

        event.withParameter(params);

        return event;
    }

    /**
     * Carries no parameter; the type alone is the message.
     */
    public static Event newReloadDomainProfilesEvent()
    {
        return new Event(UNKNOWN, Type.RELOAD_DOMAIN_PROFILES);
    }

    public static Event newAccordionSelectionOpen(String selectId)
    {
        return new Event(selectId, Type.ACCORDIONSELECTION_OPEN);
    }

    public static Event newAccordionSelectionClose(String selectId)
    {
        return new Event(selectId, Type.ACCORDIONSELECTION_CLOSE);
    }

    /**
     * The given value becomes the source id and no parameter is attached, so listeners read it
     * through getSourceId.
     */
    public static Event newRegionVersionChanged(String actual)
    {
        return new Event(actual, Type.REGION_VERSION_CHANGE);
    }

    public static Event newRebaseNecessary()
    {
        return new Event("SESSION", Type.REBASE_NECESSARY);
    }

    /**
     * As with the region event, the id travels as the source and there is no parameter.
     */
    public static Event parFunChanged(String id)
    {
        return new Event(id, Type.PAR_FUN_CHANGE_TO_RELOAD);
    }

    public static Event newSelectTreeNodeEvent(UpdateTreeParameters params)
    {
        Event event = new Event(UNKNOWN, Type.SELECT_TREE_NODE);

        event.withParameter(params);

        return event;
    }

    /**
     * The caller's params are attached unchanged, so their fireFromBack and fireFromMenu flags
     * pass through as they were.
     */
    public static Event newHistoryShow(ShowEventParameters params)
    {
        Event event = new Event(HISTORY, Type.SHOW);

        event.withParameter(params);

        return event;
    }

    /**
     * The caller's own params object is changed: fireFromBack is set false on it before it is
     * attached.
     */
    public static Event newRecentShow(ShowEventParameters params)
    {
        Event event = new Event("RECENT", Type.SHOW);

        params.setFireFromBack(false);

        event.withParameter(params);

        return event;
    }

    /**
     * Unlike newHistoryShow, this factory builds fresh params and forces fireFromBack to true.
     */
    public static Event newShowBackEvent(Class<? extends ShowablePresenter> presenterClass)
    {
        Event e = new Event(HISTORY, Type.SHOW);

        ShowEventParameters params = new ShowEventParameters(presenterClass);

        params.setFireFromBack(true);

        e.withParameter(params);

        return e;
    }

    public static Event newWSElementChange()
    {
        Event e = new Event("update", Type.WORKSESSION_ELEMENT_CHANGE);

        // The user name is read once, when the event is created, not when a listener handles it.
        e.withParameter(LoginHelper.getCurrentUserName());

        return e;
    }

    public static Event newRecent()
    {
        // Reuses the HISTORY source id but with its own type, NEW_RECENT.
        Event e = new Event(HISTORY, Type.NEW_RECENT);

        e.withParameter(LoginHelper.getCurrentUserName());

        return e;
    }

    public static Event testerUpdate(String newTesterUrl)
    {
        // The parameter is the new URL string exactly as passed, null included.
        Event e = new Event("FUNCTION", Type.TESTER_UPDATE);

        e.withParameter(newTesterUrl);

        return e;
    }

    public static Event refreshLicenseInfo()
    {
        return new Event("license", Type.REFRESH_LICENSE);
    }
}
