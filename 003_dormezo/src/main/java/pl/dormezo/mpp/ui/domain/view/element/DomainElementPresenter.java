/*
 * Drives the screen for a single domain element. showView builds a DomainElementView for the tree
 * node carried by the show event. The view then calls back into this presenter to save attributes,
 * clone, delete, open referenced parameters or functions, copy attributes between elements and run
 * extension buttons. The node and view fields are set by showView and read by later actions such
 * as save, delete, modify and editionStatus, so showView must run first. After a change the
 * presenter saves through deService, refreshes the element or fires tree reload events on
 * eventBus, and shows a localized notification. Attribute copying goes through two dialog
 * handlers: fillAttributes builds DomainElementCopyAttributeDto pairs, and an AttributeCopyWindow
 * lets the user choose which codes to write.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Notification;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.runtime.decoder.FunctionCascadeParser;
import pl.dormezo.hyperon.runtime.decoder.ParamCascadeParser;
import pl.dormezo.hyperon.runtime.model.HyperonDomainObjectImpl;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.domain.objects.DomainObjectTypeAttributeValueType;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCollectionDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCopyAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementExtraAttrDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.service.domain.DomainExpImpService;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;
import pl.dormezo.mpp.ui.domain.view.DomainPresentationView;
import pl.dormezo.mpp.ui.domain.view.collection.AbstractDomainCollectionActionProvider;
import pl.dormezo.mpp.ui.domain.view.collection.DomainCollectionPresenter;
import pl.dormezo.mpp.ui.domain.view.domaintree.CollectionChildrenProvider;
import pl.dormezo.mpp.ui.extension.ExtensionArea;
import pl.dormezo.mpp.ui.extension.ExtensionComponentProvider;
import pl.dormezo.mpp.ui.extension.component.button.DomainAttrExtensionButtonDetails;
import pl.dormezo.mpp.ui.extension.component.url.UrlActionContextValueProvider;
import pl.dormezo.mpp.ui.extension.component.url.VaadinUrlActionExecutorWrapper;
import pl.dormezo.mpp.ui.mp.parameter.filter.FilterSerializator;
import pl.dormezo.mpp.ui.navigator.ParFunNavigator;
import pl.dormezo.mpp.ui.test.MpElementDecorator;
import pl.dormezo.mpp.ui.tree.TreeNode;

/**
 * A Vaadin UI-scoped Spring bean, so one instance, with its node and view fields, serves one UI.
 */
@SpringComponent
@UIScope
@Navigateable("/domainPresentation/domainElement")
public class DomainElementPresenter extends AbstractDomainCollectionActionProvider implements ShowablePresenter, EventListener {

    @Autowired
    private MpService mpService;
    @Autowired
    private RegionService regionService;
    @Autowired
    private DomainExpImpService expImpService;
    @Autowired
    private CollectionChildrenProvider collectionChildrenProvider;
    @Autowired
    private ParFunNavigator navigator;
    @Autowired
    private FilterSerializator filterSerializator;
    @Autowired
    private ParameterFilterService parameterFilterService;
    @Autowired
    private DomainFilterValuesHolder domainFilterValuesHolder;
    @Autowired
    private ExtensionComponentProvider extensionComponentProvider;
    @Autowired
    private VaadinUrlActionExecutorWrapper extensionActionExecutor;
    /**
     * The view on screen, replaced on each showView; delete, save, editionStatus, onEvent and
     * removeAdditionalAction use it without a null check.
     */
    private DomainElementView view;
    /**
     * The tree node of the element on screen; its full path locates the element in the cache, and
     * its parent node is the target of reload events.
     */
    private TreeNode node;

    /**
     * Runs once after injection, so onEvent receives bus events for the life of this UI-scoped
     * bean.
     */
    @PostConstruct
    public void registerAsListeners() {
        eventBus.register(this);
    }

