/*
 * Turns DomainReference objects into DomainReferenceDto values, one at a time or across a list
 * that keeps input order and size. The element path is copied as path and also cut down to its
 * bracketed code by getReferenceCodeFrom. The collection and parent are reduced to ids and a code
 * by null-guarded helpers. id, name, head and regionVersionId are never set.
 */
package pl.dormezo.mpp.mapper;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.DomainReference;
import pl.dormezo.mpp.domain.objects.DomainTypeCollection;
import pl.dormezo.mpp.mp.api.dto.domain.DomainReferenceDto;

public class DomainReferenceMapperImpl implements DomainReferenceMapper {

    public List<DomainReferenceDto> toDto(List<DomainReference> model) {
        if ( model == null ) {
            return null;
        }

        // A null element in the input list becomes a null entry, because toDto returns null for
        // it.
        List<DomainReferenceDto> list = new ArrayList<>( model.size() );
        for ( DomainReference domainReference : model ) {
            list.add( toDto( domainReference ) );
        }

        return list;
    }

    public DomainReferenceDto toDto(DomainReference model) {
        if ( model == null ) {
            return null;
        }

        DomainReferenceDto domainReferenceDto = new DomainReferenceDto();

        domainReferenceDto.setPath( model.getElementPath() );
        domainReferenceDto.setCode( getReferenceCodeFrom( model.getElementPath() ) );
        domainReferenceDto.setCollectionCode( modelCollectionCode( model ) );
        domainReferenceDto.setCollectionId( modelCollectionId( model ) );
        domainReferenceDto.setParentId( modelParentId( model ) );

        return domainReferenceDto;
    }

    private String modelCollectionCode(DomainReference domainReference) {
        if ( domainReference == null ) {
            return null;
        }
        DomainTypeCollection collection = domainReference.getCollection();
        if ( collection == null ) {
            return null;
        }
        String code = collection.getCode();
        if ( code == null ) {
            return null;
        }
        return code;
    }

    /**
     * The id comes back as a primitive int, so a reference without a collection yields
     * collectionId 0 rather than null, unlike modelParentId.
     */
    private int modelCollectionId(DomainReference domainReference) {
        if ( domainReference == null ) {
            return 0;
        }
        DomainTypeCollection collection = domainReference.getCollection();
        if ( collection == null ) {
            return 0;
        }
        int id = collection.getId();
        return id;
    }

    /**
     * A reference with no parent element gives parentId null instead of a number.
     */
    private Integer modelParentId(DomainReference domainReference) {
        if ( domainReference == null ) {
            return null;
        }
        DomainElement parent = domainReference.getParent();
        if ( parent == null ) {
            return null;
        }
        int id = parent.getId();
        return id;
    }
}
