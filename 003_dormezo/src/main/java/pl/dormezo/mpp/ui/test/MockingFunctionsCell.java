/*
 * Builds the value cell of each test parameter row in the test case designer table. Sandbox
 * arguments and function arguments of a non-complex data type get the table's ordinary editing
 * component, and text fields of function arguments also get a literal-value prompt. Function
 * arguments of a complex type instead get a filterable combo box of mocking function names, bound
 * to the row's parameter.value property, plus a button that navigates to the chosen function. The
 * presenter supplies the function list and handles navigation and the creation of new mocking
 * functions, while the shared BeanContainer holds the row beans that the cells read and write.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanContainer;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Table;
import com.vaadin.v7.ui.TextField;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.mp.test.arguments.SandboxArgument;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIToolKit;

/**
 * Class generating and handling cell of mocking functions for each argument in table of Test Parameter.
 *
 */
public class MockingFunctionsCell implements Table.ColumnGenerator {

    /**
     * For serialization.
     */
    private static final long serialVersionUID = 3603933129305659773L;

    private final transient TestCaseDesignerPresenter presenter;

    /**
     * This is the container the table displays; rows are looked up in it by itemId, and combo
     * boxes bind to its nested properties.
     */
    private final BeanContainer<String, TestFormProperty> testParametersContainer;

    /**
     * @param presenter presenter
     */
    MockingFunctionsCell(TestCaseDesignerPresenter presenter, BeanContainer<String, TestFormProperty> testParametersContainer) {
        this.presenter = presenter;

        this.testParametersContainer = testParametersContainer;
    }

    /**
     * Generate standard cell for sandbox arguments and function simple type and complex cell function for function complex type.
     */
    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        // The row bean decides which kind of cell is produced.
        TestFormProperty bean = testParametersContainer.getItem(itemId).getBean();

        if (sandboxArgumentOrFunctionSimpleType(bean)) {
            // Precondition: source must be a TestCaseDesignerView.TestParameterTable, otherwise
            // this cast throws.
            Object ret = ((TestCaseDesignerView.TestParameterTable) source).getPropertyValue(itemId, columnId,
                    source.getContainerProperty(itemId, columnId));
            setInputPromptForSimpleValue(ret, bean.getParameter());
            return ret;
        }

        // for functions with complex type
        BeanItemContainer<String> functionsContainer = new BeanItemContainer<>(String.class, presenter.getMockingFunctions());

        // A stored value that is missing from the presenter's list is added so the combo can still
        // display the current selection; null is skipped because it stands for no selection.
        if (!functionsContainer.containsId(bean.getParameter().getValue()) && bean.getParameter().getValue() != null) {
            functionsContainer.addBean(bean.getParameter().getValue());
        }

        // Only non-sandbox parameters reach this branch, and sandboxArgumentOrFunctionSimpleType
        // has already cast them the same way.
        ComboBox combo = getFunctionsComboBox(itemId, functionsContainer, (FunctionArgumentValueSource) bean.getParameter());
        Button goToFunction = getGoToFunctionButton(combo);

        HorizontalLayout ret = new HorizontalLayout(combo, goToFunction);
        ret.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // The combo takes all the space left beside the button.
        ret.setExpandRatio(combo, 100.0f);

        return ret;
    }

    private Button getGoToFunctionButton(ComboBox combo) {
        Button goToFunction = UIToolKit.newNativeButton().withIconOnly(UITheme.ICON_BULLET_GO)
                .withToolTip(Messages.message("test.designer.goToFunction"))
                .withClickListener(new Button.ClickListener() {

                    private static final long serialVersionUID = 5281754568767732737L;

                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        // Navigates by the function name currently held by the combo.
                        presenter.navigateToFunction((String) combo.getValue());
                    }
                }).build();
        // The button is enabled only while a function is selected, both at creation and after each
        // value change.
        goToFunction.setEnabled(combo.getValue() != null);
        combo.addValueChangeListener(new Property.ValueChangeListener() {
            private static final long serialVersionUID = 6276949203281584825L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                goToFunction.setEnabled(event.getProperty().getValue() != null);
            }
        });
        return goToFunction;
    }

    private ComboBox getFunctionsComboBox(Object itemId, BeanItemContainer<String> functionsContainer,
                                          final FunctionArgumentValueSource parameter) {
        ComboBox ret = new ComboBox(null, functionsContainer);
        ret.setFilteringMode(FilteringMode.CONTAINS);
        // If the function list contains NEW_FUNCTION_STRING, that entry is shown with an add icon.
        ret.setItemIcon(presenter.NEW_FUNCTION_STRING, UITheme.ICON_ADD);
        ret.setInputPrompt(Messages.message("test.designer.selectMockingFunction"));
        // Binding to the nested property writes each selection straight into the row bean's
        // parameter value.
        ret.setPropertyDataSource(testParametersContainer.getContainerProperty(itemId, "parameter.value"));
        ret.setNullSelectionAllowed(true);
        // Text input combined with CONTAINS filtering lets the user type any part of a name to
        // narrow the list.
        ret.setTextInputAllowed(true);
        ret.setWidth(100, Sizeable.Unit.PERCENTAGE);

        ret.addValueChangeListener(new Property.ValueChangeListener() {

            private static final long serialVersionUID = -391311280614216652L;

            @Override
            public void valueChange(Property.ValueChangeEvent event
            ) {
                // Choosing the NEW_FUNCTION_STRING entry asks the presenter to create a mocking
                // function for this parameter; any other value only updates the bound property.
                if (presenter.NEW_FUNCTION_STRING.equals(event.getProperty().getValue())) {
                    presenter.newMockingFunctionFor(parameter);
                }
            }
        });
        return ret;
    }

    private void setInputPromptForSimpleValue(Object component, TestArgument parameter) {
        // Only text fields of function arguments get the prompt; sandbox arguments and other
        // components are left unchanged.
        if (component instanceof TextField && parameter instanceof FunctionArgumentValueSource) {
            ((TextField) component).setInputPrompt(Messages.message("test.designer.enterLiteralValue"));
        }
    }

    private boolean sandboxArgumentOrFunctionSimpleType(TestFormProperty bean) {
        // if instance of SandboxArgument return true
        if (bean.getParameter() instanceof SandboxArgument)
            return true;
        // if not instance of SandboxArgument check function simple type
        FunctionArgumentValueSource arg = (FunctionArgumentValueSource) bean.getParameter();
        // A parameter that is not a SandboxArgument must be a FunctionArgumentValueSource, or the
        // cast above throws; it counts as simple when its formal argument's data type is not in
        // getComplexTypes.
        return !FunctionArgumentDataType.getComplexTypes().contains(arg.getFormalArgument().getDataType());
    }

}
