/*
 * Builds the application's main window as a vertical stack of header, navigation strip, main
 * content area and footer, and swaps page content into the main area. init must run first: it
 * stores the presenter that the other methods read, builds the stack in that order, installs a
 * session-wide error handler and subscribes to browser resizes. The recent-items menu in the
 * navigation strip is rebuilt from the event bus by reloadRecent, and its entries refire the
 * stored events. Resize events are passed on to the current content view, and refreshLicense swaps
 * in a fresh footer.
 */
package pl.dormezo.mpp.ui.layout.main;

import com.google.common.base.Throwables;
import com.vaadin.annotations.JavaScript;
import com.vaadin.event.LayoutEvents;
import com.vaadin.server.ErrorEvent;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.NativeButton;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.breadcrumbs.Breadcrumbs;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.mp.parameter.filter.FunctionFilters;
import pl.dormezo.mpp.ui.mp.parameter.filter.SingleParameterFilter;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;

@JavaScript({"jquery-1.8.2.min.js",  "backspace.js", "closeTabEvent.js"})
public class MainUIView extends VerticalLayout implements MainView, Page.BrowserWindowResizeListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(MainUIView.class);

  private static final long serialVersionUID = -617563268847770317L;
  // Holds at most one child, the current page, because showView clears it before adding.
  private VerticalLayout mainAreaContent;
  private CssLayout header;
  private CssLayout footer;
  private UserDetailsLayout rightHeader;

  // Not serialized with the component; init sets it before the builders and listeners that read
  // it.
  private transient MainPresenter mainPresenter;
  // Top-level item of the recent-items menu; reloadRecent rebuilds its children.
  private MenuBar.MenuItem parent;
  // Most recently added recent-items entry, used as the insertion anchor for the next one.
  private MenuBar.MenuItem lastItem;

  @Override
  public void showView(Component view) {
    mainAreaContent.removeAllComponents();
    mainAreaContent.addComponent(view);
  }

  @Override
  public Component getView() {
    // Returns the first and only child, or null while the area is empty; browserWindowResized
    // copes with null because instanceof is false for it.
    if (mainAreaContent.iterator().hasNext()) {
      return mainAreaContent.iterator().next();
    }
    return null;
  }

  @Override
  public void init(MainPresenter presenter, BuildVersionLabel applicationVersion) {
    // Must be assigned before the builders below, since setSkin, the logo listener, the menus and
    // the footer all read it.
    mainPresenter = presenter;
    addHeader(mainPresenter);
    addBreadcrumbs(mainPresenter);
    addMainArea();
    footer = createFooter(applicationVersion);
    addComponent(footer);
    // Replaces the error handler for the whole session, so uncaught errors from any component of
    // this session arrive here.
    VaadinSession.getCurrent().setErrorHandler(new ErrorHandler() {
      private static final long serialVersionUID = 418731518856227000L;

      @Override
      public void error(com.vaadin.server.ErrorEvent event) {
        // A fresh id ties the logged stack trace to the text the user sees: the message is just
        // the id, or "id rootCauseMessage" when stack traces are enabled.
        UUID uuid = UUID.randomUUID();
        boolean showDetail = mainPresenter.isShowStacktrace();
        String message = uuid.toString() +
                (showDetail ?  " " + Throwables.getRootCause(event.getThrowable()).getMessage() : "");
        LOGGER.error(message, event.getThrowable());
        mainPresenter.workSessionForceUpdate();
        if (showDetail) {
          new ErrorDialog(Messages.message("errorDialog.msg", message), Throwables.getStackTraceAsString(event.getThrowable())).open();
        } else {
          new ErrorDialog(Messages.message("errorDialog.msg", message)).open();
        }
      }
    });
    // Passes the localized tab-close message to the page-side function setControlTab.
    com.vaadin.ui.JavaScript.eval("setControlTab('" + Messages.message("common.tabClose.msg")  + "')");
    // Removing before adding keeps a single registration even if init runs again on the same page.
    Page.getCurrent().removeBrowserWindowResizeListener(this);
    Page.getCurrent().addBrowserWindowResizeListener(this);
  }

  private void addMainArea() {
    mainAreaContent = new VerticalLayout();
    mainAreaContent.setSizeFull();
    addComponent(mainAreaContent);
    // Ratio 1.0 gives the main area all the vertical space left over by the header, the navigation
    // strip and the footer.
    setExpandRatio(mainAreaContent, 1.0f);
  }

  private void addHeader(MainPresenter mainPresenter) {
    header = new CssLayout();
    header.setStyleName("header");
    setSkin(header);
    addLogo();
    addMenu();
    rightHeader = new UserDetailsLayout(mainPresenter);
    header.addComponent(rightHeader);
    addComponent(header);
  }

  private void setSkin(CssLayout header) {
    String color = mainPresenter.getHeaderColor();
    // Skips blank values and the literal string "null". For example, "#336699" adds the page rule
    // .headerColor { background:#336699; } and tags the header with that class.
    if (StringUtils.isNotBlank(color) && !"null".equals(color)) {
      Page.Styles styles = Page.getCurrent().getStyles();
      styles.add(".headerColor {" +
              " background:" + color + ";" +
              " }");
      header.addStyleName("headerColor");
    }
  }

  private void addLogo() {
    CssLayout logoLayout = new CssLayout();
    logoLayout.setStyleName("logo");
    // Clicking the logo asks the presenter to show the MainPresenter view with no parameter; the
    // intersection cast makes the lambda serializable together with the component.
    logoLayout.addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable) event -> mainPresenter.showView(MainPresenter.class, null));
    header.addComponent(logoLayout);
  }

  private void addMenu() {
    Menu menu = new Menu(mainPresenter);
    header.addComponent(menu);
  }

  private void addBreadcrumbs(MainPresenter mainPresenter) {
    CssLayout actions = new CssLayout();
    actions.setStyleName("header-actions");
    NativeButton previous = new NativeButton();
    previous.setIcon(FontAwesome.LONG_ARROW_LEFT);
    previous.addStyleName("previous");
    previous.addClickListener((Button.ClickListener & Serializable) event -> mainPresenter.goBack());
    actions.addComponent(previous);
    Breadcrumbs breadcrumbs = new Breadcrumbs(mainPresenter.getEventBus());
    actions.addComponent(breadcrumbs);
    addLastCombo(actions);
    addComponent(actions);
  }

  private void addLastCombo(CssLayout actions) {
    MenuBar lastComboBox = new MenuBar();
    lastComboBox.setAutoOpen(true);
    lastComboBox.setStyleName("last");
    // Placeholder parent for the recent entries; with auto-open set, it opens without a click.
    parent = lastComboBox.addItem(Messages.message("header-actions.last"), null);
    parent.setStyleName("last");
    // parent must already exist here, because reloadRecent hangs its entries under it.
    reloadRecent();
    CssLayout lastLayout = new CssLayout();
    lastLayout.addComponent(lastComboBox);
    lastLayout.setStyleName("last");
    actions.addComponent(lastLayout);
  }

  void reloadRecent() {
    // Asks the bus for up to ten recent events. An empty result returns early and leaves any
    // previous entries in place.
    List<pl.dormezo.mpp.ui.bus.event.Event> events = mainPresenter.getEventBus().getRecent(10);
    if (events.isEmpty()) {
      return;
    }
    parent.removeChildren();
    for (pl.dormezo.mpp.ui.bus.event.Event event: events) {
      String name = "unknown";
      // Every event is assumed to carry ShowEventParameters, and the cast throws otherwise. A
      // payload that is neither an opened element nor a parameter filter keeps the label
      // "unknown".
      if (((ShowEventParameters) event.getParameter()).getOther() instanceof OpenElementDto) {
        name = ((OpenElementDto) ((ShowEventParameters) event.getParameter()).getOther()).getSelectedElementName();
      } else
      if (((ShowEventParameters) event.getParameter()).getOther()  instanceof ParameterFilterDto) {
        ParameterFilterDto filterDto = (ParameterFilterDto) ((ShowEventParameters) event.getParameter()).getOther();
        name = getNameFromFilter(filterDto);
      }
      // The very first entry is appended. Each later one is inserted before the previously added
      // entry, so entries added in one pass appear in reverse of their order in the list.
      if (lastItem == null) {
        lastItem = parent.addItem(name, getCommand(event));
      } else {
        lastItem = parent.addItemBefore(name, null, getCommand(event), lastItem);
      }
      lastItem.setStyleName("last");
    }

  }

  private String getNameFromFilter(ParameterFilterDto filterDto) {
    String name;
    // A single-parameter filter is labelled with its parameter name and any other with its single
    // function code; both are read after the presenter's serializer decodes the stored filter.
    if (filterDto.isOneParameter()) {
      SingleParameterFilter parameterFilter = mainPresenter.getFilterSerializator().deserializeParam(filterDto.getFilter()).getSingleParameter();
      name = parameterFilter.getParameterName();
    }
    else {
      FunctionFilters parameterFilter = mainPresenter.getFilterSerializator().deserializeFun(filterDto.getFilter());
      name = parameterFilter.getSingleFunctionCode();
    }
    return name;
  }

  private MenuBar.Command getCommand(pl.dormezo.mpp.ui.bus.event.Event event) {
    // Choosing an entry fires the same event object on the bus again.
    return (MenuBar.Command & Serializable) selectedItem -> mainPresenter.getEventBus().fireEvent(event);
  }

  private CssLayout createFooter(BuildVersionLabel applicationVersion) {
    CssLayout footerTmp = new CssLayout();
    footerTmp.setWidth(100, Sizeable.Unit.PERCENTAGE);
    footerTmp.setStyleName("footer");
    Image footerImage = new Image(null, UITheme.FOOTER_LOGO);
    footerTmp.addComponent(footerImage);
    // The environment label and id appear only when the presenter reports a non-null id. Version,
    // license and license message always follow, in that order.
    if (mppEnvironmentIdExists()) {
      Label envLabel = new Label(Messages.message("mpp.environment"));
      envLabel.setSizeUndefined();
      footerTmp.addComponent(envLabel);
      Label envId = new Label(mainPresenter.getMppEnvironmentId());
      envId.setSizeUndefined();
      envId.setStyleName("middle");
      footerTmp.addComponent(envId);
    }
    Label version = new Label(applicationVersion.getVersion());
    version.setSizeUndefined();
    version.setStyleName("middle");
    footerTmp.addComponent(version);
    Label license = new Label(applicationVersion.getLicense());
    license.setSizeUndefined();
    license.setStyleName("middle");
    footerTmp.addComponent(license);
    Label message = new Label(applicationVersion.getLicenseMessage());
    message.setSizeUndefined();
    footerTmp.addComponent(message);
    return footerTmp;
  }

  void showWorkSessionInfo() {
    rightHeader.showWorkSessionInfo();
  }

  @Override
  public void browserWindowResized(Page.BrowserWindowResizeEvent browserWindowResizeEvent) {
    // Forwards resizes only to a current view that itself implements the resize listener.
    if (getView() instanceof Page.BrowserWindowResizeListener) {
      ((Page.BrowserWindowResizeListener) getView()).browserWindowResized(browserWindowResizeEvent);
    }
  }

  private boolean mppEnvironmentIdExists() {
    return mainPresenter.getMppEnvironmentId() != null;
  }

  void refreshLicense(BuildVersionLabel applicationVersion) {
    // The old footer is removed only if it is still a child, and the new one is appended, so the
    // footer ends up last in the stack either way.
    if (isFooterInView()) {
      removeComponent(footer);
    }
    footer = createFooter(applicationVersion);
    addComponent(footer);
  }

  private boolean isFooterInView() {
    return getComponentIndex(footer) != -1;
  }
}
