/*
 * Acts as a UI-scoped Spring presenter for the domain definition screen, reachable through the
 * navigation path in its annotation. showView creates a new DomainDefinitionView bound to this
 * presenter; the view calls back for type, collection and attribute data. Saves and removals go to
 * DomainTypeService, after which the presenter tells the view what to add or refresh. The
 * presenter caches the type header list and the root type; getTypeList fills them and must run
 * before save, remove, setAsRoot or getTypeToCombo use the cache.
 */
package pl.dormezo.mpp.ui.domain.definition;

import com.google.common.base.Throwables;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.imports.domain.DomainImportFacade;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementInfo;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeActions;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainTypeValueDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.domain.DomainTypeService;
import pl.dormezo.mpp.mp.service.user.UserManagementService;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBusGlobal;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.layout.main.MainPresenter;
import pl.dormezo.mpp.ui.test.MpElementDecorator;

@SpringComponent
@UIScope
@Navigateable("/domainDefinition")
public class DomainDefinitionPresenter implements ShowablePresenter {

	private static final Logger LOGGER = LoggerFactory.getLogger(DomainDefinitionPresenter.class);

	@Autowired
	private DomainTypeService dtService;

	@Autowired
	private MpService mpService;

	@Autowired
	private DomainExpImpService expImpService;

	@Autowired
	private UserManagementService userManagementService;

	@Autowired
	private MainPresenter mainPresenter;

	@Autowired
	private DomainCacheService dcService;

	@Autowired
	private EventBusGlobal eventBusGlobal;

	@Autowired
	private DomainImportFacade domainImportFacade;

	/**
	 * Replaced on every showView; methods that refresh the view need showView to have run first.
	 */
	private DomainDefinitionView view;

	/**
	 * Filled by getTypeList and returned as the same list object, so the additions and removals
	 * made by save and remove are visible to holders of that list.
	 */
	private List<DomainTypeDto> types;

	/**
	 * The first type flagged isRootType in the cache, or null when none is flagged.
	 */
	private DomainTypeDto root;

	@Override
	public void showView(ShowEventParameters parameters) {
		view = new DomainDefinitionView(this);
		UIUtils.setMainContent(view);
	}

