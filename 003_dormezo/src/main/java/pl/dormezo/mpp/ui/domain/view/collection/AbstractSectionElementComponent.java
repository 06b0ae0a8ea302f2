/*
 * Base for list views that are rendered inside an accordion section and keep the action provider
 * and parent tree node given at construction. Subclasses build section, table and internalEdition
 * in initSection. setRoot makes section the composition root, so section must be set by then.
 * Action cells are generated by internalEdition.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import com.vaadin.v7.ui.Table;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.util.ui.AbstractListView;
import pl.dormezo.mpp.util.ui.AbstractTableWithEdition;
import pl.dormezo.mpp.util.ui.AccordionSection;

public abstract class AbstractSectionElementComponent extends AbstractListView {

    private static final long serialVersionUID = 8465533632829981074L;
    protected transient DomainCollectionActionProvider presenter;
    protected transient TreeNode parent;
    protected AccordionSection section;
    protected Table table;
    protected transient AbstractTableWithEdition<DomainElementBasicDto> internalEdition;

    public AbstractSectionElementComponent(DomainCollectionActionProvider presenter, TreeNode parent) {
        this.presenter = presenter;
        this.parent = parent;
    }

    protected abstract void initSection();

    @Override
    protected void setRoot() {
        setCompositionRoot(section);
    }

    @Override
    protected Object generateTableActionCell(Table source, Object itemId, Object columnId) {
        return internalEdition.generateCell(source, itemId, columnId);
    }
}
