/*
 * Backs the sandbox type-definition screen. It builds the view, loads defined types and their
 * attributes through the types-definition service, and applies the create, change and delete
 * requests the view sends back, with write operations restricted to the PAR_W role. After types or
 * attributes change, it reloads the lists shown and clears the inspector's collection and sub-path
 * caches so that later path checks see the new definitions. It also imports and exports the
 * sandbox, either as an Excel workbook or as a text bundle definition, using byte buffers filled
 * by the upload listeners. showView must run before init, because init uses the view that showView
 * creates.
 */
package pl.dormezo.mpp.ui.sandbox;

import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Notification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.persistence.config.DefinitionParser;
import pl.dormezo.hyperon.persistence.config.DefinitionPrinter;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxDao;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxService;
import pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.exports.SandboxExcelExporter;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.sandbox.OpenSandboxElementDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.sandbox.SandboxInspector;
import pl.dormezo.mpp.mp.sandbox.form.SuggestedValuesProvider;
import pl.dormezo.mpp.mp.service.security.UserRoleChecker;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxActionQueue;
import pl.dormezo.mpp.mp.service.sxtd.importer.SandboxImporter;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.UITheme;
import pl.dormezo.mpp.ui.UIToolKit;
import pl.dormezo.mpp.ui.UIUtils;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.bus.event.UpdateTreeParameters;

/**
 * Sandbox type definition presenter
 */
@Component
@Scope("prototype")
@Navigateable("/sandbox")
public class SandboxTypesDefinitionPresenter implements ShowablePresenter {

    // region static

    private static final Logger LOGGER = LoggerFactory.getLogger(SandboxTypesDefinitionPresenter.class);

    // endregion static

    // region fields

    private SandboxTypesDefinitionView view = null;

    /**
     * Passed to the Excel import; the view sets it through setRemoveNotIncludedTypes before
     * importSandbox runs.
     */
    private boolean removeNotIncludedTypes = false;

    @Autowired
    private SandboxTypesDefinitionService service;

    @Autowired
    private MpService mpService;

    @Autowired
    private SandboxInspector sandboxInspector;

    /**
     * The data source is used only to build the GMO sandbox DAO in init.
     */
    @Autowired
    @Qualifier("dataSource")
    private DataSource dataSource;

    @Autowired
    private SandboxImporter sandboxImporter;

    /**
     * Created in init, so exportGmoBundleDef relies on init having run first.
     */
    private GmoSandboxService gmoSandboxService;

    /**
     * Lazily filled by getAvailableDataTypes and reset to null by saveType and deleteDefinedType,
     * so the next read queries the service again.
     */
    private List<SandboxDataTypeDecorator> cachedAvailableDataTypes = null;

    // endregion fields

    public void init() {
        // Dereferences view, which stays null until showView assigns it.
        view.resetView();
        // The attribute list is not loaded here; it is filled when showTypeAttributes is called
        // for a chosen type.
        view.showDefinedTypes(service.getAllTypes());

        gmoSandboxService = new GmoSandboxService(new GmoSandboxDao(dataSource));
    }

    // region Showable

    @Override
    public void showView(ShowEventParameters parameters) {
        // Users without any parameter read right get a warning, and navigation is marked forbidden
        // before any view is built.
        if (!UserRoleChecker.hasAnyParamReadRight()) {
            Notification.show(Messages.message("authentication.login.accessDenied"), Notification.Type.WARNING_MESSAGE);
            parameters.setNavigationForbiden(true);
            return;
        }
        // The view receives the Spring proxy rather than this, so its calls back into the @Secured
        // methods pass through the security check. AopContext throws IllegalStateException unless
        // proxy exposure is enabled.
        view = new SandboxTypesDefinitionView((SandboxTypesDefinitionPresenter) AopContext.currentProxy());
        UIUtils.setMainContent(view);

        // Try to open sandbox tree element
        if (parameters.getOther() instanceof OpenSandboxElementDto) {
            // Navigation can carry a request to preselect a tree element: either an attribute
            // within its type, or just the type.
            OpenSandboxElementDto openSandboxElementDto = (OpenSandboxElementDto) parameters.getOther();
            if (openSandboxElementDto.isOpenSandboxAttributeAction()) {
                view.selectAttribute(openSandboxElementDto.getSandboxTypeId(), openSandboxElementDto.getSandboxAttributeId());
            } else {
                view.selectType(openSandboxElementDto.getSandboxTypeId());
            }
        }
    }

