/*
 * Maps a profile row whose primary key is a code chosen by the caller, and exposes its elements,
 * types and regions as three lazily loaded inverse lists. Each active getter builds a fresh list
 * that drops archived entries, so it reads a lazy collection and needs it to be loadable when
 * called.
 */
package pl.dormezo.mpp.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import pl.dormezo.mpp.domain.mp.Identifiable;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainType;
import pl.dormezo.mpp.domain.region.Region;

/**
 * A profile (workspace) that groups domain types, domain elements and regions. It is identified by
 * its code, so references to it are stored in profile_code columns.
 */
@Entity
public class DomainProfile {

    /**
     * The key is not generated, so code must be set through the constructor or setCode before the
     * profile is persisted.
     */
    @Id
    @Column(length = Identifiable.CODE_FIELD_LENGTH)
    private String code;

    @Column(length = Identifiable.NAME_FIELD_LENGTH)
    private String description;

    /**
     * Elements, types and regions of the profile (read only; the other side owns the link).
     */
    @OneToMany(mappedBy = "profile", fetch = FetchType.LAZY)
    private List<DomainElement> domainElements = new ArrayList<>();

    @OneToMany(mappedBy = "profile", fetch = FetchType.LAZY)
    private List<DomainType> domainTypes = new ArrayList<>();

    @OneToMany(mappedBy = "profile", fetch = FetchType.LAZY)
    private List<Region> profileRegions = new ArrayList<>();

    public DomainProfile() {
    }

    public DomainProfile(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Not archived elements of the profile.
     */
    public List<DomainElement> getDomainActiveElements() {
        // Streams the lazily loaded list, so the first call loads every element of the profile.
        // The result is a new list, so adding to it or removing from it leaves the profile
        // unchanged.
        return domainElements.stream().filter(element -> !element.isArchive()).collect(Collectors.toList());
    }

    /**
     * Not archived types of the profile.
     */
    public List<DomainType> getActiveDomainTypes() {
        // Same filtering as for elements: a type is kept only when isArchive returns false.
        return domainTypes.stream().filter(type -> !type.isArchive()).collect(Collectors.toList());
    }

    /**
     * Not archived regions of the profile.
     */
    public List<Region> getActiveProfileRegions() {
        return profileRegions.stream().filter(region -> !region.isArchive()).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // Uses only the code, so printing a profile never loads its lazy lists.
        return "DomainProfile[" + code + "]";
    }
}
