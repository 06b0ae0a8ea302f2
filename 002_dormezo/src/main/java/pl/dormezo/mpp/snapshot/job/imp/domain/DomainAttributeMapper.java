/*
 * Converts snapshot attribute models into DomainAttribute XML objects through a static,
 * non-instantiable mapper.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.imports.xml.domain.AttributeValueType;
import pl.dormezo.mpp.imports.xml.domain.DomainAttribute;
import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;

public class DomainAttributeMapper {

    private DomainAttributeMapper() {
    }

    /**
     * Keeps list order, copying code and reference name and resolving the reference type through
     * AttributeValueType.fromValue.
     */
    public static List<DomainAttribute> transformFrom(List<DomainAttributeModel> model) {
        return model.stream().map(attr -> {
            var attrXml = new DomainAttribute();
            attrXml.setAttributeCode(attr.getAttributeCode());
            attrXml.setRefName(attr.getRefName());
            attrXml.setRefType(AttributeValueType.fromValue(attr.getRefType()));
            return attrXml;
        }).collect(Collectors.toList());
    }
}