    @Override
    public UpdateTreeParameters getUpdateTreeParameters(ShowEventParameters parameters) {
        // No changes on the tree
        return UpdateTreeParameters.createUnchangedPath();
    }

    // endregion Showable

    // region service

    void showTypeAttributes(Integer typeId) {
        List<SandboxAttributeDto> attributes = service.getAllAttributes(typeId);
        view.showDefinedAttributes(attributes);
    }

    @Secured("PAR_W")
    void deleteDefinedType(SandboxTypeDto typeData) {

        // Returns the types that still reference this one; an empty string means none do, so
        // deletion may proceed.
        String str = service.showTypesThatUsesType(typeData.getId());
        if (str.length() == 0) {
            service.deleteType(typeData.getId());
            // Types defined by the sandbox also appear among the data types, so a deleted type
            // must leave that list.
            cachedAvailableDataTypes = null; // Need to reload this data
            refreshTypes();
            UIToolKit.showInfo("", Messages.message("sandbox.model.typeDelete.success", typeData.getName()));
        } else {
            // A type still in use is not deleted, and the message lists the referencing types from
            // the string above.
            Notification.show(Messages.message("sandbox.model.import.typeIsInUse", str));
        }
    }

    @Secured("PAR_W")
    void saveType(SandboxTypeDto typeData) {
        try {
            // Cleared before the save, so the list is reloaded even if the save fails partway.
            cachedAvailableDataTypes = null; // Need to reload this data
            if (typeData.isNew()) {
                // A new type is created under the current profile, and the stored row is read back
                // by its generated id to show it.
                Integer typeId = service.defineType(getCurrentDefinition(), typeData);
                view.showDefinedType(service.getTypeById(typeId));
            } else {
                service.changeType(typeData);
            }
        } catch (Exception e) {
            LOGGER.error("", e);
            UIToolKit.showError(Messages.message("sandbox.model.typeSave.error"), e.getMessage());
        } finally {
            // Runs on success and on error alike, reloading types, emptying the attribute list and
            // clearing path caches.
            refreshTypes();
        }
    }

    private String getCurrentDefinition() {
        return service.getCurrentProfile();
    }