	@Override
	public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
		// Showing this screen leaves the navigation tree path unchanged.
		return UpdateTreeParameters.createUnchangedPath();
	}

	List<DomainTypeDto> getTypeList() {
		// Each call reloads the headers from the service and recomputes root from them.
		types = dtService.getTypeHeaderList();
		root = findRoot();
		return types;
	}

	private DomainTypeDto findRoot() {
		// The first flagged type wins; null when no type is flagged.
		for (DomainTypeDto type: types) {
			if (type.isRootType()) {
				return type;
			}
		}
		return null;

	}

	public void save(DomainTypeDto data) {
		// Read before saving, because this flag decides whether the saved type is appended or only
		// a refresh happens.
		boolean newDto = data.isNew();
		DomainTypeDto saved = dtService.saveHeader(data);
		if (newDto) {
			types.add(saved);
			view.addType(saved);
		}
		else {
			view.refreshViewAfterEdition(false);
		}
	}

	public void remove(DomainTypeDto data) {
		dtService.remove(data);
		// Removal from the cache depends on DomainTypeDto.equals matching the cached instance.
		types.remove(data);
		// Clears the cached root when the removed type was the root, so isRootSet reports false.
		if (data.equals(root)) {
			root = null;
		}
		view.refreshViewAfterEdition(true);
	}

	void setAsRoot(Integer selectedTypeId) {
		dtService.setAsRoot(selectedTypeId);
		final DomainTypeDto newRoot = findByTypeId(selectedTypeId);
		// The root becomes null if the id is not in the cached list; the flag is set only on the
		// cached instance that was found.
		root = newRoot;
		if (newRoot != null) {
			newRoot.setRootType(true);
		}
		view.refresh();
	}

	private DomainTypeDto findByTypeId(Integer typeId) {
		for (DomainTypeDto type : types) {
			if (Objects.equals(type.getId(), typeId)) {
				return type;
			}
		}
		return null;
	}

	boolean isRootSet() {
		return (root != null);
	}

	List<DomainTypeCollectionDto> getCollectionList(Integer selectedTypeId) {
		return dtService.getCollectionList(selectedTypeId);
	}

	public void remove(DomainTypeCollectionDto data) {
		dtService.remove(data);
		view.refreshCollection();
	}

	public void save(DomainTypeCollectionDto data) {
		boolean newDto = data.isNew();
		DomainTypeCollectionDto saved = dtService.save(data);
		if (newDto) {
			view.addTypeCollection(saved);
		}
		else {
			view.refreshCollection();
		}
	}

	public void remove(DomainTypeAttributeDto data) {
		dtService.remove(data);
		view.refreshAttribute();
	}

	public void save(DomainTypeAttributeDto data, DomainTypeAttributeActions action, DomainTypeValueDto previousDefault) {
		boolean newDto = data.isNew();
		try {
			// The work-session change event is fired only after a successful save. Any exception
			// is logged and the root cause message is shown. The attribute view is reloaded to
			// discard the failed edit, and the work session is force-updated.
			DomainTypeAttributeDto saved = dtService.save(data, action, previousDefault);
			if (newDto) {
				view.addTypeAttribute(saved);
			}
			else {
				view.refreshAttribute();
			}
			eventBusGlobal.fireEvent(Event.newWSElementChange());
		}
		catch (Exception e) {
			LOGGER.error("", e);
			Notification.show(Messages.message("domainDefinition.dta.update.error", Throwables.getRootCause(e).getMessage()),
					Notification.Type.ERROR_MESSAGE);
			view.refreshAttribute();
			mainPresenter.workSessionForceUpdate();
		}
	}

	List<DomainTypeAttributeDto> getAttributeList(Integer selectedTypeId) {
		List<DomainTypeAttributeDto> attributes = dtService.getAttributeList(selectedTypeId);
		// Sorts in place by group order, then attribute order, then code. Example: (g1,o2,"b"),
		// (g0,o5,"x"), (g1,o2,"a") sorts to "x", "a", "b".
		attributes.sort((o1, o2) -> {
			int group = o1.getGroupOrder() - o2.getGroupOrder();
			if (group == 0) {
				int order = o1.getAttrOrder() - o2.getAttrOrder();
				if (order == 0) {
					return o1.getCode().compareTo(o2.getCode());
				}
				return order;
			}
			return group;
		});
		return attributes;
	}

	List<String> getFunParamList() {
		List<MpElementDecorator<?>> tmpList = MpElementDecorator.getAvailableElements(mpService);
		return MpElementDecorator.getFunParamCodes(tmpList);
	}

	List<DomainTypeDto> getTypeToCombo() {
		// Returns the cached list without reloading; it is null before the first getTypeList.
		return types;
	}

	boolean isUniqueCodeInCollection(int typeId, String code, int id) {
		return dtService.isUniqueCodeInCollection(typeId, code, id);
	}

	boolean isUniqueCodeInAttribute(Integer typeId, String code, int id) {
		return dtService.isUniqueCodeInAttribute(typeId, code, id);
	}

	boolean isUniqueCode(String code, int id) {
		return dtService.isUniqueCode(code, id);
	}

	void saveCollectionOrder(Integer selectedTypeId, List<Integer> containerIds) {
		dtService.saveCollectionOrder(selectedTypeId, containerIds);
		view.refreshCollection();
		// Runs after the view refresh; the returned domain is not used here.
		dcService.getDomain("/");
	}

	void saveAttributeOrder(Integer selectedTypeId, List<Integer> containerIds) {
		dtService.saveAttributeOrder(selectedTypeId, containerIds);
		view.refreshAttribute();
	}

	boolean isValidToRemove(DomainTypeDto data) {
		return dtService.isTypeValidToRemove(data);
	}

	boolean isDomainEmpty() {
		return dtService.isEmptyDomain();
	}

	boolean isMoreThanOneElementPerCollection(int collectionId) {
		return dtService.isMoreThanOneElementPerCollection(collectionId);
	}

	DomainExpImpService getExpImpService() {
		return expImpService;
	}

	DomainImportFacade getDomainImportFacade() {
		return domainImportFacade;
	}

	public UserManagementService getUserManagementService() {
		return userManagementService;
	}

	List<DomainElementInfo> getElementsAttr(int attrId) {
		return dtService.getElementsAttr(attrId);
	}

	List<DomainElementInfo> getElementsInOpenSession(int attrId) {
		return dtService.getElementsInOpenSessionAttr(attrId);
	}

	List<DomainElementInfo> getElementsColl(Integer collId) {
		return dtService.getElementsColl(collId);
	}

	Map<String, List<String>> getAttributeOrder(Integer selectedTypeId) {
		return dtService.getAttributeOrder(selectedTypeId);
	}

	/**
	 * Unlike the overload taking a list of ids, this one does not refresh the view.
	 */
	void saveAttributeOrder(Integer selectedTypeId, List<String> groupOrder, Map<String, List<String>> attributeOrder) {
		dtService.saveAttributeOrder(selectedTypeId, groupOrder, attributeOrder);

	}

	int eraseAttribute(DomainTypeAttributeDto data) {
		// Returns the service's result unchanged, after firing the same work-session change event
		// as a successful attribute save.
		final int result = dtService.clearAttribute(data);
		eventBusGlobal.fireEvent(Event.newWSElementChange());
		return result;
	}

	boolean isCollectionUsedInConfiguration(int collectionId) {
		// A collection counts as used when the service lists any element for it.
		return !dtService.getElementsColl(collectionId).isEmpty();
	}
}
