package pl.dormezo.mpp.ui.test;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CustomComponent;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;

import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.ui.Messages;

/**
 * Row with a fixed-width label and a small combo box listing every ColumnDelimiter value. The
 * combo starts on COMMA, and each later change is passed to the presenter's updateColumnDelimiter.
 * getSelectedDelimiter lets the owner read the current choice directly.
 */
class ColumnDelimiterComponent extends CustomComponent {

   private HorizontalLayout rootLayout;
   private ComboBox delimiterComboBox;
   private transient TestCaseDesignerPresenter presenter;

   ColumnDelimiterComponent(TestCaseDesignerPresenter presenter) {
      this.presenter = presenter;
      this.createComponent();
      this.setCompositionRoot(this.rootLayout);
   }

   private void createComponent() {
      this.rootLayout = new HorizontalLayout();
      this.rootLayout.setSpacing(true);
      this.rootLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
      this.rootLayout.addComponent(this.createInfoLabel());
      this.delimiterComboBox = this.createDelimiterCombo();
      this.rootLayout.addComponent(this.delimiterComboBox);
   }

   private ComboBox createDelimiterCombo() {
      final ComboBox comboBox = new ComboBox();
      // With null selection turned off the user cannot clear the combo, so after the default is
      // set the value stays on one of the delimiters.
      comboBox.setNullSelectionAllowed(false);
      BeanItemContainer<ColumnDelimiter> container = new BeanItemContainer<>(ColumnDelimiter.class);
      for (ColumnDelimiter delimiter : ColumnDelimiter.values()) {
         container.addItem(delimiter);
      }
      comboBox.setContainerDataSource(container);
      // Item captions come from each enum constant's "delimiter" bean property.
      comboBox.setItemCaptionPropertyId("delimiter");
      // The default is set before the listener is added, so the presenter is not notified of the
      // initial COMMA and only hears about later user changes.
      comboBox.setValue(ColumnDelimiter.COMMA);
      comboBox.setWidth(50, Sizeable.Unit.PIXELS);
      comboBox.addValueChangeListener(new Property.ValueChangeListener() {
         @Override
         public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
            presenter.updateColumnDelimiter((ColumnDelimiter) comboBox.getValue());
         }
      });
      return comboBox;
   }

   private Label createInfoLabel() {
      Label label = new Label(Messages.message("test.runner.columnDelimiter"));
      label.setWidth(150, Sizeable.Unit.PIXELS);
      return label;
   }

   ColumnDelimiter getSelectedDelimiter() {
      return (ColumnDelimiter) this.delimiterComboBox.getValue();
   }
}
