/*
 * Shows the category list as a panel with a grid and three toolbar buttons: add, export to XLSX
 * and import from XLSX. The single presenter passed to the constructor receives every button click
 * and also feeds the grid. refresh() forwards to the grid, so outside code can reload the list
 * after the presenter changes categories.
 */
package pl.dormezo.mpp.ui.category;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;

import java.io.Serializable;

import pl.dormezo.mpp.domain.SystemRights;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.util.ui.AbstractOldPanelView;

class CategoryListView extends AbstractOldPanelView {

    private static final long serialVersionUID = -9062364212405836176L;
    /**
     * Marked transient, so Java serialization of the view skips it and the field is null in a
     * deserialized copy.
     */
    private final transient CategoryListPresenter presenter;
    private CategoryListGrid categoriesTable;

    CategoryListView(CategoryListPresenter presenter) {
        super(Messages.message("treeMenu.model.tags"));
        this.presenter = presenter;
        // Runs after the presenter is assigned, because the button listeners and the grid both
        // capture it.
        initComponents();

    }

    private void initComponents() {
        createButtons();
        categoriesTable = new CategoryListGrid(presenter);
        addComponent(categoriesTable);
    }

    /**
     * Add and import require the PAR_W right, while export needs only read rights. The buttons are
     * registered in the order add, export, import, and buildButtons is called once after all
     * three.
     */
    private void createButtons() {
        Button addButton = UIToolKit.newButton()
                .withCaption(Messages.message("parametrization.tags.addTag"))
                .withClickListener((Button.ClickListener & Serializable) event -> {
                    presenter.addNewCategory();
                })
                .withToolTip(Messages.message("parametrization.tags.tooltips.new"))
                .requireRight(SystemRights.PAR_W.name())
                .build();

        addButton.setIcon(VaadinIcons.PLUS);
        addButton(addButton);

        Button exportButton = UIToolKit.newButton()
                .withCaption(Messages.message("common.exportToXLSx"))
                .withIcon(VaadinIcons.UPLOAD)
                .withClickListener((Button.ClickListener & Serializable) event -> {
                    presenter.exportCategories();
                })
                .withToolTip(Messages.message("parametrization.tags.tooltips.export"))
                .requireParReadRights()
                .build();
        addButton(exportButton);

        Button importButton = UIToolKit.newButton()
                .withCaption(Messages.message("common.importFromXlsx"))
                .withIcon(VaadinIcons.DOWNLOAD)
                .withClickListener((Button.ClickListener & Serializable) event -> {
                    presenter.importCategories();
                })
                .withToolTip(Messages.message("parametrization.tags.tooltips.import"))
                .requireRight(SystemRights.PAR_W.name())
                .build();
        addButton(importButton);

        buildButtons();
    }

    /**
     * Only delegates to the grid, which must already exist; initComponents creates it in the
     * constructor.
     */
    public void refresh() {
        categoriesTable.refresh();
    }

}
