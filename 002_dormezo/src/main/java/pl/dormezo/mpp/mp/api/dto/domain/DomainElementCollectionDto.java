package pl.dormezo.mpp.mp.api.dto.domain;

import lombok.Getter;

/**
 * Dto dla elemntu kolekcji
 */
@Getter
public class DomainElementCollectionDto extends DomainTreeElementDto {

    private final int howManyChildren;


    /**
     * @param id                       id w BD
     * @param code                     kod typu
     * @param name                     nazwa typu
     * @param visible                  flaga czy widoczna jest
     * @param multiple                 czy kolekcja może zawierać wiele typów
     * @param collectionCode           kod kolekcji
     * @param collectionParentTypeCode kod typu który jest kolekcją (parent)
     * @param isCollection             flaga czy to jest kolekcja
     * @param howManyChildren          liczba dzieci elementu
     */
    public DomainElementCollectionDto(int id, String code, String name, boolean visible, boolean multiple,
                                      String collectionCode, String collectionParentTypeCode, boolean isCollection, int howManyChildren) {
        // The last argument is derived from the count, e.g. howManyChildren 0 gives false and 3
        // gives true.
        super(id, code, name, visible, multiple, collectionCode, collectionParentTypeCode, isCollection,
                howManyChildren > 0);
        this.howManyChildren = howManyChildren;
    }

    @Override
    public DomainElementCollectionDto withOrder(int order) {
        // Mutates this instance and returns it, so calls can be chained; the return type is
        // narrowed to this class.
        this.order = order;
        return this;
    }

}
