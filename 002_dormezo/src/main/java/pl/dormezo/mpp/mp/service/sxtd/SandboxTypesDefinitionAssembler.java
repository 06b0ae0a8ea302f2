/*
 * Converts sandbox definition model objects into their DTO counterparts. It also moves
 * value-provider settings between a map and stored string content through an ObjectReaderWriter.
 * Each convert overload returns null for null input, and the attribute converter calls the
 * data-type converter for its nested type. Settings are parsed only when the content is not blank
 * and written only when the map has entries, so blank content and empty maps both end up as null.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SuggestedValueConfigurationDto;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxAttribute;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxAttributeDataType;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxType;
import pl.dormezo.mpp.mp.sandbox.definition.SuggestedValueConfiguration;
import pl.dormezo.mpp.mp.sandbox.definition.TypeDefinitionSource;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;

class SandboxTypesDefinitionAssembler {

    private static final Logger log = LoggerFactory.getLogger(SandboxTypesDefinitionAssembler.class);

    public SandboxTypeDto convert(SandboxType model) {
        if (model == null) {
            return null;
        }
        // The id and both dates go through the constructor; the descriptive fields are then set
        // one by one.
        SandboxTypeDto dto = new SandboxTypeDto(model.getId(), model.getCreatedDate(), model.getModifiedDate());

        dto.setName(model.getName());
        dto.setDescription(model.getDescription());
        dto.setContextModel(model.isContextModel());
        dto.setGmoTableName(model.getGmoTableName());

        return dto;
    }

    public SandboxAttributeDto convert(SandboxAttribute model) {
        if (model == null) {
            return null;
        }
        SandboxAttributeDto dto = new SandboxAttributeDto(model.getId(), model.getCreatedDate(), model.getModifiedDate());

        dto.setName(model.getName());
        dto.setDescription(model.getDescription());
        // The nested type uses convert(SandboxAttributeDataType), so a type source other than the
        // two handled there leaves the DTO's data type null.
        dto.setDataType(convert(model.getDataType()));
        dto.setMultivalue(model.isMultivalue());
        dto.setGmoColumnName(model.getGmoColumnName());
        dto.setGmoPersistence(model.getGmoPersistence());

        return dto;

    }

    public SuggestedValueConfigurationDto convert(ObjectReaderWriter readerWriter, Integer attributeId,
                                                  SuggestedValueConfiguration model) {

        if (model == null) {
            return null;
        }

        // The attribute id comes from the caller rather than from the model.
        SuggestedValueConfigurationDto dto = new SuggestedValueConfigurationDto(attributeId);

        dto.setValueProviderName(model.getValueProviderName());
        readValueProviderSettings(readerWriter, model, dto);

        return dto;
    }

    public SuggestedValueConfigurationDto convert(ObjectReaderWriter readerWriter, Integer attributeId,
                                                  String valueProviderName, String valueProviderSettings) {
        // Takes the raw stored values. A null name or null settings string means there is no
        // configuration, while a blank settings string still gives a DTO, with null settings.
        if (valueProviderName == null || valueProviderSettings == null) {
            return null;
        }

        Map<String, String> settings = readValueProviderSettings(readerWriter, valueProviderSettings);

        SuggestedValueConfigurationDto dto = new SuggestedValueConfigurationDto(attributeId);

        dto.setValueProviderName(valueProviderName);
        dto.setValueProviderSettings(settings);

        return dto;
    }

    public SandboxDataTypeDto convert(SandboxAttributeDataType model) {
        if (model == null) {
            return null;
        }
        // Stays null when the type source is neither SANDBOX_DEFINITION nor SMART_PARAM.
        SandboxDataTypeDto dto = null;
        if (model.getTypeDefinedBy() == TypeDefinitionSource.SANDBOX_DEFINITION) {
            // Precondition: a sandbox-defined data type has a referenced SandboxType, because it
            // is read here without a check.
            SandboxType type = model.getSandboxType();
            // Sandbox-defined types carry the referenced type's name and id. TordeTra types
            // carry only the type name.
            dto = new SandboxDataTypeDto(type.getName(), type.getId());
        } else if (model.getTypeDefinedBy() == TypeDefinitionSource.SMART_PARAM) {
            dto = new SandboxDataTypeDto(model.getTordeTraTypeName());
        }
        return dto;
    }

    private void readValueProviderSettings(ObjectReaderWriter readerWriter, SuggestedValueConfiguration conf,
                                           SuggestedValueConfigurationDto confDto) {
        String content = conf.getValueProviderSettings();
        Map<String, String> settings = readValueProviderSettings(readerWriter, content);
        // Logs the raw stored string, not the parsed map.
        log.debug("Readed ValueProviderSettings({}):{}", conf.getId(), content);
        confDto.setValueProviderSettings(settings);
    }

    private Map<String, String> readValueProviderSettings(ObjectReaderWriter readerWriter, String content) {
        Map<String, String> settings = null;
        // Null, empty or whitespace-only content returns null without calling the reader, rather
        // than an empty map.
        if (StringUtils.isNotBlank(content)) {
            settings = readerWriter.readMap(content);
        }
        return settings;
    }

    /**
     * Reverse of reading. A null or empty map stores null content; otherwise the writer's
     * serialized form of the map is stored on the model.
     */
    void writeValueProviderSettings(ObjectReaderWriter readerWriter, SuggestedValueConfiguration conf,
                                    SuggestedValueConfigurationDto confDto) {
        String content = null;
        Map<String, String> map = confDto.getValueProviderSettings();
        if (MapUtils.isNotEmpty(map)) {
            content = readerWriter.write(map);
        }
        log.debug("Writed ValueProviderSettings({}):{}", conf.getId(), content);
        conf.setValueProviderSettings(content);
    }

}