    @Override
    public void showView(ShowEventParameters parameters) {
        LOGGER.debug("enter showview");
        // Start time for the elapsed milliseconds logged when the method leaves.
        long t = System.currentTimeMillis();
        node = parameters.getNode();
        // The view is built from the cached domain object at the node's full path and the shared
        // filter values holder. It is then placed into the main content, which must be a
        // DomainPresentationView or the cast throws.
        view = new DomainElementView(this, node, dCacheService.getDomain(node.getFullPath()),
                domainFilterValuesHolder);
        ((DomainPresentationView) UIUtils.getMainContent()).reloadMainPart(view);
        LOGGER.debug("leave showview, time={}", System.currentTimeMillis() - t);
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // Tree selection follows the shown node's full path.
        return UpdateTreeParameters.createWithFullPath(parameters.getNode().getFullPath());

    }

    /**
     * Delegates to the domain cache for the collections nested under the given element.
     */
    List<DomainElementCollectionDto> findElementSubCollections(final HyperonDomainObjectImpl parentNode) {
        return dCacheService.findElementSubCollections(parentNode);

    }
    
    DomainElementDto getCompleteDomainElement(String elementPath) {
        return dCacheService.getCompleteDomainElement(elementPath);
    }

    /**
     * Hands the removal to the inherited remove, together with the current node and view.
     */
    public void delete(DomainElementDto dto) {
        super.remove(dto, node, view);
    }

    void cloneObject(DomainElementDto dto) {
        // After cloning, the children of the current node's parent are reloaded so the tree shows
        // the clone.
        deService.cloneObject(dto);
        eventBus.fireEvent(
                Event.newReloadTreeNodeChildrenEvent(prepareParameters(node.getParentNode())));
        Notification.show(Messages.message("domain.view.clone.message"));
    }

    /**
     * Saves, then selects the tree node; the attribute copy handlers use this overload.
     */
    public void modify(DomainElementDto dto, List<DomainElementAttributeDto> attributes) {
        modify(dto, attributes, true);
    }

    public void modify(DomainElementDto dto, List<DomainElementAttributeDto> attributes, boolean fireSelectTreeNodeEvent) {
        // isNew is read before the save. A new element is then refreshed as if its code had
        // changed.
        boolean newElement = dto.isNew();
        DomainElementBasicDto newDto = deService.saveAttributes(dto, attributes);
        refreshAfterElementModification(node, newDto, new RefreshElementAttributes()
                .withCodeChanged(newElement)
                .withFireSelectTreeNodeEvent(fireSelectTreeNodeEvent));
        Notification.show(Messages.message("domain.view.attribute.save.message"));
    }

    List<String> getFuncParamDictionaryType() {
        // Collects the available MP elements and reduces them to their codes through
        // MpElementDecorator.
        List<MpElementDecorator<?>> tmpList = MpElementDecorator.getAvailableElements(mpService);
        return MpElementDecorator.getFunParamCodes(tmpList);
    }

    void navigateToAttributeRef(DomainElementAttributeDto elementAttribute) {
        // Uses the reference name with its parameters removed, so the navigator gets a bare code.
        navigateToAttributeRef(elementAttribute.getRefType(), elementAttribute.getRefNameWithoutParams());
    }

    void navigateToAttributeRef(DomainObjectTypeAttributeValueType type, String code) {
        showParFun(type, code);
    }

    /**
     * Only FUNCTION and PARAMETER references can be opened; any other type throws
     * IllegalArgumentException.
     */
    private void showParFun(DomainObjectTypeAttributeValueType type, String code) {
        switch (type) {
            case FUNCTION:
                navigator.navigateToFunction(parseFunctionCode(code));
                break;
            case PARAMETER:
                navigator.navigateToParameter(parseParameterCode(code));
                break;
            default:
                throw new IllegalArgumentException("DomainObjectTypeAttributeValueType " + type + " not supported");
        }
    }

    private String parseFunctionCode(String code) {
        // The cascade parser pulls out the function code that navigateToFunction expects.
        FunctionCascadeParser parser = new FunctionCascadeParser();
        return parser.parse(code).getFunctionCode();
    }

    private String parseParameterCode(String code) {
        // Same as parseFunctionCode, but for parameter codes.
        ParamCascadeParser parser = new ParamCascadeParser();
        return parser.parse(code).getParamCode();
    }

