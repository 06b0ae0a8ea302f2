/*
 * Imports a bundle definition into a profile's sandbox type definitions in two steps. prepare
 * compares the bundle with the stored sandbox and returns a SandboxActionQueue. save then applies
 * that queue through SandboxTypesDefinitionService. save runs in a fixed order: new types, then
 * their attributes, then updates, then deletes, converting sandbox entities and attributes into
 * DTOs along the way. The queue can be inspected between the two steps. Its delete and update ids
 * come from the sandbox read during prepare.
 */
package pl.dormezo.mpp.mp.service.sxtd.importer;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.persistence.dao.TupleDef;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandbox;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxAttribute;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxEntity;
import pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxAttributeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxDataTypeDto;
import pl.dormezo.mpp.mp.api.dto.sxtd.SandboxTypeDto;
import pl.dormezo.mpp.mp.service.sxtd.SandboxTypesDefinitionService;

@Component
public class SandboxImporter {


    private static final Logger log = LoggerFactory.getLogger(SandboxImporter.class);

    private final SandboxTypesDefinitionService service;
    private final SandboxActionQueuePreparer preparer;

    @Autowired
    public SandboxImporter(SandboxTypesDefinitionService service) {
        this.service = service;
        // The preparer is built here rather than injected; it holds only its own SandboxConverter.
        preparer = new SandboxActionQueuePreparer();
    }

    public SandboxActionQueue prepare(BundleDef def) {
        String profile = service.getCurrentProfile();
        return prepare(def, profile);
    }

    public SandboxActionQueue prepare(BundleDef def, String profile) {
        log.debug("enter prepare, profile={}", profile);
        GmoSandbox current = service.getSandbox(profile);
        // A profile with no stored sandbox is compared against an empty one, so every imported
        // entity ends up in the create list.
        if (current == null) {
            current = createEmptySandbox();
        }
        return preparer.prepare(current, def, profile);
    }

    private GmoSandbox createEmptySandbox() {
        Collection<GmoSandboxEntity> emptyList = Collections.emptyList();
        return new GmoSandbox(0, emptyList);
    }

    @Transactional
    public void save(SandboxActionQueue queue) {

        log.debug("enter save, persisting sandbox action queue: \n{}", queue);
        long t = System.currentTimeMillis();

        String profile = queue.getProfile();
        BundleDef def = queue.getDef();

        // Every new type is defined before any attribute is added. An attribute of one new type
        // that refers to another new type can then resolve that type by name in toDto.
        for (GmoSandboxEntity type : queue.getTypesToCreate()) {
            log.debug(" creating new type: {}", type);
            SandboxTypeDto typeDto = convertToType(type, def);
            service.defineType(profile, typeDto);
        }

        for (GmoSandboxEntity type : queue.getTypesToCreate()) {
            log.debug(" filling new type: {}", type);
            // The id returned by defineType was not kept, so it is read back here by name within
            // the profile.
            SandboxTypeDto dbType = service.getTypeByName(type.getName(), profile);
            int typeId = dbType.getId();
            for (GmoSandboxAttribute attr : type.getAttributes()) {
                SandboxAttributeDto dto = toDto(attr, typeId, null, profile);
                log.debug("   creating attr: {}", dto);
                service.defineAttribute(dto, profile);
            }
        }

        // Updates run after the creates, so attributes added or changed here can reference types
        // created earlier in this same import.
        for (SandboxTypeDiff diff : queue.getTypesToUpdate()) {
            log.debug(" updating: {}", diff.getTypeName());
            // Looks the type up by the diff's name, which is the stored entity's name. For a
            // renamed root this finds the existing type under its old name.
            SandboxTypeDto typeDto = service.getTypeByName(diff.getTypeName(), profile);
            updateType(diff, typeDto, queue);
        }

        // Deletes run last, after all new and changed attributes are in place. The id belongs to
        // the entity read from the current sandbox.
        for (GmoSandboxEntity type : queue.getTypesToDelete()) {
            log.debug(" deleting: {}", type.getName());
            service.deleteTypeFull(type.getId(), profile);
        }

        log.debug("leave save, time={}", System.currentTimeMillis() - t);
    }

