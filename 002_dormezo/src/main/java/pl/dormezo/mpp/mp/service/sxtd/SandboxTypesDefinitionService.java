/*
 * Declares the operations for defining, reading, changing and deleting sandbox types and their
 * attributes, plus lookups for suggested values providers, form properties, and per-profile
 * sandbox and bundle data. Several operations come in pairs, with and without a profile code.
 * SandboxImporter uses the profile-taking forms and gets the profile from getCurrentProfile when
 * the caller gives none.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import java.util.List;
import java.util.Map;

import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandbox;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxAttribute;
import pl.dormezo.mpp.mp.sandbox.form.FormProperty;
import pl.dormezo.mpp.mp.sandbox.form.SuggestedValuesProvider;

public interface SandboxTypesDefinitionService {

    SandboxTypeDto getContextModelForDefinition(String type);

    /**
     * SandboxImporter discards the returned value and reads the new type back with
     * getTypeByName(String, String) to get its id. A type defined here must therefore be findable
     * by its name in that profile.
     */
    Integer defineType(String profileCode, SandboxTypeDto type);

    List<SandboxAttribute> checkTypeForAvailability(int id);

    String showTypesThatUsesType(int id);

    void changeType(SandboxTypeDto type);

    void changeType(SandboxTypeDto type, String profileCode);

    void deleteType(Integer id);

    /**
     * The importer passes the id of an entity taken from the current sandbox, to remove a type
     * that the imported bundle no longer contains.
     */
    void deleteTypeFull(Integer id, String profileCode);

    void deleteTypeAndItsAttributes(Integer id);

    Integer defineAttribute(SandboxAttributeDto attr);

    Integer defineAttribute(SandboxAttributeDto attr, String profileCode);

    void changeAttribute(SandboxAttributeDto attr);

    void changeAttribute(SandboxAttributeDto attr, String profileCode);

    void deleteAttribute(Integer id);

    void changeAttributeSuggestedValuesConfiguration(SuggestedValueConfigurationDto configurationDto);

    SandboxTypeDto getTypeById(Integer id);

    SandboxAttributeDto getAttributeById(Integer id);

    SuggestedValueConfigurationDto getAttributeSuggestedValueConfigurationById(Integer id);

    SuggestedValueConfigurationDto toDto(Integer typeId, String profileCode, String attrFullPath);

    List<SandboxTypeDto> getAllTypes();

    List<SandboxTypeDto> getAllTypes(String profileCode);

    List<SandboxAttributeDto> getAllAttributes(Integer typeId);

    List<SandboxDataTypeDto> getAvailableDataTypes();

    boolean existsTordeTraTypeWithName(String name);

    boolean existsValueProviderTypeWithName(String name);

    List<String> getAvailableSuggestedValuesProvidersNames();

    Map<String, SuggestedValuesProvider> getAvailableSuggestedValuesProviders();

    FormProperty getFormProperty(String fullPath);

    FormProperty getFormPropertyOrDefault(String fullPath, String valueClassName);

    List<String> getFullPathForAllAttributes();

    boolean isCollection(String propertyName);

    boolean isSubPath(String path);

    SandboxTypeDto getTypeByName(final String name);

    SandboxTypeDto getTypeByName(String name, String profile);

    /**
     * SandboxImporter reads the id from the result without a null check. It expects a non-null
     * attribute for any attribute name that exists on both the stored and the imported type.
     */
    SandboxAttributeDto getAttributeByTypeIdAndName(int containingTypeId, String attrName);

    void deleteSuggestedValue(Integer id);

    String getCurrentProfile();

    /**
     * SandboxImporter treats a null result as a profile with no sandbox yet and compares the
     * import against an empty sandbox instead.
     */
    GmoSandbox getSandbox(String profile);

    BundleDef getBundleDef(String profile);
}
