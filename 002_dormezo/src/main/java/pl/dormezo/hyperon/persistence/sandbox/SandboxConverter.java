package pl.dormezo.hyperon.persistence.sandbox;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.hyperon.persistence.dao.TupleDef;
import pl.dormezo.hyperon.persistence.model.def.AttributeDef;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.model.def.EntityDef;

/**
 * Converts between a context definition (the text form's model) and a context model.
 */
public class SandboxConverter {

    /**
     * Builds the model a definition describes, as not stored yet (no ids). An attribute whose type
     * names an entity of the bundle refers to that entity; any other type is an engine type. An
     * attribute without a binding gets NO.
     */
    public GmoSandbox createSandbox(BundleDef def) {
        List<GmoSandboxEntity> entities = new ArrayList<>();
        for (EntityDef entity : def.getEntities()) {
            List<GmoSandboxAttribute> attributes = new ArrayList<>();
            for (AttributeDef attr : entity.getAttributes()) {
                boolean simpleType = def.getEntity(attr.getType()) == null;
                String binding = attr.getBinding() != null ? attr.getBinding() : SandboxAttrGmoPersistence.NO.name();
                GmoSandboxSuggestedValue suggestedValue = attr.getValueProvider() == null ? null
                        : new GmoSandboxSuggestedValue(attr.getValueProvider(), attr.getValueProviderSettings());
                attributes.add(new GmoSandboxAttribute(null, attr.getName(), attr.getType(), simpleType,
                        attr.isCollection(), attr.getDescription(), binding, attr.getColumn(), suggestedValue));
            }
            TupleDef tuple = def.getTupleDef(entity.getName(), true);
            entities.add(new GmoSandboxEntity(0, entity.getName(), entity.getDescription(), entity.isRoot(),
                    tuple == null ? null : tuple.getTableName(), attributes));
        }
        return new GmoSandbox(0, entities);
    }

    /**
     * Describes a model as a definition, entities and attributes in the model's order.
     */
    public BundleDef createDefinition(GmoSandbox sandbox) {
        BundleDef def = new BundleDef();
        for (GmoSandboxEntity entity : sandbox.getEntities()) {
            EntityDef entityDef = new EntityDef(entity.getName(), entity.getDesc(), entity.isRoot());
            for (GmoSandboxAttribute attr : entity.getAttributes()) {
                GmoSandboxSuggestedValue sv = attr.getSuggestedValue();
                entityDef.addAttribute(new AttributeDef(attr.getName(), attr.getType(), attr.isCollection(),
                        attr.getDescription(), attr.getColumnName(), attr.getGmoBinding(),
                        sv == null ? null : sv.getValueProviderName(),
                        sv == null ? null : sv.getValueProviderSettings()));
            }
            def.addEntity(entityDef, entity.getTableName());
        }
        return def;
    }
}
