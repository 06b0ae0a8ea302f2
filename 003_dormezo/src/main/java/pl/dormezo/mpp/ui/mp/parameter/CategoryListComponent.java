/*
 * Tag picker row made of a caption, a disabled text field listing the selected category names, and
 * a button that opens a modal popup where categories are shown, added from a combo box and
 * removed. Each click builds a new popup, and the popup's list area is stored in a field that the
 * add and remove handlers use. Changes go to the registered EventListener or, when none is set,
 * straight into the selected list given to the constructor. The summary field is refreshed only
 * when an editable popup is closed.
 */
package pl.dormezo.mpp.ui.mp.parameter;

import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.TextField;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.RedesignedComponentsFactory;

public class CategoryListComponent extends HorizontalLayout {
    private static final long serialVersionUID = 8388029075070131836L;

    /**
     * Receives additions and removals instead of this component changing its own selected list.
     */
    public interface EventListener {
        void categoryAddedEvent(CategoryDto categoryDto);
        void categoryRemovedEvent(CategoryDto categoryDto);
    }

    private transient EventListener listener;
    /**
     * Read whenever a popup or category element is built, so changing it affects only what is
     * built afterwards.
     */
    private boolean editable;

    private Button addCategoryButton;
    private List<CategoryDto> allCategories;
    private List<CategoryDto> selectedCategories;
    private TextField count;
    private CssLayout selectedCategoriesDiv;
    private Label caption;
    private ComboBox categoryCombobox;

    public CategoryListComponent(List<CategoryDto> allCategories, List<CategoryDto> categories, float width, boolean editable) {
        // All categories are copied, but the selected list is kept by reference, so without a
        // listener the caller's list is changed in place.
        this.allCategories = new ArrayList<>(allCategories);
        this.selectedCategories = categories;
        this.editable = editable;
        this.init(width);
    }

    @Override
    public void setCaption(String caption) {
        // Hides the built-in tag label so it is not shown alongside the caption given here.
        this.caption.setVisible(false);
        super.setCaption(caption);
    }


    private void init(float width) {
        this.setWidth(width, Sizeable.Unit.PERCENTAGE);
        this.addStyleName("tags");

        caption = new Label(Messages.message("parametrization.parameters.properties.tags"));
        caption.setWidthUndefined();
        caption.addStyleName("tag");
        this.addComponent(caption);

        count = new TextField();
        count.setWidth(100, Sizeable.Unit.PERCENTAGE);
        count.setEnabled(false);
        count.setValue(getCodes());
        count.addStyleName("complex-left"); // because of button
        addComponent(count);
        // The summary field takes all spare width, leaving the caption and button at their natural
        // size.
        this.setExpandRatio(count, 1);

        addCategoryButton = createAddCategoryButton();
        addComponent(addCategoryButton);
    }

    private String getCodes() {
        // Names are joined by single spaces, e.g. Alpha and Beta give "Alpha Beta"; an empty
        // selection gives an empty string.
        if (selectedCategories.isEmpty()) {
            return "";
        } else {
            StringBuilder result = new StringBuilder();
            for (CategoryDto category : selectedCategories) {
                if (result.length() > 0) {
                    result.append(" ");
                }
                result.append(category.getName());
            }
            return result.toString();
        }
    }

    private HorizontalLayout buildCategoryElement(CategoryDto category) {
        final HorizontalLayout categoryElement = new HorizontalLayout();
        categoryElement.setStyleName("category-element");
        // The category is stored as the element's data so the remove button can read it back.
        categoryElement.setData(category);

        Label categoryLabel = new Label(category.getName());
        categoryLabel.addStyleName("complex-left");

        Button removeBtn = createRemoveButton(categoryElement);

        categoryElement.addComponents(new Component[]{categoryLabel, removeBtn});
        categoryElement.setComponentAlignment(categoryLabel, Alignment.MIDDLE_CENTER);
        // Read-only elements keep the remove button but hide it.
        if(!isEditable()){
            removeBtn.setVisible(false);
        }

        return categoryElement ;
    }

