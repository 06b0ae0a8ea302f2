/*
 * A mutable attribute definition with getters and setters generated by Lombok. It also keeps an id
 * and two order values that the interface does not expose.
 */
package pl.dormezo.hyperon.runtime.model;

import lombok.Getter;
import lombok.Setter;
import pl.dormezo.hyperon.runtime.model.MpDomainAttributeDto.RawType;

@Getter
@Setter
public class HyperonAttributeDefinitionImpl implements HyperonAttributeDefinition {

    private Integer id;
    private String code;
    private String name;
    private String groupName;
    private int order;
    private int groupOrder;
    private RawType defaultType;
    private String defaultValue;

    @Override
    public String toString() {
        return code;
    }
}
