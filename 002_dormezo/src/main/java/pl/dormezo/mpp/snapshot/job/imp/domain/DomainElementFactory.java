/*
 * Builds DomainElement objects from a profile, a code and the type collection they belong to,
 * optionally with region and version.
 */
package pl.dormezo.mpp.snapshot.job.imp.domain;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;
import pl.dormezo.mpp.imports.xml.domain.DomainTypeCollection;

class DomainElementFactory {
    private DomainElementFactory() {
    }

    static DomainElement create(String profile, String code, DomainTypeCollection typColForSubdir) {
        var childElement = new DomainElement();
        childElement.setProfile(profile);
        childElement.setCode(code);
        childElement.setCollectionCode(typColForSubdir.getCode());
        childElement.setCollectionTypeCode(typColForSubdir.getCollectionTypeCode());
        return childElement;
    }

    /**
     * Delegates to the three-argument create and then sets region code and version number, so both
     * variants share collection code handling.
     */
    static DomainElement create(String profile, String code, DomainTypeCollection typColForSubdir, String regionCode, String versionNumber) {
        var childElement = create(profile, code, typColForSubdir);
        childElement.setRegionCode(regionCode);
        childElement.setVersionNumber(versionNumber);
        return childElement;
    }
}
