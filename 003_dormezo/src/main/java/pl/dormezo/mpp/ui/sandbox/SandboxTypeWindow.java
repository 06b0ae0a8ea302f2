/*
 * Dialog for creating or editing a sandbox type held in a SandboxTypeDto. The constructor copies
 * the DTO's name, GMO table name, description and context-model flag into a four-row form. It then
 * sets the caption and asks the presenter whether the context-model flag may be changed. accept
 * writes the form values back into the same DTO and passes it to presenter.saveType before
 * closing.
 */
package pl.dormezo.mpp.ui.sandbox;

import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.v7.ui.CheckBox;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextArea;
import com.vaadin.v7.ui.TextField;

import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;

public class SandboxTypeWindow extends DialogBox.AcceptCancelDialogBox {
    private static final long serialVersionUID = 1L;
    private TextField nameField;
    private CheckBox contextModelField;
    private TextField gmoTableNameField;
    private TextArea descriptionField;
    private SandboxTypeDto typeData;
    private transient SandboxTypesDefinitionPresenter presenter;
    private Label contextModelLabel;

    //~ CONSTRUCTORS //////////////////////////////////////////////////////////////////////////////////////////////////

    SandboxTypeWindow(SandboxTypesDefinitionPresenter presenter, SandboxTypeDto typeData) {
        // Assigned before setEditData because the editability check calls the presenter.
        // setEditData also needs the fields that initBodyComponent created.
        this.presenter = presenter;
        setEditData(typeData);
    }

    @Override
    protected void configureDialogBox() {
        super.configureDialogBox();
        setWidth("450px");
        setHeight("380px");
    }

    @Override
    protected Component initBodyComponent() {
        GridLayout container = new GridLayout(2, 4);
        container.setColumnExpandRatio(1, 0.75f);
        container.setColumnExpandRatio(0, 0.25f);
        container.setSizeFull();
        container.setSpacing(true);
        container.addComponent(new Label(Messages.message("sandbox.model.label.type.name")), 0, 0);
        container.addComponent(this.nameField = new TextField(), 1, 0);
        nameField.setWidth("100%");
        // Null DTO values display as empty text. Because null setting stays off, an emptied field
        // reads back as an empty string, not null.
        nameField.setNullRepresentation("");
        container.addComponent(new Label(Messages.message("sandbox.model.column.gmoTableName")), 0, 1);
        container.addComponent(this.gmoTableNameField = new TextField(), 1, 1);
        gmoTableNameField.setNullRepresentation("");
        gmoTableNameField.setWidth("100%");
        gmoTableNameField.setNullRepresentation("");
        container.addComponent(new Label(Messages.message("sandbox.model.label.type.description")), 0, 2);
        container.addComponent(this.descriptionField = new TextArea(), 1, 2);
        descriptionField.setWidth("100%");
        descriptionField.setNullRepresentation("");
        container.addComponent(this.contextModelLabel =
                                       new Label(Messages.message("sandbox.model.label.type.contextModel")), 0, 3
        );
        container.addComponent(this.contextModelField = new CheckBox(), 1, 3);
        return container;
    }

    private void setEditData(SandboxTypeDto typeData) {
        this.typeData = typeData;
        nameField.setValue(typeData.getName());
        gmoTableNameField.setValue(typeData.getGmoTableName());
        descriptionField.setValue(typeData.getDescription());
        contextModelField.setValue(typeData.isContextModel());
        // A new type is captioned with the common.new message, and an existing one with its own
        // name.
        setCaption(Messages.message("sandbox.model.title.type", typeData.isNew() ? Messages.message(
                "common.new") : typeData.getName()));
        setupContextModelCheckBoxEditable();
    }

    private void setupContextModelCheckBoxEditable() {
        // When the presenter forbids changing the flag, the checkbox becomes read-only and both it
        // and its label get the validation message as a tooltip.
        boolean editingAllowed = presenter.isContextModelPropertyModifiableFor(typeData);
        contextModelField.setReadOnly(!editingAllowed);
        if (!editingAllowed) {
            contextModelField.setDescription(Messages.message("sandbox.model.validation.oneSandboxModelAllowed"));
            contextModelLabel.setDescription(Messages.message("sandbox.model.validation.oneSandboxModelAllowed"));
        }
    }

    @Override
    public void accept() {
        // The caller's DTO is changed in place, so it holds the edited values even if saveType
        // then fails.
        typeData.setName(nameField.getValue());
        typeData.setGmoTableName(gmoTableNameField.getValue());
        typeData.setDescription(descriptionField.getValue());
        typeData.setContextModel(contextModelField.getValue());

        presenter.saveType(typeData);
        close();
    }
}
