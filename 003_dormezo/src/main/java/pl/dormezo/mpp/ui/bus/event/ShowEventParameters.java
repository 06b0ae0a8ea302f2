/*
 * Holds the mutable settings carried by a SHOW event: the presenter class to show, plus an
 * optional tree node, any other object, a URI, a back action and flags. Only code in this package
 * can create one, so the Event factories fill it in. Presenters read it in showView and can write
 * navigationForbiden back to report a refusal. copyToBack derives a variant used when replaying a
 * show as back navigation.
 */
package pl.dormezo.mpp.ui.bus.event;

import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.actions.NavigationAction;
import pl.dormezo.mpp.ui.tree.TreeNode;

public class ShowEventParameters
{
    private Class<? extends ShowablePresenter> presenterClass;

    private NavigationAction backAction;

    private TreeNode node;

    private Object other;

    private String uri;

    private boolean navigationForbiden;

    private boolean fireFromMenu;

    private boolean fireFromBack;

    /**
     * No setter exists; only copyToBack sets this to true.
     */
    private boolean forceActive;

    /**
     * The presenter class may be null, as in the URI-only show event.
     */
    ShowEventParameters(Class<? extends ShowablePresenter> presenterClass)
    {
        this.presenterClass = presenterClass;
    }

    public Class<? extends ShowablePresenter> getPresenterClass()
    {
        return presenterClass;
    }

    public void setNode(TreeNode node)
    {
        this.node = node;
    }

    public TreeNode getNode()
    {
        return this.node;
    }

    public void setOther(Object obj)
    {
        this.other = obj;
    }

    public Object getOther()
    {
        return this.other;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public NavigationAction getBackAction()
    {
        return backAction;
    }

    public void setBackAction(NavigationAction backAction)
    {
        this.backAction = backAction;
    }

    public boolean isNavigationForbiden()
    {
        return navigationForbiden;
    }

    /**
     * Its use is intended into showView().
     * For instance, if showing presenter has some security check,
     * it should invoke {@code setNavigationForbiden(true)}
     * if navigation is not permitted for current user
     */
    public void setNavigationForbiden(boolean navigationForbiden)
    {
        this.navigationForbiden = navigationForbiden;
    }

    public boolean isFireFromMenu()
    {
        return fireFromMenu;
    }

    public void setFireFromMenu(boolean fireFromMenu)
    {
        this.fireFromMenu = fireFromMenu;
    }

    public boolean isFireFromBack()
    {
        return fireFromBack;
    }

    public void setFireFromBack(boolean fireFromBack)
    {
        this.fireFromBack = fireFromBack;
    }

    public boolean isForceActive()
    {
        return this.forceActive;
    }

    /**
     * Gives false when other is null, because instanceof does not match null.
     */
    public boolean hasOpenElementExtraInformation()
    {

        return other instanceof OpenElementDto;
    }

    @Override
    public String toString()
    {
        // uri, backAction, navigationForbiden and forceActive are not printed.
        StringBuilder s = new StringBuilder("ShowEventParameters [");

        s.append("presenterClass=").append(presenterClass);

        s.append(", node=").append(node);

        if (other != null)
        {
            s.append(", other=").append(other);
        }

        s.append(", fireFromMenu=").append(fireFromMenu);
        s.append(", fireFromBack=").append(fireFromBack);

        s.append("]");

        return s.toString();
    }

    /**
     * Node and other are copied as references, so the copy shares those objects with the original.
     * backAction stays null because it is never copied. The copy is marked as coming from back
     * navigation and forced active, not from the menu.
     */
    public ShowEventParameters copyToBack()
    {
        ShowEventParameters copy = new ShowEventParameters(presenterClass);

        copy.fireFromMenu = false;
        copy.navigationForbiden = this.navigationForbiden;
        copy.node = this.node;
        copy.other = this.other;
        copy.uri = this.uri;
        copy.fireFromBack = true;
        copy.forceActive = true;

        return copy;
    }
}
