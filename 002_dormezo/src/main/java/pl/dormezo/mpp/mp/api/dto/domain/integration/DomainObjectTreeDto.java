/*
 * Keeps a tree of domain object elements as a flat HashMap keyed by element id, with rootId
 * marking the top node. Elements are loaded first, and then types, attributes and type attributes
 * are attached by looking up their owner's id. The tree is walked from getRoot through
 * getChildrenOf, whose result order follows HashMap iteration and so is unspecified.
 */
package pl.dormezo.mpp.mp.api.dto.domain.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data transfer object for domain object tree
 */
public class DomainObjectTreeDto {
    private int rootId;
    private Map<Integer, DomainObjectElementDto> flatObjectsTree = new HashMap<>();

    public DomainObjectTreeDto(int rootId) {
        this.rootId = rootId;
    }

    /**
     * Returns ids in input order. A repeated id replaces the earlier element in the map yet is
     * listed twice, so ids 1, 2, 1 give size 2 and the list [1, 2, 1].
     */
    public List<Integer> addFlatObjectsTree(List<DomainObjectElementDto> objects) {
        List<Integer> ids = new ArrayList<>();
        for (DomainObjectElementDto object : objects) {
            flatObjectsTree.put(object.getId(), object);
            ids.add(object.getId());
        }
        return ids;
    }

    public void addFlatObjectTree(DomainObjectElementDto element) {
        flatObjectsTree.put(element.getId(), element);
    }

    public int getSize() {
        return flatObjectsTree.size();
    }

    public Set<Integer> getObjectIds() {
        return flatObjectsTree.keySet();
    }

    public void addTypes(List<DomainObjectElementTypeDto> types) {
        for (DomainObjectElementTypeDto type : types) {
            // An objectId that is not loaded yet makes get return null, and this line throws
            // NullPointerException. The two methods below behave the same way.
            flatObjectsTree.get(type.getObjectId()).setType(type);
        }
    }

    public void addAttributes(List<DomainObjectElementAttributeDto> attributes) {
        for (DomainObjectElementAttributeDto attr : attributes) {
            flatObjectsTree.get(attr.getDomainObjectId()).addAttribute(attr);
        }
    }

    public void addTypeAttributes(List<DomainObjectElementTypeAttributeDto> attributes) {
        for (DomainObjectElementTypeAttributeDto attr : attributes) {
            flatObjectsTree.get(attr.getObjectId()).addTypeAttribute(attr);
        }
    }

    public DomainObjectElementDto getRoot() {
        return flatObjectsTree.get(rootId);
    }

    public List<DomainObjectElementDto> getChildrenOf(int parentId) {
        List<DomainObjectElementDto> children = new ArrayList<>();
        List<Integer> used = new ArrayList<>();
        for (Map.Entry<Integer, DomainObjectElementDto> element : flatObjectsTree.entrySet()) {
            // Compares by value and is false for a null parentId, so a node without a parent is
            // never returned as anyone's child.
            if (Integer.valueOf(parentId).equals(element.getValue().getParentId())) {
                children.add(element.getValue());
                used.add(element.getKey());
            }
        }
        flatObjectsTree.remove(used);
        return children;
    }
}
