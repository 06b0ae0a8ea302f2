/*
 * Builds an accordion section for editing a parameter's external data source. It holds a source
 * combo, an auto-refresh checkbox with a period field, and two query text areas. Each control is
 * created once in the constructor and bound through the view's binder to a ParameterDto
 * getter/setter pair, so the binder moves values between the DTO and the fields. refresh() clears
 * the body layout, places the same control instances in two rows, and enables them according to
 * the view's edit mode. The controls must exist before refresh runs, because refresh adds them and
 * reads their values.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import static pl.dormezo.mpp.ui.Messages.message;

import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.util.ui.AccordionSection;

class ExternalSourceComponent extends AccordionSection {
    private ParameterDetailsView view;
    private VerticalLayout rootLayout;
    private ComboBox<String> externalDataSourceCombo;
    private CheckBox autoRefreshCheckBox;
    private TextField autoRefreshTimePeriodTextField;
    private TextArea inMemQueryTextArea;
    private TextArea nonMemQueryTextArea;

    ExternalSourceComponent(ParameterDetailsView view, VerticalLayout body, String caption, boolean showBody) {
        super(body, caption, showBody);
        this.view = view;
        // The same body handed to the superclass is kept here, because refresh rebuilds its
        // content.
        this.rootLayout = body;
        this.setSizeFull();
        // Order matters: the fields are null until createComponents runs, and refresh would then
        // add null components and fail when it reads the checkbox value.
        createComponents();
        refresh();
    }


    private void createComponents() {
        externalDataSourceCombo = createDataSourceCombo();
        // The period field is assigned before the checkbox is built, because the checkbox listener
        // reads this field when any value change fires, including one made by the binder.
        autoRefreshTimePeriodTextField = createRefreshTimeTextField();
        autoRefreshCheckBox = createAutoRefreshCheckBox();
        inMemQueryTextArea = createInMemQueryTextArea();
        nonMemQueryTextArea = createNonMemQueryTextArea();
    }

    private ComboBox<String> createDataSourceCombo() {
        ComboBox<String> externalDatasourceCombo = new ComboBox<>();
        // Empty selection is allowed, so a parameter with no external source shows an empty combo
        // and the user can clear the choice.
        externalDatasourceCombo.setEmptySelectionAllowed(true);
        // The item list is read from the view once, here; refresh reuses this combo and does not
        // reload the items.
        externalDatasourceCombo.setItems(view.getExternalDataSources());
        view.getBinder().forField(externalDatasourceCombo).bind(
                (ValueProvider<ParameterDto, String>) dto -> dto.getExternalDataSource(),
                (Setter<ParameterDto, String>) (dto, value) -> dto.setExternalDataSource(value));
        return externalDatasourceCombo;
    }

    private TextField createRefreshTimeTextField() {
        TextField autoRefreshTimePeriodTextField = new TextField();
        autoRefreshTimePeriodTextField.setPlaceholder(message("parametrization.parameters.external.source.refresh.period.textField"));
        autoRefreshTimePeriodTextField.setDescription(message("parametrization.parameters.external.source.refresh.period.textField.description"));
        // No converter is set, so the period goes between the DTO and the field as the text typed.
        view.getBinder().forField(autoRefreshTimePeriodTextField).bind(
                dto -> dto.getAutoRefreshPeriod(),
                (dto, value) -> dto.setAutoRefreshPeriod(value));
        return autoRefreshTimePeriodTextField;
    }

    private CheckBox createAutoRefreshCheckBox() {
        CheckBox autoRefreshCheckBox = new CheckBox();
        // Keeps the period field enabled only while the checkbox is ticked, whether the user or
        // the binder changes the value.
        autoRefreshCheckBox.addValueChangeListener(
                (HasValue.ValueChangeListener<Boolean>) event -> autoRefreshTimePeriodTextField.setEnabled(event.getValue()));
        view.getBinder().forField(autoRefreshCheckBox).bind(
                (ValueProvider<ParameterDto, Boolean>) dto -> dto.isAutoRefresh(),
                (Setter<ParameterDto, Boolean>) (dto, value) -> dto.setAutoRefresh(value));
        return autoRefreshCheckBox;
    }

    private TextArea createInMemQueryTextArea() {
        TextArea inMemQueryTextArea = new TextArea(message("parametrization.parameters.external.source.in.mem.text.area"));
        inMemQueryTextArea.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Full width of its row with a fixed height of 100 pixels; the non-mem area below uses the
        // same size, so the two sit side by side.
        inMemQueryTextArea.setHeight(100, Sizeable.Unit.PIXELS);
        view.getBinder().forField(inMemQueryTextArea).bind(
                (ValueProvider<ParameterDto, String>) dto -> dto.getExternalInMemQuery(),
                (Setter<ParameterDto, String>) (dto, value) -> dto.setExternalInMemQuery(value));
        return inMemQueryTextArea;
    }

    private TextArea createNonMemQueryTextArea() {
        TextArea nonMemQueryTextArea = new TextArea(message("parametrization.parameters.external.source.non.mem.text.area"));
        nonMemQueryTextArea.setWidth(100, Sizeable.Unit.PERCENTAGE);
        nonMemQueryTextArea.setHeight(100, Sizeable.Unit.PIXELS);
        view.getBinder().forField(nonMemQueryTextArea).bind(
                (ValueProvider<ParameterDto, String>) dto -> dto.getExternalNonMemQuery(),
                (Setter<ParameterDto, String>) (dto, value) -> dto.setExternalNonMemQuery(value));
        return nonMemQueryTextArea;
    }

    /**
     * Safe to call repeatedly: removing all components first means rows are rebuilt rather than
     * duplicated, and the bound controls keep their values because the same instances are
     * re-added.
     */
    void refresh() {
        rootLayout.removeAllComponents();
        HorizontalLayout firstRow = new HorizontalLayout();
        firstRow.addStyleName("param-first-row");
        addLabel(firstRow, message("parametrization.parameters.external.source.datasource.combo"));
        firstRow.addComponent(externalDataSourceCombo);
        addLabel(firstRow, message("parametrization.parameters.external.source.auto.refresh.checkbox"));
        firstRow.addComponent(autoRefreshCheckBox);
        firstRow.addComponent(autoRefreshTimePeriodTextField);
        rootLayout.addComponent(firstRow);
        HorizontalLayout textAreaRow = new HorizontalLayout();
        textAreaRow.setWidth(100, Sizeable.Unit.PERCENTAGE);
        textAreaRow.setSpacing(true);
        textAreaRow.addComponent(inMemQueryTextArea);
        textAreaRow.addComponent(nonMemQueryTextArea);
        rootLayout.addComponent(textAreaRow);
        // All inputs follow view.isEdited(); in a read-only view all five are disabled, including
        // the period field even when auto-refresh is ticked.
        externalDataSourceCombo.setEnabled(view.isEdited());
        autoRefreshCheckBox.setEnabled(view.isEdited());
        // Follows the checkbox value, like the checkbox listener, and only in edit mode.
        autoRefreshTimePeriodTextField.setEnabled(view.isEdited() && autoRefreshCheckBox.getValue());
        inMemQueryTextArea.setEnabled(view.isEdited());
        nonMemQueryTextArea.setEnabled(view.isEdited());
    }

    /**
     * The size is made undefined so the label takes its text width instead of stretching inside
     * the row.
     */
    private void addLabel(Layout layout, String value) {
        Label l = new Label(value);
        layout.addComponent(l);
        l.setSizeUndefined();
    }
}
