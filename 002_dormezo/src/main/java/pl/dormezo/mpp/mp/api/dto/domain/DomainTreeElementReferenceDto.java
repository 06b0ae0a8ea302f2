/*
 * A tree element that points at another element by path and is always a leaf, since it passes
 * false for both collection and hasChildren. A negative id marks the reference as broken, and then
 * getPath reports the name instead of the stored path.
 */
package pl.dormezo.mpp.mp.api.dto.domain;

public class DomainTreeElementReferenceDto extends DomainTreeElementDto {
    private final String path;

    public DomainTreeElementReferenceDto(int id,
                                         String code,
                                         String name,
                                         String path,
                                         boolean visible,
                                         boolean multiple,
                                         String collectionCode,
                                         String collectionParentTypeCode) {
        super(id, code, name, visible, multiple, collectionCode, collectionParentTypeCode, false, false);
        this.path = path;
    }

    public String getPath() {
        // For example, with id -1 this returns the name, and with id 5 it returns the path given
        // to the constructor.
        if (isBroken()) {
            return name;
        }
        return path;
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "BooleanMethodNamingConvention"})
    private boolean isBroken() {
        return id < 0;
    }
}
