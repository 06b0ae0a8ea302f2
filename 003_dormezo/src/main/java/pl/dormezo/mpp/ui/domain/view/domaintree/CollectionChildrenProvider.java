/*
 * Builds the child nodes of the domain tree from DomainCacheService lookups. Visible collections
 * become collection nodes whose own children come from this provider, while hidden collections are
 * flattened: their elements are added straight into the same result list. Each element becomes
 * either a reference node (link icon, target path, no children provider) or an element node whose
 * children come from ElementsChildrenProvider. Captions follow the filter's code and name flags,
 * and node path codes chain as a prefix plus "[code]".
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import com.vaadin.server.FontAwesome;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementReferenceDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;
import pl.dormezo.mpp.ui.domain.view.collection.PathResolver;
import pl.dormezo.mpp.ui.domain.view.element.DomainElementPresenter;
import pl.dormezo.mpp.ui.layout.main.TreeLabel;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.ui.tree.TreeNodeChildrenProvider;

/**
 * Provider drzewa encji dziedzinowych. <br/> Szuka elementow (encji) danej kolekcji.
 * 
 * @see pl.dormezo.mpp.mp.api.dto.domain.DomainCollectionTreeElementDto
 * @see ElementsChildrenProvider
 * 
 */
@Component
public class CollectionChildrenProvider implements TreeNodeChildrenProvider {

    /**
     * Supplies collection elements and decides whether a collection passes the filter text for a
     * given parent path.
     */
    @Autowired
    private DomainCacheService dCacheService;

    /**
     * Given to every non-reference element node, so expanding such a node asks
     * ElementsChildrenProvider for its sub-collections; that provider injects this one back, so
     * the two alternate down the tree.
     */
    @Autowired
    private ElementsChildrenProvider domainElementsProvider;

    @Override
    public List<TreeNode> getChildren(final TreeNode parentNode, DomainFilter filter) {
        List<TreeNode> result = new ArrayList<>();
        // The expanded node is a collection, so its parent is the owning element, or null for a
        // root-level collection; that parent's item id is cast to Integer.
        Integer parentElementId = parentNode.getParentNode() == null ? null : (Integer) parentNode.getParentNode()
                .getItemId();
        String parentPath = PathResolver.getPath(parentNode.getParentNode());
        // The prefix is empty because the collection node itself is shown, so element codes become
        // just "[code]".
        findElementsChild(result, (Integer) parentNode.getItemId(), "", parentElementId, parentPath, filter);
        return result;
    }

    /**
     * Konwertuje dto z kolekcjami do TreeNode. Z kolekcji niewidocznych wyciagane sa ich elementy.
     *
     * @param collections dto z kolekcjami
     * @param list        wynik - lista TreeNode
     * @param filter      filtr wywolania
     */
    public void convertToNode(List<DomainTreeElementDto> collections, List<TreeNode> list,
            Integer parentElementId, String parentPath, DomainFilter filter) {
        for (DomainTreeElementDto dto : collections) {
            if (dto.isVisible()) {
                // Collections without children are dropped unless the filter asks for empty ones.
                if (filter.isWithEmptyChildren() || dto.isHasChildren()) {

                    if (dCacheService.fulfillFilter(dto, filter.getFilter(), parentPath)) {
                        TreeNode element = new TreeNode.TreeNodeBuilder(getCaption(dto, filter), TreeLabel.class,
                                dto.getId(), dto).setPresenterClass(DomainCollectionPresenter.class)
                                .setNodePathCode(dto.getCode()).setChildrenProvider(this).build();
                        // This style is read back by the item style generator that DomainTree
                        // installs in addElement.
                        element.setStyle("collection-element");
                        list.add(element);
                    }

                }
            } else {
                // A hidden collection gets no node; its elements go into the current list with the
                // collection code as prefix, so collection "ADDR" with element "1" gives the path
                // code "ADDR[1]".
                findElementsChild(list, dto.getId(), dto.getCode(), parentElementId, parentPath, filter);
            }
        }

    }

