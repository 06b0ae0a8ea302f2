/*
 * Supplies the component for each attribute value cell of DomainElementAttributeTreeGrid. Group
 * rows get nothing, rows in read mode get a label, and rows the grid reports as in edit mode get
 * an editable combo box. Each combo is bound to its AttributeDto by a Binder kept in a map.
 * isValid and save later work over all the binders collected this way, so edits reach the DTOs
 * only when save is called.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.data.Binder;
import com.vaadin.data.ValueProvider;
import com.vaadin.event.LayoutEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.domain.view.element.DomainElementAttributeTreeGrid.AttributeDto;

/**
 * Klasa dostarczająca wartość/komponent do kolumny atrybutu
 */
class AttributeValueColumnProvider implements ValueProvider<AttributeDto, Component> {

    private static final long serialVersionUID = 4739568980975573028L;

    /**
     * Longest value accepted when the user types a new combo entry.
     */
    private static final int MAX_VALUE_LENGTH = 255;

    private DomainElementAttributeTreeGrid grid;
    /**
     * Keyed by the DTO, so rendering the same DTO object again replaces its binder instead of
     * adding a second one.
     */
    private transient Map<AttributeDto, Binder<AttributeDto>> attributeIdToBinderMapping;

    /**
     * Konstruktor klasy dostarczającej wartości do kolumny atrybutów
     *
     * @param grid główna kontrolka
     */
    AttributeValueColumnProvider(DomainElementAttributeTreeGrid grid) {
        this.grid = grid;
        this.attributeIdToBinderMapping = new HashMap<>();
    }

    @Override
    public Component apply(AttributeDto attributeDto) {
        // A group row or a missing row has no value cell.
        if (attributeDto == null || attributeDto.isGroupDto()) {
            return null;
        }

        if (grid.isInEditMode(attributeDto.getId())) {
            return createComboBoxValue(attributeDto);
        }
        return createSimpleValueComponent(attributeDto);
    }

    private ComboBox<String> createComboBoxValue(AttributeDto attributeDto) {
        ComboBox<String> combo = new ComboBox<>();
        combo.addStyleName("domain-attr-value-combo");

        // Lets the user clear the value.
        combo.setEmptySelectionAllowed(true);
        combo.setSizeFull();

        String attributeValue = attributeDto.getValue();
        // Offers the grid's function parameter names plus the current value, so a current value
        // outside that list stays selectable.
        combo.setItems(getAvailableValuesCollection(attributeValue));

        // A typed entry longer than 255 characters is rejected with an exception; a null entry
        // counts as length 0. An accepted entry is added to the offered items and selected.
        combo.setNewItemProvider((ComboBox.NewItemProvider<String> & Serializable) newItem -> {
            if (StringUtils.length(newItem) > MAX_VALUE_LENGTH) {
                throw new IllegalArgumentException(Messages.message("dotv.valueTooLong"));
            }
            combo.setItems(getAvailableValuesCollection(newItem));
            combo.setValue(newItem);
            return Optional.of(newItem);
        });

        Binder<AttributeDto> binder = createBinder(combo);
        // readBean only loads the DTO value into the combo; the DTO itself changes only on save.
        binder.readBean(attributeDto);

        // zapamiętanie bindera dla atrybutu
        attributeIdToBinderMapping.put(attributeDto, binder);
        return combo;
    }

    private Binder<AttributeDto> createBinder(ComboBox<String> combo) {
        //mapowanie wybranej wartości komponentu do atrybutu
        Binder<AttributeDto> binder = new Binder<>();
        binder.forField(combo).bind(AttributeDto::getValue, AttributeDto::setValue);
        return binder;
    }

    private Collection<String> getAvailableValuesCollection(String attributeValue) {
        Collection<String> availableValuesCollection = grid.getFuncParamNames();
        // A null value is not added as an item.
        if (attributeValue != null) {
            availableValuesCollection.add(attributeValue);
        }
        return availableValuesCollection;
    }

    private Component createSimpleValueComponent(AttributeDto attributeDto) {
        String value = attributeDto.getValue();

        // A row with no value gets no cell content.
        if (value == null) {
            return null;
        }

        HorizontalLayout cell = createLabelLayout();
        Label label = createValueLabel(value);
        cell.addComponent(label);
        cell.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        // Values beginning with "$" become clickable and are handed to the grid for navigation;
        // other values are plain labels.
        if (value.startsWith("$")) {
            //ustawienie nasłuchu onClick na wartości
            cell.addLayoutClickListener((LayoutEvents.LayoutClickListener & Serializable)
                    event -> grid.navigateToAttributeRef(attributeDto)
            );
        }

        return cell;
    }

    private HorizontalLayout createLabelLayout() {
        HorizontalLayout cell = new HorizontalLayout();
        cell.setSpacing(true);
        return cell;
    }

    private Label createValueLabel(String value) {
        Label label = new Label(value);
        label.addStyleName("domain-attr-value-label");
        return label;
    }

    /**
     * Metoda sprawdza czy wszystkie wartości atrybutów są poprawne
     *
     * @return true - jeśli wszystkie wartości atrybutów są poprawne, false - w p.p.
     */
    boolean isValid() {
        // With no binders, for example before any row has been edited, allMatch over an empty
        // stream returns true.
        return attributeIdToBinderMapping.values().stream().allMatch(Binder::isValid);
    }

    /**
     * Metoda zapisuje edytowane wartości atrybutów
     */
    void save() {
        //utrwalenie wartości komponentu do poszególnych beanów
        attributeIdToBinderMapping.forEach((attributeDto, binder) -> binder.writeBeanIfValid(attributeDto));
    }
}