    void modifyExtraAttr(DomainElementDto dto, List<DomainElementExtraAttrDto> attributes) {
        // Extra attributes are saved through their own service call, and the refresh keeps the
        // code unchanged.
        DomainElementBasicDto newDto = deService.saveExtraAttr(dto, attributes);

        refreshAfterElementModification(node, newDto, new RefreshElementAttributes().withCodeChanged(false));
        Notification.show(Messages.message("domain.view.dynamicAttribute.save.message"));
    }

    public void detachRegion(Integer id) {
        DomainElementDto dto = deService.detachRegionFromProduct(id);
        // A null result from the service skips both the refresh and the confirmation.
        if (dto != null) {
            refreshAfterElementModification(node, dto, new RefreshElementAttributes().withCodeChanged(false));
            Notification.show(Messages.message("dov.product.regionDetach.confirmation"));
        }
    }

    boolean isSessionActive() {
        // Delegates to the region service's session check.
        return regionService.isActiveSession();
    }

    /**
     * Only refreshes and notifies; no save happens here.
     */
    void reloadAfterRegionSet(DomainElementDto dto) {
        refreshAfterElementModification(node, dto, new RefreshElementAttributes().withCodeChanged(false));
        Notification.show(Messages.message("domain.view.region.set.message"));
    }

    public RegionService getRegionService() {
        return regionService;
    }

    public void save(DomainElementDto dto) {
        // Hands the save to the inherited save, together with the current node and view.
        super.save(dto, node, view);
    }

    @Override
    public void editionStatus(boolean started) {
        // Passes the editing state to the view's action status.
        view.changeActionStatus(started);
    }

    @Override
    protected void saveAdditionalAction(DomainElementBasicDto saved, TreeNode node, boolean codeChanged) {
        // The parent is reloaded only when the saved element's parent id differs from the current
        // node's item id. For example, node id 12 and saved parent id 12 gives no reload, while
        // saved parent id 7 reloads the parent.
        refreshAfterElementModification(node, saved, new RefreshElementAttributes()
                .withCodeChanged(codeChanged)
                .withReloadParent(!node.getItemId().equals(saved.getParentId())));
    }

    @Override
    protected void updateParent(DomainElementBasicDto data, TreeNode node) {
        // The current node's id is used as the parent, so data saved from here is attached under
        // the element on screen.
        data.setParentId(getParentId(node));
    }

    @Override
    protected void removeAdditionalAction(DomainElementBasicDto data, TreeNode node) {
        // When the view reports that a collection element was removed, the current element is
        // refreshed in place without reloading its parent. Otherwise the children of the parent
        // node are reloaded, and the view is refreshed with null.
        if (view.isCollectionElementRemoved()) {
            refreshAfterElementModification(node, data, new RefreshElementAttributes()
                    .withCodeChanged(false)
                    .withReloadParent(false));
        } else {
            eventBus.fireEvent(Event.newReloadTreeNodeChildrenEvent(prepareParameters(node.getParentNode())));
            view.refresh(null);
        }
    }

