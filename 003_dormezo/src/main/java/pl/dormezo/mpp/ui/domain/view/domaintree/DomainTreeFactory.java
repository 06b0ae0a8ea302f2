package pl.dormezo.mpp.ui.domain.view.domaintree;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * Fabryka budowy drzewa na podstawie zdefiniowanych w domenie kolekcji. <br/> Drzewo buduje się tylko z kolekcji,
 * niewidzialne kolekcje pomijane są przy konwersji. <br/> Potomkowie wezłów dostarczani są przez:
 * <li>{@link CollectionChildrenProvider}
 * <li>{@link ElementsChildrenProvider}
 * 
 * 
 */
@SpringComponent
@UIScope
public class DomainTreeFactory {
    @Autowired
    private DomainCacheService dCacheService;

    @Autowired
    private CollectionChildrenProvider collectionProvider;

    /**
     * Buduje pierwszy poziom drzewa z kolekcji typu głównego.
     * 
     * @param filter
     *            filtr wywolania drzewa
     * @return lista elementów drzewa
     */
    public List<TreeNode> buildStructure(DomainFilter filter) {
        List<TreeNode> list = new ArrayList<>();
        // The root level has no parent element (null) and uses "/" as the parent path. Invisible
        // root collections are replaced by their elements.
        collectionProvider.convertToNode(dCacheService.findCollectionOfRootType(false, filter.getFilter()), list, null,
                "/", filter);
        return list;
    }

}