    private void updateType(SandboxTypeDiff diff, SandboxTypeDto typeDto, SandboxActionQueue queue) {

        String profileCode = queue.getProfile();

        // Example: a root renamed from Root to Root2. typeDto is the stored Root, and the
        // changeType call below gives it the name Root2 while keeping its id.
        if (diff.isMetadataChanged()) {
            log.debug("   updating metadata to: {}", diff.getNext());
            SandboxTypeDto nextDto = convertToType(diff.getNext(), queue.getDef());
            // A freshly converted DTO carries no id, so the stored id is copied in to target the
            // existing type.
            nextDto.setId(typeDto.getId());
            service.changeType(nextDto, profileCode);
        }

        for (GmoSandboxAttribute attr : diff.getAttrsToCreate()) {
            SandboxAttributeDto dto = toDto(attr, typeDto.getId(), null, profileCode);
            log.debug("   creating attr: {}", dto);
            service.defineAttribute(dto, profileCode);
        }

        for (GmoSandboxAttribute attr : diff.getAttrsToUpdate()) {
            // The imported attribute has no stored id, so it is matched to the stored one by name
            // and that id is used for the change.
            SandboxAttributeDto currAttr = service.getAttributeByTypeIdAndName(typeDto.getId(), attr.getName());
            SandboxAttributeDto dto = toDto(attr, typeDto.getId(), currAttr.getId(), profileCode);
            log.debug("   updating attr: {}", dto);
            service.changeAttribute(dto, profileCode);
        }

        for (GmoSandboxAttribute attr : diff.getAttrsToDelete()) {
            log.debug("   deleting attr: {}", attr);
            // Attributes to delete come from the current sandbox, so this id is the stored
            // attribute's id.
            service.deleteAttribute(attr.getId());
        }
    }

    private SandboxAttributeDto toDto(GmoSandboxAttribute attr, int typeId, Integer attrId, String profileCode) {

        SandboxAttributeDto dto = new SandboxAttributeDto();
        dto.setId(attrId);
        dto.setName(attr.getName());
        dto.setContainingTypeId(typeId);
        dto.setMultivalue(attr.isCollection());
        dto.setDescription(attr.getDescription());

        SandboxDataTypeDto dataType;
        // Simple types are recorded as SMART_PARAM with no type id. Any other type becomes a
        // SANDBOX reference resolved by name in the same profile, which requires that type to
        // exist already.
        if (attr.isSimpleType()) {
            dataType = new SandboxDataTypeDto("SMART_PARAM", attr.getType(), null);
        } else {
            dataType = new SandboxDataTypeDto("SANDBOX", attr.getType(),
                    service.getTypeByName(attr.getType(), profileCode).getId());
        }
        dto.setDataType(dataType);

        dto.setGmoColumnName(attr.getColumnName());
        // Enum valueOf throws IllegalArgumentException when the binding string is not a constant
        // name, and NullPointerException when it is null.
        dto.setGmoPersistence(SandboxAttrGmoPersistence.valueOf(attr.getGmoBinding()));

        return dto;
    }

    private SandboxTypeDto convertToType(GmoSandboxEntity type, BundleDef def) {
        SandboxTypeDto dto = new SandboxTypeDto();
        dto.setName(type.getName());
        dto.setDescription(type.getDesc());
        dto.setContextModel(type.isRoot());

        // The GMO table name is set only when the bundle has a tuple mapping for this type name;
        // otherwise it stays unset on the DTO.
        TupleDef mapping = def.getTupleDef(type.getName(), true);
        if (mapping != null) {
            dto.setGmoTableName(mapping.getTableName());
        }

        return dto;
    }
}
