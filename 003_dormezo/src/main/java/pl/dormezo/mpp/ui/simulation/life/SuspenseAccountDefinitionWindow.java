/*
 * Dialog for editing one suspense account definition: a name, plus two editable tables. One table
 * splits the account across funds by percentage and the other lists declared payments. Rows are
 * kept as PaymentDefinitionRow and FundDefinitionRow beans in BeanItemContainers. setModel turns
 * the definition into rows, and updateModel turns the rows back into fund and payment definitions,
 * converting between stored fractions and shown percentages. ColumnAndFieldGenerator builds the
 * combo boxes, number fields and delete buttons for both tables. On accept the edited definition
 * goes to the presenter, which adds it to the simulation parameters when it is not already there.
 */
package pl.dormezo.mpp.ui.simulation.life;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

import pl.dormezo.hyperon.mp.simulation.life.invest.params.Frequency;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.FundDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.PaymentDefinition;
import pl.dormezo.hyperon.mp.simulation.life.invest.params.SuspenseAccountDefinition;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.sandbox.form.TableFieldFactory;
import pl.dormezo.mpp.util.ui.StringToBigDecimalConverter;

/**.
 *
 * Formularz definiowania rozbicie rachunku zawieszonego na określone fundusze.
 *
 */
public class SuspenseAccountDefinitionWindow extends DialogBox.AcceptCancelDialogBox {

    private static final long serialVersionUID = 1L;

    /**
     * Scale factor between the fraction stored in FundDefinition and the percentage shown in the
     * split column.
     */
    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * Pattern of the converter used for BigDecimal cells such as amount and split.
     */
    private static final String NUMBER_PATTERN = "0.00";

    /**
     * Id of the generated column that holds a delete button in both tables.
     */
    private static final String ACTIONS = "actions";

    /**
     * TYPE, SOURCE and AMOUNT match PaymentDefinitionRow bean property names, so they also serve
     * as container property ids; renaming either side breaks the columns.
     */
    private static final String AMOUNT = "amount";

    private static final String SOURCE = "source";

    private static final String TYPE = "type";

    private TextField nameField;

    private transient LifeSimulationPresenter presenter;

    private transient SuspenseAccountDefinition definition;

    private Table paymentsTable;

    private BeanItemContainer<PaymentDefinitionRow> paymentDefinitionContainer;

    private BeanItemContainer<FundDefinitionRow> fundDefinitionContainer;

    /**
     * Fund rows indexed by position as [code, name, short name], loaded once in the constructor.
     * They feed the fund code combo and the name lookup in updateModel.
     */
    private List<String[]> funds;

    private StringToBigDecimalConverter numberConverter;

    /**
     * setModel runs before funds is loaded and writes to nameField and both containers, so it
     * needs initBodyComponent to have run by this point.
     */
    SuspenseAccountDefinitionWindow(LifeSimulationPresenter presenter, SuspenseAccountDefinition definition) {
        setCaption(definition.getName());
        this.presenter = presenter;
        setModel(definition);
        funds = presenter.getAllFundsData();
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth("600px");
        setHeight("540px");
    }

