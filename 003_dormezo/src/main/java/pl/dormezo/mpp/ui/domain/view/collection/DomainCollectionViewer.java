/*
 * Callbacks to reload one collection by id or mark an element removed.
 */
package pl.dormezo.mpp.ui.domain.view.collection;

public interface DomainCollectionViewer {

	void refresh(Integer collectionId);

	void setCollectionElementRemoved();

}
