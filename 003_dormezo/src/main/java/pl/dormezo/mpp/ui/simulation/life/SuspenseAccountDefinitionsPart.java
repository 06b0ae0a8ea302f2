/*
 * Shows a titled Vaadin panel that lists the suspense account definitions held in the presenter's
 * parameters, with an add button above a table that has one edit and one delete button per row.
 * The constructor builds the layout first and then fills the table through refresh, which copies
 * the current definitions into a bean container. The add and edit buttons open a
 * SuspenseAccountDefinitionWindow, and delete hands the row's bean to the presenter. Nothing in
 * this class re-reads the list after those actions; only refresh brings the table in line with the
 * parameters again.
 */
package pl.dormezo.mpp.ui.simulation.life;

import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Notification;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.VerticalLayout;

import pl.dormezo.hyperon.mp.simulation.life.invest.params.PolicyValueSimulationParameters;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SuspenseAccountDefinition;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIToolKit;

public class SuspenseAccountDefinitionsPart extends CustomComponent {

   private static final long serialVersionUID = 1L;
   private AbstractLayout mainLayout;
   private Table suspenseAccountDefinitionsTable;
   private BeanItemContainer<SuspenseAccountDefinition> suspenseAccountDefinitionContainer;
   /**
    * Transient, so Java serialization skips it and the field comes back null after
    * deserialization.
    */
   private transient LifeSimulationPresenter presenter;

   SuspenseAccountDefinitionsPart(String title, LifeSimulationPresenter presenter) {
      // The layout can be built before the presenter is stored because its click listeners read
      // the presenter only when clicked; refresh must come after the assignment because it calls
      // the presenter straight away.
      this.mainLayout = this.buildMainLayout(title);
      this.setCompositionRoot(this.mainLayout);
      this.presenter = presenter;
      this.refresh();
   }

   private AbstractLayout buildMainLayout(String title) {
      this.setSizeFull();
      VerticalLayout container = new VerticalLayout();
      container.setSizeFull();
      container.setSpacing(true);
      if (title != null) {
         container.addComponent(UIToolKit.createSectionLabel(title));
      }

      container.addComponent(UIToolKit.newButton().withCaption(Messages.message("common.add")).withIcon(UITheme.ICON_ADD).withFixedWidth().withClickListener(new Button.ClickListener() {
         private static final long serialVersionUID = 1L;

         public void buttonClick(Button.ClickEvent event) {
            // When the presenter reports invalid parameters, only a warning is shown and no window
            // opens.
            if (SuspenseAccountDefinitionsPart.this.presenter.isInvalidParameter()) {
               Notification.show(Messages.message("simulation.life.validation.noFundsParam"), Notification.Type.WARNING_MESSAGE);
               return;
            }
            new SuspenseAccountDefinitionWindow(SuspenseAccountDefinitionsPart.this.presenter, new SuspenseAccountDefinition()).open();
         }
      }).build());
      // A BeanItemContainer uses each bean itself as its item id, which is why the row buttons can
      // cast itemId straight to SuspenseAccountDefinition.
      this.suspenseAccountDefinitionContainer = new BeanItemContainer(SuspenseAccountDefinition.class);
      this.suspenseAccountDefinitionsTable = UIToolKit.newTable().withContainer(this.suspenseAccountDefinitionContainer, "name").withColumn("name", -1, null).withColumn("actions", 80, new ActionColumnsGenerator(), "table.column.actions").build();
      container.addComponent(this.suspenseAccountDefinitionsTable);
      // An expand ratio of 1 gives the table all the vertical space left after the optional title
      // and the add button.
      container.setExpandRatio(this.suspenseAccountDefinitionsTable, 1.0F);
      return container;
   }

   public void refresh() {
      PolicyValueSimulationParameters params = this.presenter.getParameters();
      // Clearing first keeps the container an exact mirror of the parameters list, so repeated
      // refreshes never stack duplicate rows.
      this.suspenseAccountDefinitionContainer.removeAllItems();
      this.suspenseAccountDefinitionContainer.addAll(params.getSuspenseAccountDefinitions());
   }

   public class ActionColumnsGenerator implements Table.ColumnGenerator {
      private static final long serialVersionUID = 1L;

      public ActionColumnsGenerator() {
      }

      /**
       * Builds the cell content only for the generated "actions" column and returns null for any
       * other column id.
       */
      public Object generateCell(Table source, final Object itemId, Object columnId) {
         if ("actions".equals(columnId)) {
            HorizontalLayout container = new HorizontalLayout();
            container.setSpacing(false);
            container.addComponent(UIToolKit.newNativeButton().withIconOnly(UITheme.ICON_PENCIL).withToolTip(Messages.message("common.edit")).withClickListener(new Button.ClickListener() {
               private static final long serialVersionUID = 1L;

               public void buttonClick(Button.ClickEvent event) {
                  // The window receives the same bean instance the container took from the
                  // parameters list, not a copy made here.
                  new SuspenseAccountDefinitionWindow(SuspenseAccountDefinitionsPart.this.presenter, (SuspenseAccountDefinition)itemId).open();
               }
            }).build());
            container.addComponent(UIToolKit.newNativeButton().withIconOnly(UITheme.ICON_DELETE).withToolTip(Messages.message("common.remove")).withClickListener(new Button.ClickListener() {
               private static final long serialVersionUID = 1L;

               public void buttonClick(Button.ClickEvent event) {
                  SuspenseAccountDefinitionsPart.this.presenter.removeSuspenseAccountDefinition((SuspenseAccountDefinition)itemId);
               }
            }).build());
            return container;
         } else {
            return null;
         }
      }
   }
}
