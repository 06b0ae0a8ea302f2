/*
 * Manages, per profile, a sandbox definition made of named types and their attributes, and answers
 * questions about dotted attribute paths that start at the profile's context model type. Write
 * methods load entities through the DAOs, check name uniqueness and GMO table names, change the
 * entities and save them, and several then bump the definition timestamp. Read methods convert
 * entities to DTOs through one shared assembler. An attribute's data type comes either from a
 * static registry of names taken from HyperonConstantsUtil or from another sandbox type of the
 * same definition. Suggested value providers are the SuggestedValuesProvider beans collected into
 * a registry on each context refresh, and methods without a profile argument use the current
 * user's profile code from LoginHelper.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import com.googlecode.ehcache.annotations.Cacheable;
import com.googlecode.ehcache.annotations.KeyGenerator;
import com.googlecode.ehcache.annotations.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.EngineUtil;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandbox;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxDao;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxService;
import pl.dormezo.hyperon.persistence.validation.TablenameValidator;
import pl.dormezo.hyperon.runtime.helper.HyperonConstantsUtil;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.dao.sandbox.model.SandboxAttributeDao;
import pl.dormezo.mpp.dao.sandbox.model.SandboxTypeDao;
import pl.dormezo.mpp.dao.sandbox.model.SandboxTypesDefinitionDao;
import pl.dormezo.mpp.dao.sandbox.model.SuggestedValueConfigurationDao;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxAttribute;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxAttributeDataType;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxType;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxTypesDefinition;
import pl.dormezo.mpp.mp.sandbox.definition.SuggestedValueConfiguration;
import pl.dormezo.mpp.mp.sandbox.definition.TypeDefinitionSource;
import pl.dormezo.mpp.mp.sandbox.form.FormProperty;
import pl.dormezo.mpp.mp.sandbox.form.SuggestedValuesProvider;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;

/**
 * Implementacja interfejsu usługi obsługującej definicje typów sandboxa.
 */
