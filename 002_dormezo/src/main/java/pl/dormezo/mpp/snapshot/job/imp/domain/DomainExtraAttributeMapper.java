/*
 * Converts snapshot attribute models into DomainExtraAttribute XML objects through a static,
 * non-instantiable mapper.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.DomainExtraAttribute;
import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;

public class DomainExtraAttributeMapper {

    private DomainExtraAttributeMapper() {
    }

    /**
     * Keeps list order. Unlike DomainAttributeMapper, the model's attribute name is copied and its
     * reference name becomes the attribute value.
     */
    public static List<DomainExtraAttribute> transformFrom(List<DomainAttributeModel> model) {
        return model.stream().map(attr -> {
            var attrXml = new DomainExtraAttribute();
            attrXml.setCode(attr.getAttributeCode());
            attrXml.setName(attr.getAttributeName());
            attrXml.setAttrValue(attr.getRefName());
            attrXml.setRefType(AttributeValueType.fromValue(attr.getRefType()));
            return attrXml;
        }).collect(Collectors.toList());
    }
}