    @Override
    protected Component initBodyComponent() {
        // Created here so that number fields built later by the field factory can use it.
        numberConverter = new StringToBigDecimalConverter(NUMBER_PATTERN);
        ColumnAndFieldGenerator columnAndFieldGenerator = new ColumnAndFieldGenerator();

        // One column and eight rows: label, name, label, add button, fund table, label, add
        // button, payment table. Rows 4 and 7, the two tables, share the spare height equally.
        GridLayout container = new GridLayout(1, 8);
        container.setColumnExpandRatio(0, 0.25f);
        container.setColumnExpandRatio(1, 0.75f);
        container.setRowExpandRatio(4, 0.4f);
        container.setRowExpandRatio(7, 0.4f);
        container.setSizeFull();
        container.setSpacing(true);

        container.addComponent(UIToolKit.createSectionLabel(Messages.message("simulation.life.suspenseAccount.name")), 0, 0);

        nameField = new TextField();
        container.addComponent(nameField, 0, 1);
        nameField.setWidth("100%");
        nameField.setNullRepresentation("");

        container.addComponent(UIToolKit.createSectionLabel(Messages.message("simulation.life.suspenseAccount.split")), 0, 2);

        container.addComponent(UIToolKit.newButton()
                .withCaption(Messages.message("common.add"))
                .withIcon(UITheme.ICON_ADD)
                .withFixedWidth()
                .withClickListener(new Button.ClickListener() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        // A new fund row starts with no code, no name and a split of zero.
                        fundDefinitionContainer.addBean(new FundDefinitionRow());
                    }
                }).build(), 0, 3);

        // Only code and split are shown. The row's name stays in the bean and is filled in by
        // updateModel.
        fundDefinitionContainer = new BeanItemContainer<>(FundDefinitionRow.class);
        Table fundDefinitionTable = UIToolKit
                .newTable()
                .withContainer(fundDefinitionContainer, "code", "split")
                .withColumn("code", -1, null)
                .withColumn("split", 100, null)
                .withColumn(ACTIONS, 30, columnAndFieldGenerator, "table.column.actions")
                .build();
        // The same generator acts as field factory for editable cells and as generator of the
        // actions column.
        fundDefinitionTable.setTableFieldFactory(columnAndFieldGenerator);
        fundDefinitionTable.setEditable(true);
        fundDefinitionTable.addStyleName("edit-mode");
        container.addComponent(fundDefinitionTable, 0, 4);

        container.addComponent(UIToolKit.createSectionLabel(Messages.message("simulation.life.suspenseAccount.declaredPayments")), 0, 5);

        container.addComponent(UIToolKit.newButton()
                .withCaption(Messages.message("common.add"))
                .withIcon(UITheme.ICON_ADD)
                .withFixedWidth()
                .withClickListener(new Button.ClickListener() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        // A new payment row has no type, source PREMIUM and amount zero.
                        paymentsTable.addItem(new PaymentDefinitionRow());
                    }
                }).build(), 0, 6);

        paymentDefinitionContainer = new BeanItemContainer<>(PaymentDefinitionRow.class);
        paymentsTable = UIToolKit
                .newTable()
                .withContainer(paymentDefinitionContainer, TYPE, SOURCE, AMOUNT)
                .withColumn(TYPE, -1, null)
                .withColumn(SOURCE, 150, null)
                .withColumn(AMOUNT, 100, null)
                .withColumn(ACTIONS, 30, columnAndFieldGenerator, "table.column.actions")
                .build();
        paymentsTable.setTableFieldFactory(columnAndFieldGenerator);
        paymentsTable.setEditable(true);
        paymentsTable.addStyleName("edit-mode");
        container.addComponent(paymentsTable, 0, 7);

        return container;
    }

    public class ColumnAndFieldGenerator extends TableFieldFactory implements Table.ColumnGenerator {

        private static final long serialVersionUID = 1L;

        @Override
        public Field<?> createField(Container container, Object itemId, Object propertyId, Component uiContext) {
            Property<?> property = container.getContainerProperty(itemId, propertyId);

            // The type combo holds one item per Frequency name with a localized label. Typed
            // values are allowed, and a string of digits is later read as the month number of an
            // irregular payment.
            if (TYPE.equals(propertyId) && (itemId instanceof PaymentDefinitionRow)) {
                String value = (String)property.getValue();

                ComboBox comboField = new ComboBox();
                comboField.setFilteringMode(FilteringMode.CONTAINS);
                comboField.setNewItemsAllowed(true);
                comboField.setContainerDataSource(null);
                comboField.addContainerProperty("label", String.class, "");
                comboField.setItemCaptionPropertyId("label");

                for (Frequency option : Frequency.values()) {
                    Item item = comboField.addItem(option.name());
                    item.getItemProperty("label").setValue(Messages.enumMessage(option));
                }

                // A stored type that is not a Frequency name, such as month number "12", is added
                // as its own item so the cell still shows it.
                if (StringUtils.isNotEmpty(value) && comboField.getItem(value) == null) {
                    Item item = comboField.addItem(value);
                    item.getItemProperty("label").setValue(value);
                }
                comboField.setImmediate(true);

                configureCreatedFieldProperties(comboField, property);
                return comboField;
            }

            if (SOURCE.equals(propertyId) && (itemId instanceof PaymentDefinitionRow)) {
                ComboBox comboField = new ComboBox();
                comboField.setFilteringMode(FilteringMode.CONTAINS);
                comboField.setContainerDataSource(null);
                comboField.addContainerProperty("label", String.class, "");
                comboField.setItemCaptionPropertyId("label");

                // Three fixed source codes with localized labels. A row's existing source outside
                // them is added so it stays visible and selectable.
                comboField.addItem("PREMIUM").getItemProperty("label").setValue(Messages.message("premium"));
                comboField.addItem("AVC").getItemProperty("label").setValue(Messages.message("additionalVoluntaryContribution"));
                comboField.addItem("PS").getItemProperty("label").setValue(Messages.message("profitSharing"));

                String paymentSource = ((PaymentDefinitionRow)itemId).getSource();
                if (paymentSource != null && !comboField.getItemIds().contains(paymentSource)) {
                    comboField.addItem(paymentSource).getItemProperty("label").setValue(paymentSource);
                }

                comboField.setNewItemsAllowed(true);

                configureCreatedFieldProperties(comboField, property);
                return comboField;
            }

            // The fund code combo lists the loaded funds by code, labelled with the code and both
            // names.
            if ("code".equals(propertyId) && (itemId instanceof FundDefinitionRow)) {
                ComboBox comboField = new ComboBox();
                comboField.setFilteringMode(FilteringMode.CONTAINS);
                comboField.setContainerDataSource(null);
                comboField.addContainerProperty("label", String.class, "");
                comboField.setItemCaptionPropertyId("label");

                addFunds(comboField);

                configureCreatedFieldProperties(comboField, property);
                return comboField;
            }

            // Any other BigDecimal property, such as split or amount, gets a text field using the
            // "0.00" converter. The cast expects the base factory to return a TextField for it.
            if (property.getType() == BigDecimal.class) {
                TextField tf = (TextField) super.createField(container, itemId, propertyId, uiContext);
                tf.setConverter(numberConverter);
                return tf;
            }

            return super.createField(container, itemId, propertyId, uiContext);
        }

        /**
         * With null or empty funds the combo stays empty. The first entry for each code wins, so
         * two entries with code F1 give one item labelled from the first.
         */
        private void addFunds(ComboBox comboField) {
            if (CollectionUtils.isNotEmpty(funds)) {
                Set<String> ids = new HashSet<>();
                for (String[] fund : funds) {
                    if (!ids.contains(fund[0])) {
                        Item item = comboField.addItem(fund[0]);
                        String label = createFundLabel(fund);
                        item.getItemProperty("label").setValue(label);
                    }
                    ids.add(fund[0]);
                }
            }
        }

        public String createFundLabel(String[] fund) {
            String id = fund[0];
            String pelnaNazwa = fund[1];
            String krotkaNazwa = fund[2];
            // For example ["F1", "Fund A", "FA"] gives "F1 Fund A (FA)".
            return String.format("%s %s (%s)", id, pelnaNazwa, krotkaNazwa);
        }

        @Override
        public Object generateCell(Table source, final Object itemId, Object columnId) {
            // Only the actions column is generated here; any other column id gets null.
            if (ACTIONS.equals(columnId)) {
                HorizontalLayout container = new HorizontalLayout();

                container.addComponent(UIToolKit.newNativeButton()
                        .withIconOnly(UITheme.ICON_DELETE)
                        .withToolTip(Messages.message("common.remove"))
                        .withClickListener(new Button.ClickListener() {

                            private static final long serialVersionUID = 1L;

                            @Override
                            public void buttonClick(Button.ClickEvent event) {
                                // Both tables share this generator, so the row's class decides
                                // which container the row is removed from.
                                if (itemId instanceof FundDefinitionRow) {
                                    fundDefinitionContainer.removeItem(itemId);
                                } else {
                                    paymentDefinitionContainer.removeItem(itemId);
                                }
                            }
                        }).build());
                return container;
            }

            return null;
        }
    }

    /**
     * Rows are appended to the containers without clearing them first. Fund splits are converted
     * from stored fractions to percentages, for example 0.25 to 25.00.
     */
    public void setModel(SuspenseAccountDefinition definition) {
        this.definition = definition;
        nameField.setValue(definition.getName());
        for (FundDefinition fundDefinition : definition.getFundDefinitions()) {
            fundDefinitionContainer.addBean(FundDefinitionRow.convertToRow(fundDefinition));
        }

        for (PaymentDefinition paymentDefinition : definition.getPaymentDefinitions()) {
            paymentDefinitionContainer.addBean(PaymentDefinitionRow.convertToRow(paymentDefinition));
        }
    }

    public void updateModel() {
        // Writes the edited values back into the same definition object the window was opened
        // with.
        definition.setName(nameField.getValue());

        // Each pass rebuilds the fund definitions from the current rows, so removed rows are
        // dropped and the new list replaces the old one.
        List<FundDefinition> fundDefinitions = new ArrayList<>();
        // The fund name is taken from the current fund data by code. When the code is not found,
        // or the funds parameter has no data, the row keeps the name it was loaded with, or null
        // for a newly added row.
        for (FundDefinitionRow row : fundDefinitionContainer.getItemIds()) {
            for (String[] fund : funds == null ? Collections.<String[]>emptyList() : funds) {
                if (fund[0].equals(row.getCode())) {
                    row.setName(fund[1]);
                    break;
                }
            }
            fundDefinitions.add(FundDefinitionRow.convertToDefinition(row));
        }
        // The rebuilt list of fund definitions replaces the definition's previous list in a single
        // call.
        definition.withFundDefinitions(fundDefinitions);

        List<PaymentDefinition> paymentDefinitions = new ArrayList<>();
        for (PaymentDefinitionRow row : paymentDefinitionContainer.getItemIds()) {
            paymentDefinitions.add(PaymentDefinitionRow.convertToDefinition(row));
        }
        definition.withPaymentDefinitions(paymentDefinitions);

        // The definition was changed in place. If the presenter already holds it the edits are
        // already in the parameters, otherwise it is added; the table is redrawn either way.
        presenter.addSuspenseAccountDefinitionIfNeed(definition);
    }

    @Override
    public void accept() {
        // Model update runs before close, so values typed in the fields are stored before the
        // dialog goes away.
        updateModel();
        close();
    }

    //
    // inner classes
    //

    public static class PaymentDefinitionRow implements Serializable {

        private static final long serialVersionUID = 1L;

        private String type;

        /**
         * New rows start from source PREMIUM and amount zero, while type stays null until one is
         * picked.
         */
        private String source = "PREMIUM";

        private BigDecimal amount = BigDecimal.ZERO;

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public static PaymentDefinitionRow convertToRow(PaymentDefinition definition) {
            PaymentDefinitionRow row = new PaymentDefinitionRow();
            row.setAmount(definition.getAmount());
            row.setSource(definition.getPaymentSource());
            // An irregular payment is shown by its month number ("0" if none) and a regular one by
            // its frequency name ("" if none). convertToDefinition uses this to tell them apart
            // again.
            if (definition instanceof PaymentDefinition.IrregularPaymentDefinition) {
                PaymentDefinition.IrregularPaymentDefinition iDefinition = (PaymentDefinition.IrregularPaymentDefinition)definition;
                Integer mn = iDefinition.getMonthNumber();
                row.setType(mn == null ? "0" : mn.toString());
            } else {
                PaymentDefinition.RegularPaymentDefinition rdefinition = (PaymentDefinition.RegularPaymentDefinition) definition;
                Frequency freq = rdefinition.getFrequency();
                row.setType(freq==null ? "" : freq.name());
            }

            return row;
        }

        public static PaymentDefinition convertToDefinition(PaymentDefinitionRow row) {
            PaymentDefinition o;
            // isDigits is false for null, empty or signed text, so a row with no type, or "-1",
            // goes to the regular branch. "12" becomes an irregular payment in month 12. A digit
            // string too large for int becomes 0 through toInt.
            if (NumberUtils.isDigits(row.getType())) {
                o = new PaymentDefinition.IrregularPaymentDefinition(NumberUtils.toInt(row.getType()));
            } else {
                o = new PaymentDefinition.RegularPaymentDefinition(Frequency.valueOf(row.getType(), Frequency.XP_0));
            }
            o.setPaymentSource(row.getSource());
            o.setAmount(row.getAmount());
            return o;
        }
    }

    public static class FundDefinitionRow implements Serializable {

        private static final long serialVersionUID = 1L;

        private String code;

        /**
         * While the row is edited, the split is held as a percentage, not as the stored fraction.
         */
        private BigDecimal split = BigDecimal.ZERO;

        private String name;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public BigDecimal getSplit() {
            return split;
        }

        public void setSplit(BigDecimal split) {
            this.split = split;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public static FundDefinitionRow convertToRow(FundDefinition definition) {
            FundDefinitionRow row = new FundDefinitionRow();
            row.setCode(definition.getCode());
            // The stored fraction is shown as a percentage at scale 2.
            row.setSplit(convertToPercent(definition.getSplit()));
            row.setName(definition.getName());
            return row;
        }

        public static FundDefinition convertToDefinition(FundDefinitionRow row) {
            // Each fund definition is built with type "FUND" and with the split turned back into a
            // fraction.
            return new FundDefinition(row.getCode(), "FUND", convertFromPercent(row.getSplit()), row.getName());
        }
    }

    /**
     * Divides by 100 exactly, e.g. 25 becomes 0.25 and 12.5 becomes 0.125.
     */
    public static BigDecimal convertFromPercent(final BigDecimal value) {
        // Dividing by 100 always gives a terminating decimal, so divide without a MathContext does
        // not throw here; value must not be null.
        return value.divide(ONE_HUNDRED);
    }

    /**
     * Shows a stored fraction as a percentage at scale 2, e.g. 0.25 becomes 25.00. A round trip is
     * exact for a fraction of up to four decimals: 0.125 becomes 12.50, which converts back to
     * 0.125.
     */
    public static BigDecimal convertToPercent(final BigDecimal value) {
        // Beyond four decimals the shown value is rounded, so 0.123456 shows as 12.35 and saves
        // back as 0.1235.
        return value.multiply(ONE_HUNDRED).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

}