@Service
public class SandboxTypesDefinitionServiceImpl
        implements ApplicationListener<ContextRefreshedEvent>, SandboxTypesDefinitionService {

    private static final Logger log = LoggerFactory.getLogger(SandboxTypesDefinitionServiceImpl.class);
    /**
     * Splits property paths in findAttributeByPath; isCollection and isSubPath split on the same
     * character through EngineUtil.
     */
    private static final char SX_ATTRIBUTE_SEPARATOR = '.';
    /**
     * One converter shared by all methods for entity-to-DTO conversion; it also reads and writes
     * provider settings through readerWriter.
     */
    private final SandboxTypesDefinitionAssembler assembler = new SandboxTypesDefinitionAssembler();
    /**
     * Keyed by bean name, as returned by beansOfTypeIncludingAncestors, and rebuilt by
     * onApplicationEvent; being a HashMap, the order of the provider names it yields is not fixed.
     */
    private final Map<String, SuggestedValuesProvider> suggestedValuesProvidersRegistry = new HashMap<>();
    @Autowired
    private SandboxTypesDefinitionDao definitionDao;
    @Autowired
    private SandboxTypeDao typeDao;
    @Autowired
    private SandboxAttributeDao attributeDao;
    @Autowired
    private SuggestedValueConfigurationDao suggestedValueDao;
    /**
     * Turns the provider settings stored on a SuggestedValueConfiguration into a map when
     * suggested values are loaded.
     */
    @Autowired
    private ObjectReaderWriter readerWriter;
    /**
     * Used only to build a new GmoSandboxService on each getSandbox or getBundleDef call.
     */
    @Autowired
    @Qualifier("dataSource")
    private DataSource dataSource;

    @Transactional(readOnly = true)
    @Override
    public SandboxTypeDto getContextModelForDefinition(String profile) {
        // ensureOneContextModel treats a null result as meaning the definition has no context
        // model yet.
        return assembler.convert(typeDao.findContextModelTypeByDefinitionName(profile));
    }

    @Transactional
    @Override
    public Integer defineType(String profile, SandboxTypeDto typeData) {
        return defineTypeInternally(profile, typeData);
    }

    /**
     * Creates the definition on first use for a profile, passing the profile as both constructor
     * arguments, then rejects a duplicate type name and an invalid GMO table name before building
     * the type. The type is attached to the definition before typeDao.save, and the returned id is
     * read from the saved instance.
     */
    private Integer defineTypeInternally(String profile, SandboxTypeDto typeData) {
        // Runs first so that, when the new type is flagged as context model, the definition's
        // current context model is unflagged and at most one flagged type remains.
        ensureOneContextModel(profile, typeData);

        SandboxTypesDefinition definition = definitionDao.findByName(profile);
        if (definition == null) {
            definition = new SandboxTypesDefinition(profile, profile);
            definitionDao.save(definition);
        }

        String newTypeName = typeData.getName();
        if (definition.existsTypeWithName(newTypeName)) {
            throw new IllegalArgumentException("Type(" + newTypeName + ") already exists");
        }

        if (typeData.getGmoTableName() != null) {
            TablenameValidator.validateTableName(typeData.getGmoTableName());
        }

        SandboxType sxType = new SandboxType(newTypeName, typeData.getDescription());
        sxType.setContextModel(typeData.isContextModel());
        sxType.setGmoTableName(typeData.getGmoTableName());
        definition.addType(sxType);
        sxType = typeDao.save(sxType);
        Integer id = sxType.getId();
        log.debug("New type for model({}) defined({}): {}", new Object[]{profile, newTypeName, sxType.getId()});
        return id;
    }

    /**
     * Acts only when the incoming DTO is flagged as context model. The current context model is
     * unflagged unless it is the same type by id; a new type without an id never equals the
     * existing id, so the old one is always unflagged.
     */
    private void ensureOneContextModel(String profile, SandboxTypeDto typeData) {
        if (typeData.isContextModel()) {
            SandboxTypeDto existingContextModelDto = getContextModelForDefinition(profile);
            // Example: existing context model id 5 and incoming id 5 leaves it as is; incoming id
            // 7 or a null id unflags type 5.
            if (existingContextModelDto != null && !existingContextModelDto.getId().equals(typeData.getId())) {
                log.error("Changeing context model for definition {} from: {}, to: {}",
                        new Object[]{profile, existingContextModelDto.getName(), typeData.getName()});
                SandboxType existingContexModel = typeDao.findOne(existingContextModelDto.getId());
                existingContexModel.setContextModel(false);
            }
        }
    }

    @Transactional
    @Override
    public List<SandboxAttribute> checkTypeForAvailability(int id) {
        // deleteType and deleteTypeFull delete only when this list is empty, and
        // deleteTypeAndItsAttributes removes every attribute in it before deleting the type.
        return attributeDao.findAllTypesUsedAsAttributes(id);
    }

    @Transactional
    @Override
    public String showTypesThatUsesType(int id) {
        // Joins the names of the types that contain the returned attributes, separated by commas;
        // a type containing two such attributes appears twice, for example "Car,Car,Person".
        List<SandboxAttribute> list = attributeDao.findAllTypesUsedAsAttributes(id);
        StringBuilder sb = new StringBuilder();
        if (!list.isEmpty()) {
            for (SandboxAttribute attr : list) {
                sb.append(attr.getType().getName());
                sb.append(",");
            }
            // Drops the trailing comma; only reached after at least one name was appended, so the
            // length is at least one.
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    @Transactional
    @Override
    public void changeType(SandboxTypeDto typeData) {
        changeType(typeData, getCurrentProfile());
    }

    @Transactional
    @Override
    public void changeType(SandboxTypeDto typeData, String profileCode) {
        SandboxType sxType = typeDao.findOne(typeData.getId());

        // The context model check uses the name of the stored type's own definition, not
        // profileCode.
        ensureOneContextModel(sxType.getDefinition().getName(), typeData);

        SandboxTypesDefinition definition = sxType.getDefinition();
        String currentName = sxType.getName();
        String newName = typeData.getName();
        // The uniqueness check runs only on a rename, so saving a type under its unchanged name
        // passes.
        if (!StringUtils.equals(currentName, newName)) {
            if (definition.existsTypeWithName(newName)) {
                throw new IllegalArgumentException("Type(" + newName + ") already exists");
            }
            sxType.setName(newName);
        }

        // A null table name skips validation and is still written below, which clears the stored
        // table name.
        if (typeData.getGmoTableName() != null) {
            TablenameValidator.validateTableName(typeData.getGmoTableName());
        }

        sxType.setGmoTableName(typeData.getGmoTableName());
        sxType.setDescription(typeData.getDescription());
        sxType.setModifiedDate(new Date());
        sxType.setContextModel(typeData.isContextModel());
        typeDao.save(sxType);
        // Bumps the timestamp of the definition named by profileCode.
        updateTimestamp(profileCode);
    }

    @Transactional
    @Override
    public void deleteType(Integer id) {
        // Does nothing when another attribute still uses this type; the current user's profile
        // timestamp is bumped only after a deletion.
        if (checkTypeForAvailability(id).isEmpty()) {
            typeDao.delete(id);
            updateTimestamp();
        }
    }

    @Transactional
    @Override
    public void deleteTypeFull(Integer id, String profileCode) {
        // Unlike deleteType, removes the type from its definition's collection instead of calling
        // typeDao.delete, and bumps the timestamp of the given profile.
        if (checkTypeForAvailability(id).isEmpty()) {
            SandboxType type = typeDao.findOne(id);
            type.getDefinition().removeType(type);
            updateTimestamp(profileCode);
        }
    }

    @Transactional
    @Override
    public void deleteTypeAndItsAttributes(Integer id) {
        // Removes the attributes that use the type first, then calls deleteType, which still
        // deletes only if its own availability check returns an empty list.
        List<SandboxAttribute> list = checkTypeForAvailability(id);
        for (SandboxAttribute attribute : list) {
            deleteAttribute(attribute.getId());
        }
        deleteType(id);
    }

    @Transactional
    @Override
    public Integer defineAttribute(SandboxAttributeDto attributeData) {
        // Resolves the containing type within the current user's profile.
        return defineAttribute(attributeData, getCurrentProfile());
    }

    @Transactional
    @Override
    public Integer defineAttribute(SandboxAttributeDto sxAttributeData, String profile) {
        return defineTypeAttributeInternally(sxAttributeData, profile);
    }

    private Integer defineTypeAttributeInternally(SandboxAttributeDto attributeData, String profile) {
        // The containing type is looked up only among the types of this profile's definition, so
        // an id belonging to another profile is rejected as missing.
        SandboxTypesDefinition definition = definitionDao.findByName(profile);
        SandboxType type = definition.getDefinedTypeById(attributeData.getContainingTypeId());
        if (type == null) {
            throw new IllegalArgumentException("Type with passed id doesn't exist");
        }

        // The name is trimmed before the duplicate check, so " price" and "price" count as the
        // same attribute.
        String attributeName = attributeData.getName().trim();
        if (type.existsAttributeWithName(attributeName)) {
            throw new IllegalArgumentException("Attribute(" + attributeName + ") already exists");
        }

        // Throws IllegalArgumentException for a missing or unknown data type, and yields null when
        // the DTO is flagged by neither source.
        SandboxAttributeDataType attributeDataType = prepareAttributeDataType(definition, attributeData);
        SandboxAttribute attribute = new SandboxAttribute(attributeName, attributeDataType, attributeData.getDescription());
        attribute.setMultivalue(attributeData.isMultivalue());

        attribute.setGmoPersistence(attributeData.getGmoPersistence());
        attribute.setGmoColumnName(attributeData.getGmoColumnName());
        // The constructor received the raw description; it is replaced here by the trimmed text
        // when one is given.
        if (attributeData.getDescription() != null) {
            attribute.setDescription(attributeData.getDescription().trim());
        }
        // Attached to its type before the attribute is saved, as in defineTypeInternally.
        type.addAttribute(attribute);

        attribute = attributeDao.save(attribute);
        return attribute.getId();
    }

    @Transactional
    @Override
    public void changeAttribute(SandboxAttributeDto attributeData) {
        changeAttribute(attributeData, getCurrentProfile());
    }

    @Transactional
    @Override
    public void changeAttribute(SandboxAttributeDto attributeData, String profileCode) {
        // Both names are trimmed before comparing, so a change only in surrounding spaces is not
        // treated as a rename and skips the duplicate check. The data type is resolved against the
        // definition of the attribute's own type, and unlike defineAttribute the description is
        // stored untrimmed.
        SandboxAttribute attribute = attributeDao.findOne(attributeData.getId());
        SandboxType type = attribute.getType();
        String currentName = attribute.getName().trim();
        String newName = attributeData.getName().trim();
        if (!StringUtils.equals(currentName, newName)) {
            if (type.existsAttributeWithName(newName)) {
                throw new IllegalArgumentException("Attribute(" + newName + ") already exists");
            }
            attribute.setName(newName);
        }

        SandboxAttributeDataType attributeDataType = prepareAttributeDataType(type.getDefinition(), attributeData);
        attribute.setModifiedDate(new Date());
        attribute.setDataType(attributeDataType);
        attribute.setName(newName);
        attribute.setGmoPersistence(attributeData.getGmoPersistence());
        attribute.setGmoColumnName(attributeData.getGmoColumnName());
        attribute.setDescription(attributeData.getDescription());
        attribute.setMultivalue(attributeData.isMultivalue());
        attributeDao.save(attribute);
        updateTimestamp(profileCode);
    }

    /**
     * Returns null when the DTO is flagged by neither source. When both flags are set, the sandbox
     * branch runs last and its result wins. A TordeTra name must exist in the static registry,
     * and a sandbox type must belong to the given definition.
     */
    private SandboxAttributeDataType prepareAttributeDataType(SandboxTypesDefinition definition, SandboxAttributeDto attributeData) {
        SandboxAttributeDataType attributeDataType = null;
        SandboxDataTypeDto type = attributeData.getDataType();
        if (type == null) {
            throw new IllegalArgumentException("Unknown attribute type");
        }
        // TordeTra types are recorded as TypeDefinitionSource.SMART_PARAM, which isCollection and
        // isSubPath treat as a leaf where the path walk stops.
        if (type.isDefinedByTordeTra()) {
            String tordeTraTypeName = type.getName();
            if (!existsTordeTraTypeWithName(tordeTraTypeName)) {
                throw new IllegalArgumentException();
            }
            attributeDataType = new SandboxAttributeDataType();
            attributeDataType.setTordeTraTypeName(tordeTraTypeName);
            attributeDataType.setTypeDefinedBy(TypeDefinitionSource.SMART_PARAM);
        }
        if (type.isDefinedBySandbox()) {
            Integer typeId = type.getSandboxTypeId();
            // Only types of the given definition qualify, so an attribute cannot refer to another
            // profile's type.
            SandboxType sandboxType = definition.getDefinedTypeById(typeId);
            if (sandboxType == null) {
                throw new IllegalArgumentException();
            }
            attributeDataType = new SandboxAttributeDataType();
            attributeDataType.setSandboxType(sandboxType);
            attributeDataType.setTypeDefinedBy(TypeDefinitionSource.SANDBOX_DEFINITION);
        }
        return attributeDataType;
    }

    @Transactional
    @Override
    public void deleteAttribute(Integer attrId) {
        // Removes the attribute from its type's collection by id; unlike the change methods it
        // calls no DAO delete and bumps no timestamp.
        SandboxAttribute attr = attributeDao.findOne(attrId);
        SandboxType type = attr.getType();
        type.removeAttribute(attrId.intValue());
    }

    @Override
    @Transactional
    public void changeAttributeSuggestedValuesConfiguration(SuggestedValueConfigurationDto settings) {
        // The provider name must be a key of the registry built on context refresh; an unknown
        // name throws IllegalArgumentException without a message.
        if (!existsValueProviderTypeWithName(settings.getValueProviderName())) {
            throw new IllegalArgumentException();
        }
        SandboxAttribute attribute = attributeDao.findOne(settings.getAttributeId());
        SuggestedValueConfiguration conf = attribute.getSuggestedValueConfiguration();
        // A configuration is created and attached on the first call; later calls overwrite the
        // provider name and settings in place.
        if (conf == null) {
            conf = new SuggestedValueConfiguration();
            attribute.setSuggestedValueConfiguration(conf);
        }
        conf.setValueProviderName(settings.getValueProviderName());
        assembler.writeValueProviderSettings(readerWriter, conf, settings);
        attributeDao.save(attribute);
    }

    @Transactional(readOnly = true)
    @Override
    public SandboxTypeDto getTypeById(Integer id) {
        return assembler.convert(typeDao.findOne(id));
    }

    @Transactional(readOnly = true)
    @Override
    public SandboxAttributeDto getAttributeById(Integer id) {
        return assembler.convert(attributeDao.findOne(id));
    }

    @Transactional(readOnly = true)
    @Override
    public SuggestedValueConfigurationDto getAttributeSuggestedValueConfigurationById(Integer id) {
        // A missing attribute or one without a configuration passes null to the assembler together
        // with the requested id.
        SandboxAttribute sxAttribute = attributeDao.findOne(id);
        SuggestedValueConfiguration conf = null;
        if (sxAttribute != null) {
            conf = sxAttribute.getSuggestedValueConfiguration();
        }
        return assembler.convert(readerWriter, id, conf);
    }

    @Override
    public SuggestedValueConfigurationDto toDto(Integer attributeId, String valueProviderName, String valueProviderSettings) {
        // Builds the DTO from raw values without reading the database.
        return assembler.convert(readerWriter, attributeId, valueProviderName, valueProviderSettings);
    }

    @Transactional(readOnly = true)
    @Override
    public List<SandboxTypeDto> getAllTypes() {
        return getAllTypes(getCurrentProfile());
    }

    @Transactional(readOnly = true)
    @Override
    public List<SandboxTypeDto> getAllTypes(String profile) {
        return getDefinedTypes(profile);
    }

    @Transactional(readOnly = true)
    @Override
    public List<SandboxDataTypeDto> getAvailableDataTypes() {
        return getAvailableDataTypes(getCurrentProfile());
    }

    @Transactional(readOnly = true)
    @Override
    public List<SandboxAttributeDto> getAllAttributes(Integer typeId) {
        // Each DTO gets the containing type id set here, and the list is ordered by
        // SandboxAttributeDto's natural ordering.
        SandboxType type = typeDao.findOne(typeId);
        List<SandboxAttributeDto> list = new ArrayList<>();
        Set<SandboxAttribute> attributes = type.getDefiniedAttributes();
        for (SandboxAttribute attribute : attributes) {
            SandboxAttributeDto dto = assembler.convert(attribute);
            dto.setContainingTypeId(typeId);
            list.add(dto);
        }
        Collections.sort(list);
        return list;
    }

    private List<SandboxDataTypeDto> getAvailableDataTypes(String profile) {
        // The registry is a LinkedHashMap, so the TordeTra part keeps the order of
        // HyperonConstantsUtil.getTypes().
        List<SandboxDataTypeDto> list = new ArrayList<>();
        // TordeTra types always come first, followed by the profile's sandbox types.
        list.addAll(tordeTraDataTypeRegistry.values());
        list.addAll(typeDao.findAllDataTypesByDefinitionName(profile));
        return list;
    }

    private List<SandboxTypeDto> getDefinedTypes(String profile) {
        // Converts the types in the order the DAO returns them; no sorting is applied.
        List<SandboxType> types = typeDao.findAllByDefinitionName(profile);
        List<SandboxTypeDto> list = new ArrayList<>();
        for (SandboxType type : types) {
            list.add(assembler.convert(type));
        }
        return list;
    }

    @Override
    public boolean existsTordeTraTypeWithName(String tordeTraTypeName) {
        // Looks up the static registry, so the answer is the same for every profile.
        return tordeTraDataTypeRegistry.containsKey(tordeTraTypeName);
    }

    @Override
    public boolean existsValueProviderTypeWithName(String valueProviderTypeName) {
        return suggestedValuesProvidersRegistry.containsKey(valueProviderTypeName);
    }

    /**
     * Filled once at class load from HyperonConstantsUtil.getTypes(); a repeated type name keeps a
     * single entry at its first position.
     */
    private static final Map<String, SandboxDataTypeDto> tordeTraDataTypeRegistry = new LinkedHashMap<>();

    static {
        for (String type : HyperonConstantsUtil.getTypes()) {
            tordeTraDataTypeRegistry.put(type, new SandboxDataTypeDto(type));
        }
    }

    /**
     * Pomocnicza metoda która wyszukuje w sandboxie atrybut o podanej nazwie.
     *
     * @param propertyName nazwa atrybutu do odnalezienia
     * @return odnaleziony atrybut lub {@code null}.
     */
    private SandboxAttribute findAttributeByName(String propertyName) {
        // Paths always start at the current profile's context model type; without one, no
        // attribute can be found.
        SandboxType rootType = typeDao.findContextModelTypeByDefinitionName(getCurrentProfile());
        if (rootType == null) {
            return null;
        }
        return findAttributeByPath(rootType, propertyName);
    }

    /**
     * Searches for attribute by given property path.
     */
    private SandboxAttribute findAttributeByPath(SandboxType root, String propertyName) {
        // Walks the path segment by segment, strips any [index] suffix and descends into the
        // sandbox type of each attribute found. Example: "car.wheels[0].size" looks up car in the
        // root, wheels in car's type, then size in the wheels' type. After a TordeTra-typed
        // attribute the type stays unchanged, so a following segment is looked up in that same
        // type.
        long st = System.nanoTime();
        // StringUtils.split drops empty segments, so "a..b" reads as "a.b"; a null or empty name
        // gives no segments and the method returns null.
        String[] propertyPath = StringUtils.split(propertyName, SX_ATTRIBUTE_SEPARATOR);
        SandboxType type = root;
        SandboxAttribute attribute = null;
        for (String token : propertyPath) {
            String p = extractPropertyName(token);

            attribute = type.getAttributeByName(p);
            if (attribute == null) {
                return null;
            }

            SandboxAttributeDataType attributeType = attribute.getDataType();
            if (attributeType.getTypeDefinedBy() == TypeDefinitionSource.SANDBOX_DEFINITION) {
                type = attributeType.getSandboxType();
            }
        }
        log.debug("Property {} search time: {} ms", propertyPath, timeInMillis(st));
        return attribute;
    }

    /**
     * Returns an empty list for a null attribute, a missing configuration, a provider name absent
     * from the registry, or a provider that returns null. The stored settings are read into a map
     * by readerWriter on each call.
     */
    private Collection<String> getSuggestedValues(SandboxAttribute sxAttribute) {
        long st = System.nanoTime();
        if (sxAttribute == null) {
            return Collections.emptyList();
        }
        SuggestedValueConfiguration conf = sxAttribute.getSuggestedValueConfiguration();
        if (conf == null) {
            return Collections.emptyList();
        }
        SuggestedValuesProvider provider = suggestedValuesProvidersRegistry.get(conf.getValueProviderName());
        Collection<String> result = null;
        if (provider != null) {
            result = provider.getSuggestedValues(readerWriter.readMap(conf.getValueProviderSettings()));
        }
        log.debug("Loading suggested values time: {} ms", timeInMillis(st));
        return result == null ? Collections.<String>emptyList() : result;
    }

    @Override
    public List<String> getAvailableSuggestedValuesProvidersNames() {
        // Returns a new list, so changes made by callers do not reach the registry.
        return new ArrayList<>(suggestedValuesProvidersRegistry.keySet());
    }

    @Override
    public Map<String, SuggestedValuesProvider> getAvailableSuggestedValuesProviders() {
        // Returns a copy of the registry map; the provider instances themselves are shared.
        return new HashMap<>(suggestedValuesProvidersRegistry);
    }

    @Transactional(readOnly = true)
    @Override
    public FormProperty getFormPropertyOrDefault(String propertyName, String defaultType) {
        // When the path resolves to no attribute, a placeholder is built with the path as name and
        // description, the given default type, and null suggested values rather than an empty
        // list.
        FormProperty formProperty = getFormProperty(propertyName);
        if (formProperty == null) {
            formProperty = new FormProperty();
            formProperty.setName(propertyName);
            formProperty.setType(defaultType);
            formProperty.setDescription(propertyName);
            formProperty.setSuggestedValues(null);
        }
        return formProperty;
    }

    @Transactional(readOnly = true)
    @Override
    public FormProperty getFormProperty(String propertyName) {
        SandboxAttribute sxAttribute = findAttributeByName(propertyName);
        if (sxAttribute == null) {
            return null;
        }
        FormProperty formProperty = new FormProperty();
        formProperty.setName(propertyName);
        // This is the TordeTra type name, which is null for attributes typed by a sandbox type.
        formProperty.setType(sxAttribute.getDataType().getTordeTraTypeName());
        // A blank description falls back to the property path.
        formProperty.setDescription(StringUtils.isBlank(sxAttribute.getDescription()) ? propertyName : sxAttribute.getDescription());
        formProperty.setSuggestedValues(getSuggestedValues(sxAttribute));
        return formProperty;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Cleared first because the event can fire more than once; the registry then holds the
        // providers visible from the context that refreshed last, including its ancestors.
        suggestedValuesProvidersRegistry.clear();
        ApplicationContext ctx = event.getApplicationContext();
        suggestedValuesProvidersRegistry.putAll(BeanFactoryUtils.beansOfTypeIncludingAncestors(ctx, SuggestedValuesProvider.class));
        log.debug("Registered suggested values providers: {}", suggestedValuesProvidersRegistry.keySet());
    }

    /**
     * Whole milliseconds elapsed since a System.nanoTime() reading; the conversion truncates, so
     * 1.9 ms reports 1.
     */
    private static long timeInMillis(long nanoTimePoint) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoTimePoint);
    }

    /**
     * Returns an empty list when the profile has no context model type. Otherwise the paths start
     * at that root type. Cached per profile of the current user.
     */
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    @Cacheable(cacheName = "sandbox.paths", keyGenerator = @KeyGenerator(name = "SpELCacheKeyGenerator",
            properties = @Property(name = "expression", value = "T(pl.dormezo.mpp.LoginHelper).getCurrentProfileCode()")))
    @Override
    public List<String> getFullPathForAllAttributes() {
        log.debug("enter getFullPathForAllAttributes");
        long st = System.nanoTime();
        SandboxType root = typeDao.findContextModelTypeByDefinitionName(getCurrentProfile());
        log.debug("found root: {}", root);
        if (root == null) {
            return Collections.emptyList();
        }
        // The result is cached under the current profile code, so later calls for that profile
        // return the cached list instead of walking the types again.
        List<String> paths = new SandboxHelper().findAllSandboxPaths(root);
        log.debug("leave getFullPathForAllAttributes, size={}, time={}", paths.size(), timeInMillis(st));
        return paths;
    }

    @Transactional
    @Override
    public boolean isCollection(String path) {
        // Walks the path from the context model type, stopping at the first unknown name or at the
        // first TordeTra-typed attribute, and answers whether the last attribute reached is
        // multivalue. Example: with a multivalue attribute cars of sandbox type Car whose
        // attribute plate has a TordeTra type, "cars" gives true, while "cars.plate" and
        // "cars.plate.x" both stop at plate and give plate's flag. "cars.unknown" gives false.
        long t = System.currentTimeMillis();
        if (StringUtils.isBlank(path)) {
            return false;
        }
        SandboxType root = typeDao.findContextModelTypeByDefinitionName(getCurrentProfile());
        log.debug("found root: {}", root);
        if (root == null) {
            log.warn("No sandbox found for profile {}", getCurrentProfile());
            return false;
        }
        String tokens[] = EngineUtil.split(path, '.');
        SandboxType type = root;
        SandboxAttribute attr = null;
        for (String propertyName : tokens) {

            attr = type.getAttributeByName(propertyName);
            if (attr == null) {
                break;
            }

            SandboxAttributeDataType attributeType = attr.getDataType();
            if (attributeType.getTypeDefinedBy() == TypeDefinitionSource.SMART_PARAM) {
                // jesteśmy na prymitywnym liściu, nie ma potrzeby szukać dalej,
                break;
            }
            // Reached only for attributes typed by a sandbox type, so the next segment is looked
            // up in that type.
            type = attributeType.getSandboxType();
        }
        log.debug("leave isCollection, time={}", System.currentTimeMillis() - t);
        return attr != null && attr.isMultivalue();
    }

    @Transactional
    @Override
    public boolean isSubPath(String path) {
        // Same walk as isCollection, but with [index] suffixes stripped; true only when the last
        // attribute reached is single-valued and typed by a sandbox type. Example: a single-valued
        // owner of sandbox type Person gives true, "owner.name" with a TordeTra type gives false,
        // and a multivalue "cars[0]" gives false.
        long t = System.currentTimeMillis();
        if (StringUtils.isBlank(path)) {
            return false;
        }
        SandboxType root = typeDao.findContextModelTypeByDefinitionName(getCurrentProfile());
        log.debug("found root: {}", root);
        if (root == null) {
            log.warn("No sandbox found for profile {}", getCurrentProfile());
            return false;
        }
        String[] tokens = EngineUtil.split(path, '.');
        SandboxType type = root;
        SandboxAttribute attr = null;

        for (String token : tokens) {
            String propertyName = extractPropertyName(token);

            attr = type.getAttributeByName(propertyName);
            if (attr == null) {
                break;
            }

            SandboxAttributeDataType attributeType = attr.getDataType();
            if (attributeType.getTypeDefinedBy() == TypeDefinitionSource.SMART_PARAM) {
                // jesteśmy na prymitywnym liściu, nie ma potrzeby szukać dalej
                break;
            }
            type = attributeType.getSandboxType();
        }
        log.debug("leave isSubPath, time={}", System.currentTimeMillis() - t);
        return attr != null && !attr.isMultivalue() && attr.getDataType().getTypeDefinedBy() == TypeDefinitionSource.SANDBOX_DEFINITION;
    }

    /**
     * Keeps the text before the first '[', so "wheels[2]" gives "wheels" and "[2]" gives an empty
     * name.
     */
    private String extractPropertyName(String token) {
        if (token.contains("[")) {
            return token.substring(0, token.indexOf('['));
        }
        return token;
    }

    @Transactional(readOnly = true)
    @Override
    public SandboxTypeDto getTypeByName(String name) {
        return getTypeByName(name, getCurrentProfile());
    }

    @Transactional(readOnly = true)
    @Override
    public SandboxTypeDto getTypeByName(String name, String profileCode) {
        // Looks the type up by profile code and name; returns null when none matches instead of
        // converting.
        SandboxType type = typeDao.findByName(profileCode, name);
        return type == null ? null : assembler.convert(type);
    }

    @Transactional(readOnly = true)
    @Override
    public SandboxAttributeDto getAttributeByTypeIdAndName(int typeId, String attributeName) {
        SandboxAttribute type = attributeDao.findByTypeIdAndName(typeId, attributeName);
        return type == null ? null : assembler.convert(type);
    }

    /**
     * Package-private setter that lets code in the same package replace the autowired DAO.
     */
    void setTypeDao(SandboxTypeDao typeDao) {
        this.typeDao = typeDao;
    }

    @Override
    public void deleteSuggestedValue(Integer attributeId) {
        // Deletes by attribute id and bumps no definition timestamp.
        suggestedValueDao.delete(attributeId);
    }

    @Override
    public String getCurrentProfile() {
        return LoginHelper.getCurrentProfileCode();
    }

    /**
     * Used by deleteType, which has no profile argument, so the current user's profile is bumped.
     */
    private void updateTimestamp() {
        updateTimestamp(getCurrentProfile());
    }

    private void updateTimestamp(String profile) {
        definitionDao.updateTimestamp(profile);
    }

    @Override
    public GmoSandbox getSandbox(String profile) {
        return getGmoSandboxService().getSandbox(profile, true, true);
    }

    @Override
    public BundleDef getBundleDef(String profile) {
        return getGmoSandboxService().getDefinition(profile, true, true);
    }

    private GmoSandboxService getGmoSandboxService() {
        // A new service and DAO are built on every call over the injected data source, and nothing
        // is kept between calls.
        return new GmoSandboxService(new GmoSandboxDao(dataSource));
    }
}
