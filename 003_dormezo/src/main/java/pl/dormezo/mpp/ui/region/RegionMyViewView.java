/*
 * Lists regions as the current user sees them, with the visible and switched version of each, and
 * lets the user pick a version or reset to the system version. Rows come from
 * RegionMyViewPresenter.getRegionMyViewList into a BeanItemContainer that refresh clears and
 * refills. refresh also re-evaluates whether the reset button is enabled. Rows whose DTO reports a
 * non-system version get the "myVersion" style. Clicking a row opens RegionVersionWindow for that
 * region with this view's presenter.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.util.BeanItem;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.worksession.StringIntegerConverter;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class RegionMyViewView extends AbstractOldPanelView {
  private static final long serialVersionUID = -3738550210665614210L;

  private transient RegionMyViewPresenter presenter;

  private VerticalLayout mainLayout;
  private BeanItemContainer<RegionMyViewDto> container;

  /**
   * Reset button, enabled only while the presenter reports a non-system version; refresh, the
   * reset handler and openWindow each re-check this.
   */
  private Button systemVersion;

  private final class CellStyle implements Table.CellStyleGenerator {
    private static final long serialVersionUID = 5054904713349847613L;

    /**
     * Vaadin passes a null propertyId when asking for the style of a whole row, so only row styles
     * are set here; individual cells get no extra style. The BeanItem cast holds because the table
     * is backed by a BeanItemContainer.
     */
    public String getStyle(Table source, Object itemId, Object propertyId) {
      if (propertyId == null) {
        Item item = source.getItem(itemId);
        final RegionMyViewDto dto = ((BeanItem<RegionMyViewDto>) item).getBean();
        if (dto.isNotSystemVersion()) {
          return "myVersion";
        }
      }
      return null;
    }

  }

  public RegionMyViewView(RegionMyViewPresenter presenter) {
    super(Messages.message("treeMenu.region.myView"));
    this.presenter = presenter;
    setSizeFull();
    initLayout();
    // mainLayout is attached here, after initLayout has filled it.
    addComponent(mainLayout);
  }

  public void refresh() {
    this.container.removeAllItems();
    this.container.addAll(presenter.getRegionMyViewList());
    this.systemVersion.setEnabled(this.presenter.isNotSystemVersion());
  }

  private void initLayout() {
    setWidth(100, Sizeable.Unit.PERCENTAGE);
    mainLayout = new VerticalLayout();
    mainLayout.setSizeFull();
    mainLayout.setSpacing(true);
    mainLayout.setMargin(true);
    // Order matters: addTable's createDataSource calls refresh, which enables or disables
    // systemVersion, so the buttons must exist before the table is built.
    addButtons();
    addTable();
  }

  private void addButtons() {
    systemVersion = RedesignedComponentsFactory.mppButton(Messages.message("region.version.resetToSystemVersion"));
    systemVersion.setDescription(systemVersion.getCaption());
    systemVersion.setIcon(FontAwesome.COG);
    systemVersion.addClickListener(new Button.ClickListener() {
      private static final long serialVersionUID = -9143618472517820829L;

      @Override
      public void buttonClick(Button.ClickEvent event) {
        // The presenter resets the user's version and fires the change event, then refresh reloads
        // the rows and recomputes the button state.
        presenter.resetToSystemVersion();
        refresh();
        systemVersion.setEnabled(presenter.isNotSystemVersion());
      }
    });
    systemVersion.setEnabled(this.presenter.isNotSystemVersion());
    addButton(systemVersion);

    Button refresh = RedesignedComponentsFactory.mppButton(Messages.message("common.refresh"));
    refresh.setDescription(refresh.getCaption());
    refresh.setIcon(FontAwesome.REFRESH);
    refresh.addClickListener(new Button.ClickListener() {
      private static final long serialVersionUID = 6738382896754272215L;

      @Override
      public void buttonClick(Button.ClickEvent event) {
        refresh();
      }
    });
    addButton(refresh);
    buildButtons();
  }

  private void addTable() {
    Table table = new Table();
    table.setSizeFull();
    table.setStyleName("with-hoover");
    table.setContainerDataSource(createDataSource());
    table.setCellStyleGenerator(new CellStyle());
    // Besides the shared region columns, visibleVersion and switchedVersion show which version the
    // user sees and which one is switched.
    table.setVisibleColumns("id", "code", "description", "createdDate", "createdBy", "visibleVersion", "switchedVersion");
    table.setColumnHeader("id", Messages.message("region.id").toUpperCase());
    table.setColumnHeader("code", Messages.message("region.code").toUpperCase());
    table.setColumnHeader("description", Messages.message("region.desc").toUpperCase());
    table.setColumnHeader("createdDate", Messages.message("region.createdDate").toUpperCase());
    table.setColumnHeader("createdBy", Messages.message("region.createdBy").toUpperCase());
    table.setColumnHeader("switchedVersion", Messages.message("region.switch").toUpperCase());
    table.setColumnHeader("visibleVersion", Messages.message("region.visible").toUpperCase());
    table.addItemClickListener(new ItemClickEvent.ItemClickListener() {
      private static final long serialVersionUID = -6614226547223161832L;

      @Override
      public void itemClick(ItemClickEvent event) {
        // The item id is the RegionMyViewDto bean itself, since the container is a
        // BeanItemContainer.
        openWindow((RegionMyViewDto) event.getItemId());
      }
    });
    table.setConverter("id", new StringIntegerConverter());
    mainLayout.addComponent(table);
    mainLayout.setExpandRatio(table, 1);
  }

  private Container createDataSource() {
    this.container = new BeanItemContainer<>(RegionMyViewDto.class);
    this.refresh();
    return this.container;
  }

  private void openWindow(final RegionMyViewDto bean) {
    // The title includes the region code. Picking a version in the window goes through
    // presenter.selectVersion, which refreshes this view.
    new RegionVersionWindow(Messages.message("region.version.choosePopup.title", bean.getCode()), this.presenter, bean).open();
    // Re-checked as soon as open returns.
    this.systemVersion.setEnabled(this.presenter.isNotSystemVersion());
  }
}
