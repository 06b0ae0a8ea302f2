/*
 * Shows a modal, fixed-size dialog that lists one region's versions in a table, loaded from the
 * presenter by the region's id. The row whose number equals the region's switched version is drawn
 * in bold. Clicking a row passes that version to the presenter's selectVersion and closes the
 * dialog. initTable adds the table to the layout that initBodyComponent creates, so the body must
 * exist before the constructor reaches initTable.
 */
package pl.dormezo.mpp.ui.region;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import pl.dormezo.mpp.mp.api.dto.region.RegionMyViewDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.InfoDialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.converters.BooleanToYesNoStringConverter;

public class RegionVersionWindow extends InfoDialogBox.CloseDialogBox {

	private static final long serialVersionUID = -4621758547370883260L;

	private VerticalLayout layout;

	private BeanItemContainer<RegionVersionDto> container;

	private transient RegionMyViewPresenter presenter;

	private transient RegionMyViewDto bean;

	/**
	 * The presenter and bean are stored before initTable because createDataSource, called from it,
	 * reads both to fetch the version list.
	 */
	public RegionVersionWindow(String title, RegionMyViewPresenter presenter, RegionMyViewDto bean) {
		setCaption(title);
		this.presenter = presenter;
		this.bean = bean;

		initTable();
	}

	@Override
	public void accept() {
		close();
	}

	@Override
	protected void configureDialogBox() {
		setModal(true);
		setClosable(false);
		setResizable(false);
		setWidth(555, Sizeable.Unit.PIXELS);
		setHeight(360, Sizeable.Unit.PIXELS);
	}

	@Override
	protected Component initBodyComponent() {
		layout = new VerticalLayout();
		layout.setMargin(true);
		layout.setSpacing(true);

		return layout;
	}

	private void initTable() {
		Table table = new Table();
		table.setSizeFull();
		table.setContainerDataSource(createDataSource());
		table.setStyleName("with-hoover");

		// The visible height is capped at six rows: 10 versions give a page length of 6 with
		// scrolling, and 3 versions give 3.
		int howManyRecord = container.getItemIds().size();
		table.setPageLength(howManyRecord > 6 ? 6 : howManyRecord);
		table.setVisibleColumns("number", "description", "active");

		table.setColumnHeader("number", Messages.message("region.number"));
		table.setColumnHeader("description", Messages.message("region.desc"));
		table.setColumnHeader("active", Messages.message("region.active"));

		// The ratios split the spare width 0.2 : 0.5 : 0.2, so the description column gets the
		// most room.
		table.setColumnExpandRatio("number", 0.2f);
		table.setColumnExpandRatio("description", 0.5f);
		table.setColumnExpandRatio("active", 0.2f);

		table.setConverter("active", new BooleanToYesNoStringConverter());

		table.setCellStyleGenerator(new Table.CellStyleGenerator() {
			private static final long serialVersionUID = 8843054471170005648L;

			@Override
			public String getStyle(Table source, Object itemId, Object propertyId) {
				// A null propertyId is the row-level style request; only per-cell requests are
				// styled, and each cell of the matching row gets the bold style.
				if (propertyId != null) {

					Item item = source.getItem(itemId);
					String number = (String) item.getItemProperty("number").getValue();
					if (number.equals(bean.getSwitchedVersion())) {
						return "boldLabel";
					}
				}
				return null;
			}
		});

		table.addItemClickListener(new ItemClickEvent.ItemClickListener() {

			private static final long serialVersionUID = 6930004716088521706L;

			@Override
			public void itemClick(ItemClickEvent event) {
				// In a BeanItemContainer the item id is the bean itself, so it can be cast
				// directly to the DTO.
				processSelection((RegionVersionDto) event.getItemId());
			}
		});

		layout.addComponent(table);
	}

	private Container createDataSource() {
		// The container is kept in a field so initTable can count its items after it has been set
		// as the table's data source.
		container = new BeanItemContainer<>(RegionVersionDto.class);
		refresh();
		return container;
	}

	private void refresh() {
		// Clearing first keeps a repeated refresh from listing the same versions twice.
		container.removeAllItems();
		container.addAll(presenter.getRegionVersionList(bean.getId()));
	}

	/**
	 * The parameter shadows the region bean field; here bean is the clicked version.
	 */
	private void processSelection(RegionVersionDto bean) {
		presenter.selectVersion(bean);
		close();
	}
}
