/*
 * Immutable Lombok value holding two lists of domain attribute models, attr and localAttr.
 */
package pl.dormezo.mpp.snapshot.job;

import java.util.List;

import lombok.Value;
import pl.dormezo.mpp.snapshot.model.DomainAttributeModel;

@Value
public class DomainElementAttributesWrapper {
    List<DomainAttributeModel> attr;
    List<DomainAttributeModel> localAttr;

}