    @Secured("PAR_W")
    void saveAttribute(SandboxAttributeDto attributeData) {
        try {
            if (attributeData.isNew()) {
                // After defineAttribute, the DTO is filled from the stored row, which gives it its
                // new id before the view adds it.
                Integer attributeId = service.defineAttribute(attributeData);
                reloadAttributeData(attributeId, attributeData);
                view.attributeDefined(attributeData);
            } else {
                // For an existing attribute, the same DTO object the view holds is refreshed in
                // place after the change.
                service.changeAttribute(attributeData);
                final Integer attributeId = attributeData.getId();
                reloadAttributeData(attributeId, attributeData);
                view.attributeModified();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            UIToolKit.showError(Messages.message("sandbox.model.attributeSave.error"), e.getMessage());
        }
    }

    @Secured("PAR_W")
    void deleteAttribute(SandboxAttributeDto attributeData) {
        service.deleteAttribute(attributeData.getId());
        view.attributeRemoved(attributeData);
        UIToolKit.showInfo("", Messages.message("sandbox.model.attributeDelete.success", attributeData.getName()));
    }

    void configureAttributeSuggestedValues(SuggestedValueConfigurationDto dto) {
        try {
            // A null or empty provider name means the suggested-values setting is removed for the
            // attribute instead of saved.
            if (StringUtils.isNotEmpty(dto.getValueProviderName())) {
                service.changeAttributeSuggestedValuesConfiguration(dto);
            } else {
                service.deleteSuggestedValue(dto.getAttributeId());
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            UIToolKit.showError(Messages.message("sandbox.model.attributeSettingsSave.error"), e.getLocalizedMessage());
        }
    }

    SuggestedValueConfigurationDto getAttributeSuggestedValuesConfiguration(Integer attributeId) {
        SuggestedValueConfigurationDto conf = service.getAttributeSuggestedValueConfigurationById(attributeId);
        // Never returns null: an attribute without a stored configuration gets an empty one bound
        // to its id.
        if (conf == null) {
            conf = new SuggestedValueConfigurationDto(attributeId);
        }
        return conf;
    }

    /**
     * reload types list, clear attributes list and invalidate path caches
     */
    private void refreshTypes() {
        view.showDefinedTypes(service.getAllTypes());
        view.showDefinedAttributes(null);
        invalidateCollectionAndSubPathCache();
    }

    /**
     * Reload data on view and model after successful DB transaction
     */
    void reloadAttributeData(Integer id, SandboxAttributeDto attributeData) {
        // Copies stored fields onto the caller's DTO instead of replacing it, so objects the view
        // already holds show the saved state.
        SandboxAttributeDto freshData = service.getAttributeById(id);
        attributeData.setId(freshData.getId());
        attributeData.setName(freshData.getName());
        attributeData.setDescription(freshData.getDescription());
        attributeData.setGmoPersistence(freshData.getGmoPersistence());
        attributeData.setGmoColumnName(freshData.getGmoColumnName());
        attributeData.setContainingTypeId(freshData.getContainingTypeId());
        attributeData.setDataType(freshData.getDataType());
        // Attribute changes can alter whether a path is a collection or sub-path, so both
        // inspector caches are dropped.
        invalidateCollectionAndSubPathCache();
    }

    List<SandboxDataTypeDecorator> getAvailableDataTypes() {
        // Wraps each service DTO in a decorator that supplies the icon the view displays.
        if (cachedAvailableDataTypes == null) {
            List<SandboxDataTypeDecorator> list = new ArrayList<>();
            for (SandboxDataTypeDto type : service.getAvailableDataTypes()) {
                list.add(new SandboxDataTypeDecorator(type));
            }
            cachedAvailableDataTypes = list;
        }
        return cachedAvailableDataTypes;
    }

    List<String> getAvailableValueProviderTypes() {
        return service.getAvailableSuggestedValuesProvidersNames();
    }

    List<ParameterDto> getAllParameters() {
        // A single page from 0 with size Integer.MAX_VALUE fetches every parameter matching an
        // empty filter in one call.
        final PageRequest allResults = new PageRequest(0, Integer.MAX_VALUE);
        return mpService.findParameters(new ParamFilter(), allResults);
    }

    Map<Class<? extends SuggestedValuesProvider>, String> getProviderClassesToBeanNamesMap() {
        // Keyed by Spring bean name.
        Map<String, SuggestedValuesProvider> valueProviders = service.getAvailableSuggestedValuesProviders();
        // Get providers classes from spring beans:
        Map<String, Class<? extends SuggestedValuesProvider>> providersClasses
                = Maps.transformValues(valueProviders, provider -> provider != null ? provider.getClass() : null);
        // Inverts bean name to class into class to bean name; for example, {"dict" -> DictProvider
        // instance} becomes {DictProvider.class -> "dict"}. Guava's HashBiMap throws
        // IllegalArgumentException if two beans share a class.
        return HashBiMap.create(providersClasses).inverse();
    }

    boolean isContextModelPropertyModifiableFor(SandboxTypeDto typeData) {
        SandboxTypeDto sandboxModel = service.getContextModelForDefinition(service.getCurrentProfile());
        // True when the profile has no context model yet or this type is that model. A new type
        // with a null id gives false whenever a model exists.
        return (sandboxModel == null) || sandboxModel.getId().equals(typeData.getId());
    }

    /**
     * Export sandbox Excel file
     */
    public void export(ByteArrayOutputStream baos) throws IOException {
        // Writes the whole sandbox for the logged-in user's profile into the given buffer.
        new SandboxExcelExporter().export(
                baos,
                LoginHelper.getCurrentProfileCode(),
                service
        );
    }

    void exportGmoBundleDef(ByteArrayOutputStream baos) throws IOException {
        // Uses the GMO sandbox service built in init, which must have run before.
        new GmoBundleDefExporter(
                gmoSandboxService
        ).export(baos, LoginHelper.getCurrentProfileCode());
    }

    /**
     * Import sandbox from Excel file
     */
    void importSandbox(ByteArrayOutputStream baos) {
        // The removeNotIncludedTypes flag decides how types missing from the workbook are handled;
        // the types list is refreshed afterwards.
        new SandboxExcelGuiImporter().importSandbox(
                baos,
                service,
                removeNotIncludedTypes
        );
        refreshTypes();
    }

    void importSandboxFromDef(ByteArrayOutputStream baos) {
        byte[] bytes = baos.toByteArray();
        // The uploaded bytes are decoded as UTF-8 before parsing.
        String text = getText(bytes);
        BundleDef def = new DefinitionParser(text).parse();
        // The guard avoids printing the whole bundle unless debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("importing sandbox from def file: \n{}", DefinitionPrinter.standardPrinter(def).print());
        }

        // prepare computes the changes needed to match the bundle; save runs only when there is at
        // least one action, while refreshTypes always runs.
        SandboxActionQueue queue = sandboxImporter.prepare(def);
        if (queue.hasActions()) {
            sandboxImporter.save(queue);
        }
        refreshTypes();
    }

    private String getText(byte[] content) {
        try {
            // commons-io declares no checked exception here; a failure would come unchecked.
            return IOUtils.toString(content, "UTF-8");
        } catch (java.io.UncheckedIOException e) {
            LOGGER.error("", e);
            // Wraps the failure in the runtime's own exception, so the import stops before
            // parsing.
            throw new HyperonRuntimeException("Failed to read sandbox text file", e);
        }
    }

    void setRemoveNotIncludedTypes(boolean removeNotIncludedTypes) {
        this.removeNotIncludedTypes = removeNotIncludedTypes;
    }

    // region helpers

    /**
     * Invalidate compiled path caches since definitions were modified
     */
    private void invalidateCollectionAndSubPathCache() {
        // Called after every change to types or attributes.
        invalidateCollectionCache();
        invalidateSubPathCache();
    }

    private void invalidateCollectionCache() {
        sandboxInspector.invalidateIsCollectionCache();
    }

    private void invalidateSubPathCache() {
        sandboxInspector.invalidateIsSubpathCache();
    }

    // endregion helpers

    // endregion service

    // region internal classes

    /**
     * Decorator for {@link SandboxDataTypeDto}
     */
    public static class SandboxDataTypeDecorator extends SandboxDataTypeDto {

        /**
         * Wraps a data type DTO for the view, delegating the name and qualified name to the
         * wrapped instance.
         */
        private static final long serialVersionUID = 1L;

        private SandboxDataTypeDto instance;

        SandboxDataTypeDecorator(SandboxDataTypeDto instance) {
            this.instance = instance;
        }

        @Override
        public String getName() {
            return instance.getName();
        }

        @Override
        public String getQualifiedName() {
            return instance.getQualifiedName();
        }

        public SandboxDataTypeDto getInstance() {
            return instance;
        }

        public ThemeResource getIcon() {
            // Black bullet marks types defined in the sandbox; blue marks all others.
            if (instance.isDefinedBySandbox()) {
                return UITheme.ICON_BULLET_BLACK;
            }
            return UITheme.ICON_BULLET_BLUE;
        }
    }

    /**
     * Wraps a GMO persistence constant for display like the data type decorator: the name and
     * qualified name are the constant's name, and the caption is its localized message.
     */
    public static class SandboxGmoPersistDecorator {

        private SandboxAttrGmoPersistence gmo;

        SandboxGmoPersistDecorator(SandboxAttrGmoPersistence gmo) {
            this.gmo = gmo;
        }

        public String getName() {
            return gmo.name();
        }

        public String getQualifiedName() {
            return getName();
        }

        public String getCaption() {
            return Messages.enumMessage(gmo);
        }

        public SandboxAttrGmoPersistence getInstance() {
            return gmo;
        }

        public ThemeResource getIcon() {
            return UITheme.ICON_BULLET_BLACK;
        }
    }

    // endregion internal classes

}
