/*
 * Builds an in-memory graph of context entities from a GmoSandbox and answers which kinds of
 * attribute (value, node or collection) a path can resolve to. The constructor works in two passes
 * so that an attribute's type can name an entity that is declared later in the list.
 * findCtxAttrTypes starts from every attribute in the model that carries the path's first name.
 * findCtxAttrTypesFromRoot starts from the root entities instead. Both then walk the remaining
 * tokens in the private loop.
 */
package pl.dormezo.mpp.mp.service.sonar.context;

import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.tordetra.engine.annotated.annotations.CtxPathParam;

import pl.dormezo.hyperon.persistence.context.AppCtxHelper;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandbox;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxAttribute;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxEntity;

public class CtxModel {

    /**
     * Root entities wrapped as single, non-collection node attributes, so the first path token is
     * looked up among their children.
     */
    private Set<CtxAttribute> rootSet;

    /**
     * Every attribute of every entity, indexed by its own name. One name can map to attributes of
     * several entities, while equal attributes under the same name are stored once.
     */
    private HashMultimap<String, CtxAttribute> attrByName;

    public CtxModel(GmoSandbox sandbox) {
        this.rootSet = new HashSet<>();
        this.attrByName = HashMultimap.create();

        Map<String, CtxNode> nodesByName = new HashMap<>();

        List<GmoSandboxEntity> sandboxEntities = sandbox.getEntities();
        for (GmoSandboxEntity sandboxEntity : sandboxEntities) {
            CtxNode node = new CtxNode(sandboxEntity.getId());
            if (sandboxEntity.isRoot()) rootSet.add(new CtxAttribute(node, false));
            // A later entity with the same name replaces the earlier node in this map.
            nodesByName.put(sandboxEntity.getName(), node);
        }

        for (GmoSandboxEntity sandboxEntity : sandboxEntities) {
            Map<String, CtxAttribute> nodeAttributes = new HashMap<>();
            for (GmoSandboxAttribute sandboxAttribute : sandboxEntity.getAttributes()) {
                CtxNode attributeNode;
                // A non-simple attribute whose type names no entity gets null from the map, so it
                // is treated as a simple value.
                if (sandboxAttribute.isSimpleType()) attributeNode = null;
                else attributeNode = nodesByName.get(sandboxAttribute.getType());

                CtxAttribute attribute = new CtxAttribute(attributeNode, sandboxAttribute.isCollection());

                String attrName = sandboxAttribute.getName();
                nodeAttributes.put(attrName, attribute);
                attrByName.put(attrName, attribute);
            }

            // Attributes are attached after every node exists, and other attributes that already
            // reference this node see them through the same object.
            CtxNode node = nodesByName.get(sandboxEntity.getName());
            node.setAttributes(nodeAttributes);
        }
    }

    public Set<CtxPathParam.CtxAttrType> findCtxAttrTypes(String path) {
        // An empty path yields an empty set instead of a lookup on an empty name.
        if (path.isEmpty()) return Collections.EMPTY_SET;

        String firstToken = AppCtxHelper.getFirstToken(path);
        String firstTokenName = StringUtils.substringBefore(firstToken, "[");
        // A bracket marks indexed access to one element. For example, "items[0]" gives the name
        // "items" (5 characters), which is shorter than the token (8), so the flag is true.
        boolean shouldDeCollection = firstTokenName.length() < firstToken.length();

        // With an index, only collection attributes are kept, each in its single-element form.
        // Without an index, every attribute with the name is kept as is.
        Collection<CtxAttribute> startingAttrSet = attrByName.get(firstTokenName).stream()
                .filter(a -> a.isCollection() || !shouldDeCollection)
                .map(a -> shouldDeCollection ? a.deCollection() : a)
                .collect(Collectors.toList());

        return findCtxAttrTypes(startingAttrSet, AppCtxHelper.skipFirstToken(path));
    }

    public Set<CtxPathParam.CtxAttrType> findCtxAttrTypesFromRoot(String pathFromRoot) {
        return findCtxAttrTypes(rootSet, pathFromRoot);
    }

    /**
     * Each step replaces the current set with the named child of every single entity in it. Values
     * and unindexed collections drop out because they have no child to follow.
     */
    private Set<CtxPathParam.CtxAttrType> findCtxAttrTypes(Collection<CtxAttribute> startingAttributes, String path) {
        String currentPath = path;
        Collection<CtxAttribute> attributes = startingAttributes;

        // Stops when the path is used up or nothing matched, so an unresolvable path returns an
        // empty set.
        while (!currentPath.isEmpty() && !attributes.isEmpty()) {
            String firstToken = AppCtxHelper.getFirstToken(currentPath);
            String firstTokenName = StringUtils.substringBefore(firstToken, "[");
            boolean shouldDeCollection = firstTokenName.length() < firstToken.length();

            attributes = attributes.stream()
                    .filter(a -> a.isSingleEntity())
                    .map(a -> a.getNode().getAttribute(firstTokenName))
                    .filter(a -> a != null && (a.isCollection() || !shouldDeCollection))
                    .map(a -> shouldDeCollection ? a.deCollection() : a)
                    .collect(Collectors.toList());

            currentPath = AppCtxHelper.skipFirstToken(currentPath);
        }

        // Different entities may give one name different kinds, so the result can hold more than
        // one type.
        return attributes.stream()
                .map(attribute -> attribute.getAttrType())
                .collect(Collectors.toSet());
    }
}
