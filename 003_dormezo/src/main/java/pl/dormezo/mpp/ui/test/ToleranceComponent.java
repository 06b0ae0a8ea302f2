/*
 * Lets the user pick a verification type from a combo box and enter a numeric tolerance in a text
 * field beside it. A listener on the combo box enables the text field only for types for which
 * VerificationType.isToleranceActive is true; for any other type it disables and clears the field.
 * The validator rejects non-blank text that BigDecimalValidator does not accept.
 * getSimulationTolerance combines both controls into a SimulationTolerance, or returns null.
 */
package pl.dormezo.mpp.ui.test;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CustomComponent;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.AbstractSelect;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.TextField;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.service.test.SimulationTolerance;
import pl.dormezo.mpp.mp.service.test.TestCaseReaderWriterConfig.VerificationType;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.utils.BigDecimalValidator;

/**
 * Tolerance component. Used to set verification type and tolerance for simulation test.
 *
 */
class ToleranceComponent extends CustomComponent {

    private static final long serialVersionUID = -1690089043099668298L;

    private HorizontalLayout verifyLayout;
    private ComboBox verificationType;
    private TextField toleranceField;

    ToleranceComponent() {
        // createComponent builds verifyLayout, so it must run before setCompositionRoot receives
        // it.
        createComponent();
        setCompositionRoot(verifyLayout);
    }

    private void createComponent() {
        verifyLayout = new HorizontalLayout();
        verifyLayout.setSpacing(true);

        verificationType = new ComboBox();
        verificationType.setWidth(200f, Sizeable.Unit.PIXELS);
        verificationType.setNullSelectionAllowed(false);
        // Each enum constant becomes an item, with its caption taken from Messages.enumMessage
        // instead of toString.
        for (VerificationType type : VerificationType.values()) {
            verificationType.addItem(type);
            verificationType.setData(type);
            verificationType.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);
            verificationType.setItemCaption(type, Messages.enumMessage(type));
        }
        // The initial value is set before the listener is attached, so the listener does not fire
        // here, while toleranceField is still unassigned.
        verificationType.setValue(VerificationType.NO_TOLERANCE);
        verificationType.addValueChangeListener(new Property.ValueChangeListener() {

            private static final long serialVersionUID = 7239128509592209465L;

            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                VerificationType type = (VerificationType) verificationType.getValue();
                if (VerificationType.isToleranceActive(type)) {
                    toleranceField.setEnabled(true);
                } else {
                    toleranceField.setEnabled(false);
                    // Clearing the field means a tolerance typed for a previous type cannot reach
                    // getSimulationTolerance or fail validation after switching.
                    toleranceField.setValue(null);
                }
            }
        });
        verifyLayout.addComponent(verificationType);
        verifyLayout.setComponentAlignment(verificationType, Alignment.TOP_LEFT);

        toleranceField = new TextField();
        toleranceField.setNullRepresentation("");
        toleranceField.addValidator(new Validator() {

            private static final long serialVersionUID = 2346105829409355117L;

            @Override
            public void validate(Object value) {
                // Blank text passes, so an empty field is valid. For example, "abc" throws with
                // the common.notNumber message, while "" does not.
                if (StringUtils.isNotBlank((String) value)
                        && !BigDecimalValidator.isValid((String) value)) {
                    throw new InvalidValueException(Messages.validationMessage("common.notNumber"));
                }
            }
        });
        // The field starts disabled; only the listener re-enables it when a tolerance-active type
        // is chosen.
        toleranceField.setEnabled(false);
        verifyLayout.addComponent(toleranceField);
        verifyLayout.setComponentAlignment(toleranceField, Alignment.TOP_LEFT);
    }

    /**
     * Return the tolerance validation result. Automatically validate the value.
     *
     * @return true if tolerance validation passed.
     */
    boolean isValidTolerance() {
        // Turning validation visibility on makes the field show its error indicator when isValid
        // fails.
        toleranceField.setValidationVisible(true);
        return toleranceField.isValid();
    }

    /**
     * Return information about verification status. Returns <code>false</code> if <code>NONE</code> is choosen .
     * @return true if verification is active(not <code>NONE</code>)
     */
    boolean isVerificationActive() {
        // Only NONE counts as inactive; NO_TOLERANCE still counts as active verification.
        return verificationType.getValue() != VerificationType.NONE;
    }

    /**
     * Creates {@link SimulationTolerance} for current component state.
     *
     * If tolerance field is blank and {@link VerificationType} requires tolerance value the method returns <code>null</code>.
     *
     * @return {@link SimulationTolerance}
     */
    SimulationTolerance getSimulationTolerance() {
        // Null is returned both when the type does not use a tolerance and when the field is
        // blank. For example, a tolerance-active type with "0.5" yields a SimulationTolerance
        // built from BigDecimalValidator.parse("0.5") and that type.
        return VerificationType.isToleranceActive((VerificationType) verificationType.getValue()) &&
                StringUtils.isNotBlank(toleranceField.getValue()) ?
                new SimulationTolerance(BigDecimalValidator.parse(toleranceField.getValue()), (VerificationType) verificationType.getValue()) :
                null;
    }

    void setVerificationType(VerificationType verificationType) {
        // Setting the type fires the listener, which clears the tolerance field for types without
        // a tolerance, so call this before setToleranceField when restoring both values.
        this.verificationType.setValue(verificationType);
    }

    void setToleranceField(String tolerance) {
        this.toleranceField.setValue(tolerance);
    }

    VerificationType getVerificationType() {
        return (VerificationType) verificationType.getValue();
    }

    String getTolerance() {
        return toleranceField.getValue();
    }
}
