/*
 * Chooses the component that shows one test result value. ERROR results get an error label, a null
 * or empty value gets a not-found label, a ParamValue with rows gets a parameter grid, and any
 * other value gets a function-result component. generateComponent tests these cases in that order,
 * so an ERROR result is shown as an error even when it carries a value. Grids and function results
 * are built by ResultComponentFactory with the maximum table height, and only the grid path
 * receives the parameter definition.
 */
package pl.dormezo.mpp.ui.test.results;

import com.vaadin.ui.Component;
import com.vaadin.v7.ui.Label;

import java.util.List;

import org.tordetra.engine.core.output.MultiValue;
import org.tordetra.engine.core.output.ParamValue;

import pl.dormezo.hyperon.runtime.core.EmptyParamValue;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.test.TestElementResult;
import pl.dormezo.mpp.mp.test.TestResultType;
import pl.dormezo.mpp.ui.Messages;

public class TestElementResultView {

    private final TestElementResult testResult;
    private final ParameterDto parameterDefinition;
    /**
     * Passed unchanged to both ResultComponentFactory calls.
     */
    private final int maxTableHeightInRows;

    public TestElementResultView(TestElementResult testResult, int maxTableHeightInRows) {
        // Leaves parameterDefinition null, and that null reaches createParameterResultComponent on
        // the grid path.
        this(testResult, null, maxTableHeightInRows);
    }

    public TestElementResultView(TestElementResult testResult, ParameterDto parameterDefinition, int maxTableHeightInRows) {
        this.testResult = testResult;
        this.parameterDefinition = parameterDefinition;
        this.maxTableHeightInRows = maxTableHeightInRows;
    }

    public Component generateComponent() {
        Object resultValue = testResult.getResultValue();

        if (testResult.getResultType() == TestResultType.ERROR) {
            return createErrorLabel(testResult.getResultType());
        }

        // Null and EmptyParamValue get the unstyled test.runner.table.notfound label. A ParamValue
        // of size 0 instead gets the styled test.designer.valueNotFound label.
        if (resultValue == null || resultValue instanceof EmptyParamValue) {
            return createValueNotFoundLabel();
        }

        if (resultValue instanceof ParamValue) {
            ParamValue paramValue = (ParamValue) resultValue;
            if (paramValue.size() == 0) {
                return createValueNotFoundResultLabel();
            }
            return addMultiValuesGrid(paramValue.rows());
        }

        return renderFunctionResult(resultValue);
    }

    private Label createErrorLabel(TestResultType resultType) {
        // The text is the enum's toString(), not a localized message, unlike the other labels
        // here.
        Label errorLabel = new Label(resultType.toString());
        errorLabel.setStyleName("testResult-error");
        return errorLabel;
    }

    private Label createValueNotFoundResultLabel() {
        Label errorLabel = new Label(Messages.message("test.designer.valueNotFound"));
        errorLabel.setStyleName("testResult-not-found");
        return errorLabel;
    }

    private Component renderFunctionResult(Object resultValue) {
        return ResultComponentFactory.createFunctionResultComponent(resultValue, maxTableHeightInRows);
    }

    private Component addMultiValuesGrid(List<MultiValue> rowsMultiValues) {
        return ResultComponentFactory.createParameterResultComponent(parameterDefinition, rowsMultiValues, maxTableHeightInRows);
    }

    private Label createValueNotFoundLabel() {
        return new Label(Messages.message("test.runner.table.notfound"));
    }

}