    /**
     * With both flags, code "C1" and name "Cars" give "C1 - Cars"; with only the name flag,
     * "Cars"; with neither, an empty caption. The separator is added only if something was already
     * appended.
     */
    private String getCaption(DomainTreeElementDto dto, DomainFilter filter) {
        StringBuilder result = new StringBuilder();
        if (filter.isWithCode()) {
            result.append(dto.getCode());
        }
        if (filter.isWithName()) {
            if (result.length() > 0) {
                result.append(" - ");
            }
            result.append(dto.getName());
        }
        return result.toString();
    }

    /**
     * Szuka encji danej kolekcji.
     *
     * @param list           wynik do ktorego dodawany bedzie element
     * @param collectionId   id kolekcji ktorej elementy sa szukane
     * @param prefixSuperSet prefix kodu wezla
     */
    private void findElementsChild(final List<TreeNode> list, final Integer collectionId, final String prefixSuperSet,
            Integer parentElementId, String parentPath, final DomainFilter filter) {
        StringBuilder nodeCode = null;
        List<DomainTreeElementDto> elementsOfCollection = dCacheService.findCollectionElements(parentPath,
                collectionId, filter.getFilter());
        TreeNode element;
        for (DomainTreeElementDto elementDto : elementsOfCollection) {
            // A fresh builder per element keeps codes from piling up across iterations.
            nodeCode = new StringBuilder();
            nodeCode.append(prefixSuperSet).append("[").append(elementDto.getCode()).append("]");
            // References get the link icon only when the filter enables icons, and their full path
            // is the referenced target, not their own place in the tree.
            if (elementDto instanceof DomainTreeElementReferenceDto) {
                element = new TreeNode.TreeNodeBuilder(getCaption(elementDto, filter), TreeLabel.class,
                        elementDto.getId(), elementDto).addIcon(filter.isWithIcons() ? FontAwesome.LINK : null)
                        .setPresenterClass(DomainElementPresenter.class)
                        .setFullPath(normalize(((DomainTreeElementReferenceDto) elementDto).getPath()))
                        .setReference(true).setNodePathCode(nodeCode.toString()).build();

            } else {
                element = createElementTreeNode(nodeCode, elementDto, domainElementsProvider, filter);
            }
            list.add(element);
        }

    }

    /**
     * Ensures exactly one trailing slash is present, so "/a/b" becomes "/a/b/" while "/a/b/" is
     * returned as is; the path must not be null.
     */
    private String normalize(String path) {
        if (path.endsWith("/")) {
            return path;
        } else {
            return path + "/";
        }
    }

    /**
     * Builds an ordinary element node that keeps its DTO and takes its children from the given
     * provider.
     */
    TreeNode createElementTreeNode(StringBuilder nodeCode, DomainTreeElementDto elementDto,
            ElementsChildrenProvider elementsProvider, DomainFilter filter) {
        TreeNode element;
        element = new TreeNode.TreeNodeBuilder(getCaption(elementDto, filter), TreeLabel.class, elementDto.getId(),
                elementDto)
                .setPresenterClass(DomainElementPresenter.class).setChildrenProvider(elementsProvider)
                .setNodePathCode(nodeCode.toString()).build();
        return element;
    }

    /**
     * Tworzy element drzewa.
     *
     * @param fullPath          pelna adres
     * @param id                id elementu
     * @param name              nazwa elementu
     * @param nodePath          adres wezla
     * @param elementsProvider  provider podwezlow
     * @return element drzewa
     */
    public static TreeNode createElementTreeNode(final String fullPath, final Integer id, final String name,
                                                 final String nodePath, ElementsChildrenProvider elementsProvider) {
        // Unlike the DTO-based overload, no DTO is attached, the caption is the given name as is,
        // and the full path is set explicitly.
        TreeNode element;
        element = new TreeNode.TreeNodeBuilder(name, TreeLabel.class, id, null)
                .setPresenterClass(DomainElementPresenter.class).setChildrenProvider(elementsProvider)
                .setNodePathCode(nodePath).setFullPath(fullPath).build();
        return element;
    }
}