    @Override
    public void onEvent(final Event event) {
        // Only accordion-open events are handled; they restore the view's sections.
        if (event.getType() == Event.Type.ACCORDIONSELECTION_OPEN) {
            view.restoreSections();
        }
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public boolean isUniqueCodeInCollection(DomainElementBasicDto dto, String parentPath, String collectionCode) {
        // The cache returns sibling codes with this element's id excluded, so saving an element
        // under its own code still passes. For example, with siblings A and B and the dto being B,
        // the set is {A}, so B counts as unique.
        Set<String> codes = dCacheService.findChildrenCodes(parentPath, collectionCode, dto.getId());
        return !codes.contains(dto.getCode());
    }

    @Override
    protected Integer getParentId(final TreeNode node) {
        // Node item ids are treated as Integer element ids; any other id type fails the cast.
        return (Integer) node.getItemId();
    }

    @Override
    public boolean isElementInReference(Integer id) {
        // An id of -1 returns false without asking the service. The id is unboxed for this
        // comparison, so it must not be null.
        if (id == -1) {
            return false;
        }

        return deService.isElementInReference(id);
    }

    DomainExpImpService getExpImpService() {
        return expImpService;
    }

    @Override
    protected String getParentPath(TreeNode node) {
        // The parent path is the node's full path, to match getParentId.
        return node.getFullPath();
    }

    void processCopyFrom(DomainElementDto dto, String path) {
        // Candidates come from the cache for the given path and this element's collection code. An
        // empty list only shows a notice, and the handler runs when the selection window closes.
        List<DomainReferenceDto> elementsToSelect = dCacheService.findElementsToCopy(path, dto.getCollectionCode(), null);
        if (elementsToSelect.isEmpty()) {
            Notification.show(Messages.message("domain.view.collection.copyElement.noElements"));
        } else {
            DomainCopyFromSelectionWindow window = new DomainCopyFromSelectionWindow(Messages.message("domain.view.collection.copyElement.title"), elementsToSelect);
            window.withHandler(new ProcessAttributesCopyFrom(window, dto));
            window.open();
        }
    }

    void processCopyTo(DomainElementDto dto, String path) {
        // Mirrors processCopyFrom, but here this element is the source and the window returns
        // several target paths.
        List<DomainReferenceDto> elementsToSelect = dCacheService.findElementsToCopy(path, dto.getCollectionCode(), null);
        if (elementsToSelect.isEmpty()) {
            Notification.show(Messages.message("domain.view.collection.copyElement.noElements"));
        } else {
            DomainCopyToSelectionWindow window = new DomainCopyToSelectionWindow(Messages.message("domain.view.collection.copyElement.title"), elementsToSelect);
            window.withHandler(new ProcessAttributesCopyTo(window, dto));
            window.open();
        }
    }

    /**
     * Copies the chosen attribute values from one selected element into the element given as
     * target.
     */
    private final class ProcessAttributesCopyFrom implements DialogBox.MessageBoxResultHandler {

        private final DomainCopyFromSelectionWindow window;
        private final DomainElementDto target;

        private ProcessAttributesCopyFrom(DomainCopyFromSelectionWindow window, DomainElementDto dto) {
            this.window = window;
            this.target = dto;
        }

        @Override
        public void handleResult(boolean result) {
            // A negative dialog result does nothing.
            if (result) {
                // The source is the complete element at the single path picked in the selection
                // window.
                DomainElementDto source = dCacheService.getCompleteDomainElement(window.getSelectedPath());
                DomainElementCopyAttributeDto sourceDto = new DomainElementCopyAttributeDto(source.getCode());
                DomainElementCopyAttributeDto targetDto = new DomainElementCopyAttributeDto(target.getCode());
                fillAttributes(source, sourceDto, target, targetDto);
                // With no source attributes there is nothing to offer, so the attribute dialog is
                // not opened.
                if (sourceDto.getAttributesQuantity() == 0) {
                    Notification.show(Messages.message("domain.view.collection.copyElement.noAttributes"));
                    return;
                }

                // A single-entry map, so this handler can use the same AttributeCopyWindow as the
                // multi-target copy.
                Map<String, DomainElementCopyAttributeDto> targets = new HashMap<>();
                targets.put(target.getCode(), targetDto);
                AttributeCopyWindow window = new AttributeCopyWindow(Messages.message("domain.view.collection.copyElement.attrDialog.title"), sourceDto, targets,
                        unused -> {
                            for (Map.Entry<String, DomainElementCopyAttributeDto> element : targets.entrySet()) {
                                List<String> changed = element.getValue().getChangedCodes();
                                if (!changed.isEmpty()) {
                                    for (DomainElementAttributeDto attr : target.getAttributes()) {
                                        if (changed.contains(attr.getCode())) {
                                            attr.setValue(sourceDto.getAttrValue(attr.getCode()));
                                        }
                                    }
                                    modify(target, target.getAttributes());
                                }
                            }
                        });
                window.open();
            }
        }
    }

    /**
     * Copies the chosen attribute values from the element given as source into one or more
     * selected elements.
     */
    private final class ProcessAttributesCopyTo implements DialogBox.MessageBoxResultHandler {

        private final DomainCopyToSelectionWindow window;
        private final DomainElementDto source;

        private ProcessAttributesCopyTo(DomainCopyToSelectionWindow window, DomainElementDto dto) {
            this.window = window;
            this.source = dto;
        }

        @Override
        public void handleResult(boolean result) {
            if (result) {
                Map<String, DomainElementCopyAttributeDto> targets = new HashMap<>();
                DomainElementCopyAttributeDto sourceDto = new DomainElementCopyAttributeDto(source.getCode());
                // Each target's path is stored in its copy DTO so the target can be loaded again
                // when the copy is applied. Targets are keyed by code, so two selected elements
                // with the same code keep only the last one in the map.
                for (String targetPath : window.getSelectedPaths()) {
                    DomainElementDto target = dCacheService.getCompleteDomainElement(targetPath);
                    DomainElementCopyAttributeDto targetDto = new DomainElementCopyAttributeDto(target.getCode());
                    targetDto.setElementPath(targetPath);
                    fillAttributes(source, sourceDto, target, targetDto);
                    targets.put(target.getCode(), targetDto);
                }
                AttributeCopyWindow window = new AttributeCopyWindow(Messages.message("domain.view.collection.copyElement.attrDialog.title"), sourceDto, targets,
                        unused -> {
                            for (Map.Entry<String, DomainElementCopyAttributeDto> element : targets.entrySet()) {
                                List<String> changed = element.getValue().getChangedCodes();
                                if (!changed.isEmpty()) {
                                    // The target is fetched again from the cache when the copy is
                                    // applied, instead of reusing the instance loaded when the
                                    // window opened.
                                    DomainElementDto currentTarget = dCacheService.getCompleteDomainElement(element.getValue().getElementPath());
                                    for (DomainElementAttributeDto attr : currentTarget.getAttributes()) {
                                        if (changed.contains(attr.getCode())) {
                                            attr.setValue(sourceDto.getAttrValue(attr.getCode()));
                                        }
                                    }
                                    modify(currentTarget, currentTarget.getAttributes());
                                }
                            }
                        });
                window.open();
            }
        }
    }

    private void fillAttributes(DomainElementDto source, DomainElementCopyAttributeDto sourceDto, DomainElementDto target, DomainElementCopyAttributeDto targetDto) {
        // Works on a copy of the target list so that matched attributes can be removed without
        // changing the target DTO. Each source attribute goes into sourceDto and is paired with a
        // target value.
        List<DomainElementAttributeDto> targetAttrs = new ArrayList<>(target.getAttributes());
        for (DomainElementAttributeDto sourceAttr : source.getAttributes()) {
            fillNotEmptyAttributes(sourceDto, targetDto, targetAttrs, sourceAttr);
        }
    }

    private void fillNotEmptyAttributes(DomainElementCopyAttributeDto sourceDto, DomainElementCopyAttributeDto targetDto, List<DomainElementAttributeDto> targetAttrs, DomainElementAttributeDto sourceAttr) {
        sourceDto.addAttribute(sourceAttr.getCode(), sourceAttr.getValue(), sourceAttr.getGroupName(), sourceAttr.getAttrOrder());
        fillTargetAttribute(targetDto, targetAttrs, sourceAttr);
    }

    private void fillTargetAttribute(DomainElementCopyAttributeDto targetDto, List<DomainElementAttributeDto> targetAttrs, DomainElementAttributeDto sourceAttr) {
        // The matched target attribute is removed, so each target attribute pairs with at most one
        // source attribute. If the source has the same code twice, the second finds no match and
        // gets null. A source code the target lacks is also added with a null value.
        boolean processed = false;
        Iterator<DomainElementAttributeDto> attrIt = targetAttrs.iterator();
        while (attrIt.hasNext()) {
            DomainElementAttributeDto targetAttr = attrIt.next();
            if (sourceAttr.getCode().equals(targetAttr.getCode())) {
                processed = true;
                addTargetAttribute(targetDto, sourceAttr, targetAttr);
                attrIt.remove();
                break;
            }
        }
        if (!processed) {
            targetDto.addAttribute(sourceAttr.getCode(), null, sourceAttr.getGroupName(), sourceAttr.getAttrOrder());
        }
    }

    private void addTargetAttribute(DomainElementCopyAttributeDto targetDto, DomainElementAttributeDto sourceAttr, DomainElementAttributeDto targetAttr) {
        String sourceValue = sourceAttr.getValue();
        String targetValue = targetAttr.getValue();
        // Only equal non-null values are marked as the same. For example, source "5" and target
        // "5" go to addTheSameAttribute, while two nulls go to addAttribute with a null value.
        if ((sourceValue != null) && sourceValue.equals(targetValue)) {
            targetDto.addTheSameAttribute(sourceAttr.getCode(), targetValue, targetAttr.getGroupName(), targetAttr.getAttrOrder());
        } else {
            targetDto.addAttribute(sourceAttr.getCode(), targetValue, targetAttr.getGroupName(), targetAttr.getAttrOrder());
        }
    }

    boolean hasExtensionComponents(DomainElementDto elementDto) {
        // True only when some DOMAIN_ATTRIBUTE extension exists and at least one of its buttons
        // matches this element.
        return extensionComponentProvider.hasExtension(ExtensionArea.DOMAIN_ATTRIBUTE)
               && hasExtensionsForCurrentElement(elementDto);
    }

    private boolean hasExtensionsForCurrentElement(DomainElementDto elementDto) {
        List<DomainAttrExtensionButtonDetails> extensionComponents = getExtensionButtons();
        String profileCode = LoginHelper.getCurrentProfileCode();
        // A button matches when its business role equals the element's type nature and its profile
        // code equals the logged-in profile code. StringUtils.equals treats two nulls as equal.
        return extensionComponents.stream().anyMatch(button -> isSameBusinessRole(elementDto.getTypeNature(), button.getBusinessRole())
                                                               && StringUtils.equals(profileCode, button.getProfileCode()));
    }

    private boolean isSameBusinessRole(TypeNature elementBusinessRole, TypeNature buttonBusinessRole) {
        // A null element nature never matches, even against a null button role.
        return elementBusinessRole != null && elementBusinessRole == buttonBusinessRole;
    }

    List<DomainAttrExtensionButtonDetails> getExtensionButtons() {
        return extensionComponentProvider.getExtensionComponents(ExtensionArea.DOMAIN_ATTRIBUTE);
    }

    void collectionClickedAction(TreeNode node) {
        // Opens the collection presenter for the clicked node by firing a show event rather than
        // calling that presenter directly.
        eventBus.fireEvent(Event.newShowEvent(DomainCollectionPresenter.class, node));
    }

    CollectionChildrenProvider getCollectionChildrenProvider() {
        return collectionChildrenProvider;
    }

    public FilterSerializator getFilterSerializator() {
        return filterSerializator;
    }

    public ParameterFilterService getParameterFilterService() {
        return parameterFilterService;
    }

    void redirect(String url) {
        extensionActionExecutor.redirect(url);
    }

    void exchange(DomainAttrExtensionButtonDetails buttonDetails) {
        // Runs the button's action with context values taken from the current node's domain
        // object.
        extensionActionExecutor.exchangeAndPrintOutput(buttonDetails, createDomainContextValueProvider());
    }

    private UrlActionContextValueProvider createDomainContextValueProvider() {
        // The domain object is looked up once, when the provider is created. The path, however, is
        // read from node each time the key is asked for, and unknown keys return null.
        HyperonDomainObjectImpl domainObject = dCacheService.getDomain(node.getFullPath());
        return key -> {
            switch (key) {
                case "path":
                    return getEncodedPath();
                case "regionCode":
                    return domainObject.getRegion().getRegionCode();
                case "regionVersion":
                    return domainObject.getRegion().getVersionNumber();
                case "collectionCode":
                    return domainObject.getCollection().getCode();
                case "collectionTypeCode":
                    return domainObject.getCollectionType();
                default:
                    return null;
            }
        };
    }

    private String getEncodedPath() {
        try {
            // An encoding failure is logged and yields an empty string.
            return convertPathToUrlActionFormat(node.getFullPath());
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("", e);
            return "";
        }
    }

    private String convertPathToUrlActionFormat(String path) throws UnsupportedEncodingException {
        // URL-encodes the path with UTF-8; for example, a/b c becomes a%2Fb+c.
        return URLEncoder.encode(path, StandardCharsets.UTF_8.displayName());
    }
}
