/*
 * Lists the sub-collections of an element node by its full path and converts them through
 * CollectionChildrenProvider, so hidden sub-collections contribute their elements directly.
 */
package pl.dormezo.mpp.ui.domain.view.domaintree;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.ui.domain.view.DomainFilter;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.ui.tree.TreeNodeChildrenProvider;

/**
 * Provider potomków encji drzewa encji dziedzinowych.
 * Szuka wyłącznie dzieci typu kolekcja (zdefiniowana tak w DTO).
 * @see pl.dormezo.mpp.mp.api.dto.domain.DomainCollectionTreeElementDto
 * @see CollectionChildrenProvider
 * 
 */
@Component
public class ElementsChildrenProvider implements TreeNodeChildrenProvider {

	@Autowired
	private DomainCacheService dCacheService;

	@Autowired
	private CollectionChildrenProvider collectionProvider;

	@Override
	public List<TreeNode> getChildren(TreeNode parentNode, DomainFilter filter) {
		List<TreeNode> result = new ArrayList<>();
		List<DomainTreeElementDto> collections = dCacheService.findSubCollections(parentNode.getFullPath());
		// The element's id and full path become the parent id and path for the filter check and
		// the element lookup.
		collectionProvider.convertToNode(collections, result, (Integer)parentNode.getItemId(),parentNode.getFullPath(),filter);
		return result;
	}

}
