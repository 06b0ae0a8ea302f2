/*
 * Assembles a profile's stored context model from GmoSandboxDao reads and, on request, converts it
 * to a BundleDef. getSandbox resolves the definition id first, then reads suggested values before
 * attributes because attributes are built with them. It reads the types last and joins each type
 * to its attributes by type id. getDefinition calls getSandbox and hands the result to
 * SandboxConverter.
 */
package pl.dormezo.hyperon.persistence.sandbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.persistence.exception.HyperonPersistenceException;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;

/**
 * Gives the stored context model of a profile, as a model or as a definition.
 */
public class GmoSandboxService {

    private static final Logger log = LoggerFactory.getLogger(GmoSandboxService.class);

    private final GmoSandboxDao dao;

    public GmoSandboxService(GmoSandboxDao dao) {
        this.dao = dao;
    }

    /**
     * @param withAttributes      false to read the types alone
     * @param withSuggestedValues false to read the attributes without their suggested values
     * @return the profile's model, types ordered by name; null when the profile has none stored
     */
    public GmoSandbox getSandbox(String profile, boolean withAttributes, boolean withSuggestedValues) {
        long t = System.currentTimeMillis();
        Integer definitionId = dao.findDefinitionId(profile);
        if (definitionId == null) {
            log.debug("no context model stored for profile {}", profile);
            return null;
        }
        // Suggested values are read only when attributes are wanted too; withSuggestedValues alone
        // has no effect.
        Map<Integer, GmoSandboxSuggestedValue> suggestedValues = withAttributes && withSuggestedValues
                ? dao.findSuggestedValues(definitionId)
                : Collections.<Integer, GmoSandboxSuggestedValue>emptyMap();
        // Without attributes, this empty map gives every type below an empty attribute list.
        Map<Integer, List<GmoSandboxAttribute>> attributes = withAttributes
                ? dao.findAttributes(definitionId, suggestedValues)
                : Collections.<Integer, List<GmoSandboxAttribute>>emptyMap();

        List<GmoSandboxEntity> entities = new ArrayList<>();
        // Types keep the order findEntities returns; a type with no attribute rows gets an empty
        // list through getOrDefault.
        for (GmoSandboxDao.EntityRow row : dao.findEntities(definitionId)) {
            entities.add(new GmoSandboxEntity(row.getId(), row.getName(), row.getDescription(), row.isContextModel(),
                    row.getTableName(), attributes.getOrDefault(row.getId(), Collections.<GmoSandboxAttribute>emptyList())));
        }
        // Logs the type count and the milliseconds elapsed since the start of the call.
        log.debug("context model of profile {} read: {} types, time={}", profile, entities.size(),
                System.currentTimeMillis() - t);
        return new GmoSandbox(definitionId, entities);
    }

    /**
     * @return the profile's model as a definition (see {@link #getSandbox})
     * @throws HyperonPersistenceException when the profile has no model stored
     */
    public BundleDef getDefinition(String profile, boolean withAttributes, boolean withSuggestedValues) {
        GmoSandbox sandbox = getSandbox(profile, withAttributes, withSuggestedValues);
        // Unlike getSandbox, a missing model is an error here rather than a null result.
        if (sandbox == null) {
            throw new HyperonPersistenceException("No context model stored for profile: " + profile);
        }
        return new SandboxConverter().createDefinition(sandbox);
    }
}
