/*
 * Modal accept/cancel dialog that lets the user pick one or more domain attributes from a
 * filterable multi-select grid. The constructor sets the caption, stores the attribute list,
 * prepares the buttons, wraps each attribute in an MpAttribute row inside a list data provider and
 * builds the grid. The grid is added to the layout that initBodyComponent creates, so that layout
 * must exist before initGrid runs. Filter changes arrive through the ListingFilterable callbacks
 * and rebuild the provider's filter. Accepting closes the dialog and tells the handler; the caller
 * then reads getSelectedAttributes.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.hyperon.runtime.model.HyperonDomainAttribute;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.component.grid.FilterConfiguration;
import pl.dormezo.mpp.ui.component.grid.FilterGrid;
import pl.dormezo.mpp.ui.filter.component.ListingFilterable;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;

public class AttributeSelectWindow extends DialogBox.AcceptCancelDialogBox implements ListingFilterable {

   private static final long serialVersionUID = 1510270306080396553L;
   private static final String NAME_PROP = "name";
   private static final String CODE_PROP = "code";
   private transient List<HyperonDomainAttribute> attributes;
   private transient DialogBox.MessageBoxResultHandler handler;
   private VerticalLayout layout;
   private ListDataProvider<AttributeSelectWindow.MpAttribute> dataProvider;
   private FilterGrid<AttributeSelectWindow.MpAttribute> grid;

   AttributeSelectWindow(String title, List<HyperonDomainAttribute> attributes) {
      this.setCaption(title);
      this.attributes = attributes;
      this.initDialogBody();
   }

   public AttributeSelectWindow withHandler(DialogBox.MessageBoxResultHandler handler) {
      this.handler = handler;
      return this;
   }

   private void initDialogBody() {
      this.initButtons();
      this.dataProvider = this.createDataProvider();
      this.initGrid();
   }

   private void initButtons() {
      // The first dialog button is the accept button; it stays disabled until the selection
      // listener sees at least one selected row.
      Button chooseButton = this.getButtons().get(0);
      chooseButton.setCaption(Messages.message("common.choose"));
      chooseButton.setWidthUndefined();
      chooseButton.setEnabled(false);
   }

   public void accept() {
      this.close();
      // The handler is optional, and when none is set, accepting only closes the dialog.
      if (this.handler != null) {
         this.handler.handleResult(true);
      }

   }

   protected void configureDialogBox() {
      this.setModal(true);
      this.setClosable(true);
      this.setResizable(true);
      this.setWidth(700.0F, Sizeable.Unit.PIXELS);
      this.setHeight(500.0F, Sizeable.Unit.PIXELS);
   }

   protected Component initBodyComponent() {
      this.layout = new VerticalLayout();
      this.layout.setSpacing(true);
      this.layout.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);
      this.layout.setHeight(100.0F, Sizeable.Unit.PERCENTAGE);
      return this.layout;
   }

   private void initGrid() {
      // The grid is given this window as its ListingFilterable, so its filter fields call back
      // into filterUpdated and filterRemoved.
      this.grid = new FilterGrid(this);
      this.grid.setSizeFull();
      this.grid.setDataProvider(this.dataProvider);
      this.grid.setSelectionMode(Grid.SelectionMode.MULTI);
      // Re-evaluated on every selection change, so deselecting the last row disables the choose
      // button again.
      this.grid.addSelectionListener((SelectionListener & Serializable) (event) -> {
         this.getButtons().get(0).setEnabled(!event.getAllSelectedItems().isEmpty());
      });
      this.addColumns();
      // Filter fields are configured only for the "name" and "code" column ids given in
      // addColumns.
      this.grid.addFilters(new FilterConfiguration[]{(new FilterConfiguration.Builder()).columnId("name").create(), (new FilterConfiguration.Builder()).columnId("code").create()});
      this.layout.addComponent(this.grid);
   }

   private void addColumns() {
      this.grid.addColumn(AttributeSelectWindow.MpAttribute::getName).setCaption(Messages.message("test.designer.attribute.window.name")).setExpandRatio(6).setId("name");
      this.grid.addColumn(AttributeSelectWindow.MpAttribute::getCode).setCaption(Messages.message("test.designer.attribute.window.code")).setExpandRatio(4).setId("code");
   }

   private ListDataProvider<AttributeSelectWindow.MpAttribute> createDataProvider() {
      return new ListDataProvider(this.attributes.stream().map((attribute) -> {
         return new AttributeSelectWindow.MpAttribute(attribute);
      }).collect(Collectors.toList()));
   }

   List<HyperonDomainAttribute> getSelectedAttributes() {
      // The raw List cast only turns the stream's result into the declared
      // List<HyperonDomainAttribute>.
      return (List)this.grid.getSelectedItems().stream().map(AttributeSelectWindow.MpAttribute::getAttribute).collect(Collectors.toList());
   }

   public void filterUpdated(String filterPropertyId, PropertyFilterable<?> propertyFilterable) {
      this.filter();
   }

   public void filterRemoved(String filterPropertyId) {
      this.filter();
   }

   private void filter() {
      // The predicate reads the current filter values each time it runs, so both filters always
      // combine. Matching is a case-insensitive substring test: a name filter "ab" keeps the name
      // "XAB1", and an empty or null filter keeps every row.
      this.dataProvider.clearFilters();
      this.dataProvider.setFilter((SerializablePredicate & Serializable)(item) -> {
         AttributeSelectWindow.MpAttribute dto = (AttributeSelectWindow.MpAttribute)item;
         String nameFilter = this.normalizeValue((String)this.grid.getFilterValue("name"));
         String codeFilter = this.normalizeValue((String)this.grid.getFilterValue("code"));
         return this.normalizeValue(dto.getName()).contains(nameFilter) && this.normalizeValue(dto.getCode()).contains(codeFilter);
      });
   }

   private String normalizeValue(String value) {
      // Treats null as the empty string, which every string contains, so a missing filter or
      // missing value never drops a row because of null.
      return value == null ? "" : value.toLowerCase();
   }

   /**
    * Grid row wrapper that fixes the displayed name and code when it is built and keeps the
    * original attribute so the selection can be mapped back.
    */
   private class MpAttribute {
      private final int id;
      private final String name;
      private final String code;
      private final HyperonDomainAttribute attribute;

      MpAttribute(HyperonDomainAttribute attribute) {
         this.attribute = attribute;
         this.id = attribute.getId();
         this.name = MpElementDecorator.AttributeDecorator.attributeCodeResolver(attribute);
         // Joins the raw type and raw value with one space; string concatenation renders a null
         // part as "null".
         this.code = attribute.getRawType() + " " + attribute.getRawValue();
      }

      public int getId() {
         return this.id;
      }

      public String getName() {
         return this.name;
      }

      public String getCode() {
         return this.code;
      }

      public HyperonDomainAttribute getAttribute() {
         return this.attribute;
      }
   }
}
