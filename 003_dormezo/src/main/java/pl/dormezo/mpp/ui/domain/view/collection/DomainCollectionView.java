/*
 * Shows the collections under one tree node, or every root collection when no node is given, as
 * sections built by a DomainCollectionSectionsComponent. initBody loads the collection data and
 * the node's element from the presenter and hands them to that component, along with the main
 * layout and this view as its callback target. refresh and changeActionStatus then delegate to the
 * component.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTreeElementDto;
import pl.dormezo.mpp.ui.tree.TreeNode;
import pl.dormezo.mpp.util.ui.AbstractListView;

public class DomainCollectionView extends AbstractListView implements DomainCollectionViewer {

	private static final long serialVersionUID = -1791711008264914414L;
	private transient DomainCollectionPresenter presenter;
	private transient TreeNode parentNode;
	private transient DomainCollectionSectionsComponent collectionSections;

	public DomainCollectionView(DomainCollectionPresenter presenter, TreeNode parentNode) {
		this.presenter = presenter;
		this.parentNode = parentNode;

		init(null);
		setId("dcv");
	}

	@Override
	protected void initBody() {
		List<DomainTreeElementDto> collections = new ArrayList<>();
		if (isRootCollections()) {
			// A null parent node means the root level, so every root collection is listed;
			// otherwise only the one collection that the node names is listed.
			collections = presenter.findRootCollections(true);
		} else {
			DomainTreeElementDto dto = presenter.getCollection(parentNode.getCollectionCode(),
					parentNode.getCollectionParentTypeCode());
			collections.add(dto);
		}
		collectionSections = new DomainCollectionSectionsComponent();

		// For a null node the path is "/"; for a collection node it is the parent node's path.
		HyperonDomainObjectImpl mpElement = presenter.getElement(PathResolver.getElementPath(parentNode));
		collectionSections.initSections(collections, mainLayout, presenter, parentNode, this, mpElement);
	}

	private boolean isRootCollections() {
		return parentNode == null;
	}

	@Override
	protected void setRoot() {
		// Only a view below the root fills its container; the root view keeps the layout's own
		// size.
		if (!isRootCollections()) {
			mainLayout.setSizeFull();
		}
		setCompositionRoot(mainLayout);
	}

	@Override
	public void refresh(Integer collectionId) {
		// collectionSections is only created in initBody, so this and changeActionStatus need the
		// body to be built first.
		collectionSections.refresh(collectionId);
	}

	@Override
	public void setCollectionElementRemoved() {
	}

	public void changeActionStatus(boolean started) {
		collectionSections.changeActionStatus(started);
	}

}
