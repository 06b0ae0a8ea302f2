/*
 * Definition of a type within a DomainProfile, with code, name, nature and flags plus three
 * inverse lists. attributes holds its DomainTypeAttribute definitions. subTypes holds the
 * DomainTypeCollection links whose type is this type, and collections holds those whose
 * collectionType is this type, so one link row appears in lists of two types. The lists have only
 * getters and no cascade, so links and attributes must be persisted through their own entities,
 * while orphan removal still deletes any entry removed from a list.
 */
package pl.dormezo.mpp.domain.objects;

import static javax.persistence.FetchType.LAZY;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.Size;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.domain.mp.IdentifiableChangeMarker;

@Entity
public class DomainType extends IdentifiableChangeMarker {

    public static final int MAX_CODE_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 255;

    @ManyToOne
    private DomainProfile profile;

    @Column(nullable = false, length = MAX_CODE_LENGTH * 2)
    @Size(max = MAX_CODE_LENGTH)
    private String code;

    @Column
    @Size(max = MAX_NAME_LENGTH)
    private String name;

    @Column(nullable = false)
    private boolean rootType;

    /**
     * Stored by constant name and nullable, since no nullable = false is set.
     */
    @Enumerated(EnumType.STRING)
    private TypeNature typeNature;

    @Column(nullable = false)
    private boolean archive;

    @OneToMany(mappedBy = DomainTypeCollection_.TYPE, fetch = LAZY, orphanRemoval = true)
    private List<DomainTypeCollection> subTypes = new ArrayList<>();

    @OneToMany(mappedBy = DomainTypeAttribute_.TYPE, fetch = LAZY, orphanRemoval = true)
    private List<DomainTypeAttribute> attributes = new ArrayList<>();

    @OneToMany(mappedBy = DomainTypeCollection_.COLLECTION_TYPE, fetch = LAZY, orphanRemoval = true)
    private List<DomainTypeCollection> collections = new ArrayList<>();


    public DomainProfile getProfile() {
        return profile;
    }

    public void setProfile(DomainProfile profile) {
        this.profile = profile;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TypeNature getTypeNature() {
        return typeNature;
    }

    public void setTypeNature(TypeNature typeNature) {
        this.typeNature = typeNature;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean isRootType() {
        return rootType;
    }

    public void setRootType(boolean rootType) {
        this.rootType = rootType;
    }

    public List<DomainTypeCollection> getSubTypes() {
        return subTypes;
    }

    public List<DomainTypeAttribute> getAttributes() {
        return attributes;
    }

    public List<DomainTypeCollection> getCollections() {
        return collections;
    }

}