    private Button createAddCategoryButton() {
        Button addCategoryButton = RedesignedComponentsFactory.mppButton(null);
        addCategoryButton.addStyleName("complex-right");
        addCategoryButton.setIcon(FontAwesome.EXTERNAL_LINK_SQUARE);
        addCategoryButton.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = -5839485403979202579L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // A new window is built on every click, reflecting the selected list at that
                // moment.
                Window categoryWindow = createAddCategoryPopup();
                UI.getCurrent().addWindow(categoryWindow);
            }
        });

        return addCategoryButton;
    }

    protected Window createAddCategoryPopup() {

        final VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        mainLayout.setSizeFull();

        final Window categoryWindow = createWindow(mainLayout);

        // Overwrites the field with this popup's list area; the add and remove handlers look the
        // field up when clicked.
        selectedCategoriesDiv = selectedCategoriesComponent();

        // Adding the combo row first places it above the selected categories.
        addCategoryComponent( mainLayout);


        mainLayout.addComponent(selectedCategoriesDiv);

        Button close = RedesignedComponentsFactory.mppButton(Messages.message("common.close"));
        close.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Only an editable popup refreshes the summary; it reads selectedCategories, which
                // add and remove change here only when no listener is set.
                if (CategoryListComponent.this.editable) {
                    count.setValue(getCodes());
                }
                categoryWindow.close();
            }
        });
        mainLayout.addComponent(close);
        mainLayout.setComponentAlignment(close, Alignment.BOTTOM_RIGHT);

        return categoryWindow;
    }

    private CssLayout  selectedCategoriesComponent() {
        final CssLayout selectedCategoriesDiv = new CssLayout();

        selectedCategoriesDiv.setSizeFull();

        for (CategoryDto category : selectedCategories) {
            HorizontalLayout categoryElement = buildCategoryElement(category);
            selectedCategoriesDiv.addComponent(categoryElement);
        }
        // Only a read-only popup with no selection shows the no-tag label; an editable one shows
        // an empty area under the combo row.
        if(!editable && selectedCategories.isEmpty()){
            selectedCategoriesDiv.addComponent(new Label(Messages.message("parametrization.tags.noTag")));
        }
        return selectedCategoriesDiv;
    }

    private void addCategoryComponent(VerticalLayout mainLayout) {
        // The combo row, and so categoryCombobox, is created only in editable mode.
        if (editable){
            HorizontalLayout categorySelectDiv = new HorizontalLayout();
            categorySelectDiv.setWidth(100, Sizeable.Unit.PERCENTAGE);

            categoryCombobox = new ComboBox(Messages.message("parametrization.tags.addTag"));

            BeanItemContainer<CategoryDto> categoriesContainer = new BeanItemContainer<CategoryDto>(CategoryDto.class, allCategories);
            // Already selected categories are taken out of the choices, matched by bean equality,
            // so none is offered twice.
            for (CategoryDto selected : selectedCategories) {
                categoriesContainer.removeItem(selected);
            }
            categoryCombobox.setContainerDataSource(categoriesContainer);
            categoryCombobox.setWidth(100, Sizeable.Unit.PERCENTAGE);
            // Items are shown by their name property.
            categoryCombobox.setItemCaptionPropertyId("name");
            categoryCombobox.addStyleName("complex-left");

            Button addButton = RedesignedComponentsFactory.mppButton(Messages.message("common.add"));
            addButton.addStyleName("complex-right");
            addButton.setWidth(85, Sizeable.Unit.PIXELS);

            categorySelectDiv.addComponents(new Component[]{categoryCombobox, addButton});
            categorySelectDiv.setExpandRatio(categoryCombobox, 1);
            categorySelectDiv.setComponentAlignment(addButton, Alignment.BOTTOM_RIGHT);

            mainLayout.addComponent(categorySelectDiv);

            addButton.addClickListener(new Button.ClickListener() {
                private static final long serialVersionUID = -7272189773060813275L;

                @Override
                public void buttonClick(Button.ClickEvent event) {
                    CategoryDto selectedCategory = (CategoryDto) categoryCombobox.getValue();
                    // Clicking with nothing chosen does nothing.
                    if (selectedCategory == null) {
                        return;
                    }
                    // The category leaves the choices before it is shown as selected, so it cannot
                    // be added again while the popup is open.
                    categoryCombobox.removeItem(selectedCategory);
                    HorizontalLayout categoryElement = buildCategoryElement(selectedCategory);
                    selectedCategoriesDiv.addComponent(categoryElement);
                    // With a listener set, recording the change is left to the listener and
                    // selectedCategories is not touched here.
                    if (listener != null) {
                        listener.categoryAddedEvent(selectedCategory);
                    } else {
                        selectedCategories.add(selectedCategory);
                    }
                }
            });
        }
    }

    private Window createWindow(VerticalLayout mainLayout) {
        final String title = Messages.message("parametrization.tags");
        final Window categoryWindow = new Window(title, mainLayout);
        categoryWindow.setStyleName("categories-popup");
        categoryWindow.setModal(true);
        categoryWindow.setClosable(false);
        categoryWindow.setResizable(false);
        categoryWindow.setWidth(600, Sizeable.Unit.PIXELS);
        categoryWindow.setHeight(245, Sizeable.Unit.PIXELS);
        return categoryWindow;
    }

    private Button createRemoveButton(final HorizontalLayout parent) {
        Button removeBtn = RedesignedComponentsFactory.removeInTableBtn();
        removeBtn.addStyleName("complex-right");
        removeBtn.addClickListener(new Button.ClickListener() {
            private static final long serialVersionUID = 4889530746256307745L;

            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Drops the element from the current popup's list area, then records the removal
                // and returns the category to the choices.
                selectedCategoriesDiv.removeComponent(parent);

                if ( listener != null) {
                    listener.categoryRemovedEvent((CategoryDto)parent.getData());
                } else {
                    selectedCategories.remove((CategoryDto) parent.getData());
                }

                // Puts the category back into the combo so it can be chosen again; the combo is
                // created only by an editable popup.
                categoryCombobox.addItem((CategoryDto) parent.getData());
            }
        });

        return removeBtn;
    }

    public boolean isEditable() {
        return editable;
    }


    /**
     * Passing null makes add and remove write to the selected list again.
     */
    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
