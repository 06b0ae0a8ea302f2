/*
 * Pairs a domain element with its domain type and a flag marking a top-level element, and lets a
 * parent attach children to its element. Instances come only from the two factory methods, which
 * fix the flag.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import com.google.common.base.Strings;

import java.util.Objects;
import java.util.StringJoiner;

import pl.dormezo.mpp.imports.xml.domain.ChildElement;
import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainType;

public class DomainWrapper {

    private final DomainElement domainElement;
    private final DomainType domainType;
    private final boolean isRootElement;

    private DomainWrapper(DomainElement domainElement, DomainType domainType, boolean isRootElement) {
        this.domainElement = domainElement;
        this.domainType = domainType;
        this.isRootElement = isRootElement;
    }

    static DomainWrapper createWrapperForChildElement(DomainElement domainElement, DomainType domainType) {
        return new DomainWrapper(domainElement, domainType, false);
    }

    static DomainWrapper createWrapperForRootElement(DomainElement domainElement, DomainType domainType) {
        return new DomainWrapper(domainElement, domainType, true);
    }

    /**
     * Creates the children container on first use. The parent's region code and version number are
     * copied onto the child whenever they are non-empty, overwriting the child's own values, so
     * children of a regional element inherit its region and version.
     */
    void addChildTo(DomainElement childElement) {
        if (domainElement.getChildren() == null) {
            domainElement.setChildren(new ChildElement());
        }
        if (!Strings.isNullOrEmpty(domainElement.getRegionCode())) {
            childElement.setRegionCode(domainElement.getRegionCode());
        }
        if (!Strings.isNullOrEmpty(domainElement.getVersionNumber())) {
            childElement.setVersionNumber(domainElement.getVersionNumber());
        }
        domainElement.getChildren()
                .getChildElement()
                .add(childElement);
    }

    /**
     * Equality and hash code depend only on the element's code, so wrappers with the same code are
     * equal even if their types or root flags differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DomainWrapper that = (DomainWrapper) o;
        return Objects.equals(domainElement.getCode(), that.domainElement.getCode());
    }

    @Override
    public int hashCode() {
        return Objects.hash(domainElement.getCode());
    }

    /**
     * Shows only the two codes and the root flag, which is what the visitor's debug log of created
     * children prints for each map value.
     */
    @Override
    public String toString() {
        return new StringJoiner(", ", DomainWrapper.class.getSimpleName() + "[", "]")
                .add("domainElement=" + domainElement.getCode())
                .add("domainType=" + domainType.getCode())
                .add("isRootElement=" + isRootElement)
                .toString();
    }

    public DomainElement getDomainElement() {
        return domainElement;
    }

    public DomainType getDomainType() {
        return domainType;
    }

    public boolean isRootElement() {
        return isRootElement;
    }
}
