/*
 * Accumulates per-category counters while a domain import compares incoming definitions against
 * stored ones, and exposes them through getters and a multi-line toString. Seven categories each
 * keep a total plus created, modified and unchanged counters, and all but types and type
 * collections also keep a deleted counter. Every counter starts at zero and changes only through
 * the increment and add methods; nothing links a total to its breakdown, so callers must update
 * each counter they want reported.
 */
package pl.dormezo.mpp.imports.domain.xml;

import pl.dormezo.mpp.imports.AbstractImportStatus;

/**
 * Counters of domain import results.
 *
 */
public class DomainImportStatus extends AbstractImportStatus {

    /**
     * Type counters: the total is raised by incrementType, and the three breakdown fields by
     * incrementTypeChanged and incrementTypeTheSame; types have no deleted counter.
     */
    private int howManyTypes;
    private int howManyTypesCreated;
    private int howManyTypesModified;
    private int howManyTypesTheSame;

    /**
     * Type collection counters mirror the type group and likewise have no deleted counter.
     */
    private int howManyTypesCollection;
    private int howManyTypesCollectionCreated;
    private int howManyTypesCollectionModified;
    private int howManyTypesCollectionTheSame;

    /**
     * Type attribute counters add a deleted field, which is filled in bulk through
     * addDeletedTypeAttributes rather than one by one.
     */
    private int howManyTypesAttribute;
    private int howManyTypesAttributeCreated;
    private int howManyTypesAttributeModified;
    private int howManyTypesAttributeDeleted;
    private int howManyTypesAttributeTheSame;

    /**
     * Element counters; howManyElementsDeleted is raised by a caller-supplied amount through
     * incrementElementDeleted.
     */
    private int howManyElements;
    private int howManyElementsCreated;
    private int howManyElementsModified;
    private int howManyElementsTheSame;
    private int howManyElementsDeleted;

    /**
     * Element attribute counters; the modified field is fed both one at a time and in bulk, see
     * addElementAttributesModified.
     */
    private int howManyElementsAttribute;
    private int howManyElementsAttributeCreated;
    private int howManyElementsAttributeModified;
    private int howManyElementsAttributeDeleted;
    private int howManyElementsAttributeTheSame;

    /**
     * Extra attribute counters follow the same pattern, with addElementExtraAttrModified also
     * feeding the modified field.
     */
    private int howManyElementsExtraAttr;
    private int howManyElementsExtraAttrCreated;
    private int howManyElementsExtraAttrModified;
    private int howManyElementsExtraAttrDeleted;
    private int howManyElementsExtraAttrTheSame;

    /**
     * Reference counters; the deleted value is stored unconditionally but reported only when its
     * getter is told that unused objects were deleted.
     */
    private int howManyElementsReference;
    private int howManyElementsReferenceCreated;
    private int howManyElementsReferenceModified;
    private int howManyElementsReferenceDeleted;
    private int howManyElementsReferenceTheSame;

    /**
     * Starts true and changes only through setSaveMode; nothing in this class reads it besides the
     * getter.
     */
    private boolean saveMode = true;

    public void incrementType() {
        howManyTypes++;
    }

    /**
     * Routes one changed type to exactly one bucket: isNew true raises created, false raises
     * modified. Two calls with true and one with false give created 2 and modified 1; the total is
     * untouched and needs its own incrementType call.
     */
    public void incrementTypeChanged(boolean isNew) {
        if (isNew) {
            howManyTypesCreated++;
        } else {
            howManyTypesModified++;

        }
    }

    public void incrementTypeTheSame() {
        howManyTypesTheSame++;
    }


    public void incrementTypeCollection() {
        howManyTypesCollection++;
    }

    /**
     * Same created-versus-modified split as for types, applied to type collections.
     */
    public void incrementTypeCollectionChanged(boolean isNew) {
        if (isNew) {
            howManyTypesCollectionCreated++;
        } else {
            howManyTypesCollectionModified++;
        }
    }

    public void incrementTypeCollectionTheSame() {
        howManyTypesCollectionTheSame++;
    }

    public void incrementTypeAttribute() {
        howManyTypesAttribute++;
    }

    public void incrementTypeAttributeChanged(boolean isNew) {
        if (isNew) {
            howManyTypesAttributeCreated++;
        } else {
            howManyTypesAttributeModified++;
        }
    }

    /**
     * Adds a whole batch at once; the count is not checked, so zero leaves the counter as it is
     * and a negative value would lower it.
     */
    public void addDeletedTypeAttributes(int count) {
        howManyTypesAttributeDeleted += count;
    }


    public void incrementTypeAttributeTheSame() {
        howManyTypesAttributeTheSame++;
    }

    public void incrementElement() {
        howManyElements++;
    }

    /**
     * isNew chooses created over modified for one element; unchanged elements go through
     * incrementElementTheSame instead.
     */
    public void incrementElementsChanged(boolean isNew) {
        if (isNew) {
            howManyElementsCreated++;
        } else {
            howManyElementsModified++;
        }
    }

    public void incrementElementTheSame() {
        howManyElementsTheSame++;
    }

    /**
     * Unlike the other increment methods this one takes an amount, so three deleted elements are
     * one call with 3, not three calls.
     */
    public void incrementElementDeleted(int howMany) {
        howManyElementsDeleted += howMany;
    }

    public void incrementElementAttribute() {
        howManyElementsAttribute++;
    }

    public void incrementElementsAttributeChanged(boolean isNew) {
        if (isNew) {
            howManyElementsAttributeCreated++;
        } else {
            howManyElementsAttributeModified++;
        }
    }

    /**
     * Bulk counterpart for deleted element attributes; like every int counter here it wraps past
     * Integer.MAX_VALUE.
     */
    public void addDeletedElementsAttributes(int count) {
        howManyElementsAttributeDeleted += count;
    }

    public void incrementElementAttributeTheSame() {
        howManyElementsAttributeTheSame++;
    }

    /**
     * Shares howManyElementsAttributeModified with incrementElementsAttributeChanged(false): one
     * such call followed by addElementAttributesModified(3) leaves the counter at 4.
     */
    public void addElementAttributesModified(int count) {
        howManyElementsAttributeModified += count;
    }


    public void incrementElementExtraAttr() {
        howManyElementsExtraAttr++;
    }

    public void incrementElementsExtraAttrChanged(boolean isNew) {
        if (isNew) {
            howManyElementsExtraAttrCreated++;
        } else {
            howManyElementsExtraAttrModified++;
        }
    }

    /**
     * Bulk counterpart for deleted extra attributes, kept apart from the element attribute
     * deletions.
     */
    public void addDeletedElementsExtraAttr(int count) {
        howManyElementsExtraAttrDeleted += count;
    }

    public void incrementElementExtraAttrTheSame() {
        howManyElementsExtraAttrTheSame++;
    }

    /**
     * Adds to the same modified field that incrementElementsExtraAttrChanged(false) raises by one.
     */
    public void addElementExtraAttrModified(int count) {
        howManyElementsExtraAttrModified += count;
    }

    public void incrementElementsReference() {
        howManyElementsReference++;
    }

    /**
     * Created-versus-modified split for references, the last of the per-item routing methods.
     */
    public void incrementElementsReferenceChanged(boolean isNew) {
        if (isNew) {
            howManyElementsReferenceCreated++;
        } else {
            howManyElementsReferenceModified++;
        }
    }

    public void addDeletedElementsReference(int count) {
        howManyElementsReferenceDeleted += count;
    }

    public void incrementElementReferenceTheSame() {
        howManyElementsReferenceTheSame++;
    }

    /**
     * Bulk addition to the reference modified counter, shared with
     * incrementElementsReferenceChanged(false).
     */
    public void addElementRefenceModified(int count) {
        howManyElementsReferenceModified += count;
    }

    public int getHowManyTypes() {
        return howManyTypes;
    }

    public int getHowManyTypesCreated() {
        return howManyTypesCreated;
    }

    public int getHowManyTypesModified() {
        return howManyTypesModified;
    }

    public int getHowManyTypesTheSame() {
        return howManyTypesTheSame;
    }

    public int getHowManyTypesCollection() {
        return howManyTypesCollection;
    }

    public int getHowManyTypesCollectionCreated() {
        return howManyTypesCollectionCreated;
    }

    public int getHowManyTypesCollectionModified() {
        return howManyTypesCollectionModified;
    }

    public int getHowManyTypesCollectionTheSame() {
        return howManyTypesCollectionTheSame;
    }

    public int getHowManyTypesAttribute() {
        return howManyTypesAttribute;
    }

    public int getHowManyTypesAttributeCreated() {
        return howManyTypesAttributeCreated;
    }

    public int getHowManyTypesAttributeModified() {
        return howManyTypesAttributeModified;
    }

    public int getHowManyTypesAttributeDeleted() {
        return howManyTypesAttributeDeleted;
    }

    public int getHowManyTypesAttributeTheSame() {
        return howManyTypesAttributeTheSame;
    }

    public int getHowManyElements() {
        return howManyElements;
    }

    public int getHowManyElementsCreated() {
        return howManyElementsCreated;
    }

    public int getHowManyElementsModified() {
        return howManyElementsModified;
    }

    public int getHowManyElementsTheSame() {
        return howManyElementsTheSame;
    }

    public int getHowManyElementsDeleted() {
        return howManyElementsDeleted;
    }

    public int getHowManyElementsAttribute() {
        return howManyElementsAttribute;
    }

    public int getHowManyElementsAttributeCreated() {
        return howManyElementsAttributeCreated;
    }

    public int getHowManyElementsAttributeModified() {
        return howManyElementsAttributeModified;
    }

    public int getHowManyElementsAttributeDeleted() {
        return howManyElementsAttributeDeleted;
    }

    public int getHowManyElementsAttributeTheSame() {
        return howManyElementsAttributeTheSame;
    }

    public int getHowManyElementsExtraAttr() {
        return howManyElementsExtraAttr;
    }

    public int getHowManyElementsExtraAttrCreated() {
        return howManyElementsExtraAttrCreated;
    }

    public int getHowManyElementsExtraAttrModified() {
        return howManyElementsExtraAttrModified;
    }

    public int getHowManyElementsExtraAttrDeleted() {
        return howManyElementsExtraAttrDeleted;
    }

    public int getHowManyElementsExtraAttrTheSame() {
        return howManyElementsExtraAttrTheSame;
    }

    public int getHowManyElementsReference() {
        return howManyElementsReference;
    }

    public int getHowManyElementsReferenceCreated() {
        return howManyElementsReferenceCreated;
    }

    public int getHowManyElementsReferenceModified() {
        return howManyElementsReferenceModified;
    }

    /**
     * Reports the stored reference deletions only when deletedUnused is true; with 5 stored, false
     * gives 0 and true gives 5, and the stored value stays 5 either way.
     */
    public int getHowManyElementsReferenceDeleted(boolean deletedUnused) {
        if (!deletedUnused) {
            return 0;
        }
        return howManyElementsReferenceDeleted;
    }

    public int getHowManyElementsReferenceTheSame() {
        return howManyElementsReferenceTheSame;
    }

    public boolean isSaveMode() {
        return saveMode;
    }

    /**
     * Only flips the flag; no counter is reset or otherwise touched.
     */
    public void setSaveMode(boolean saveMode) {
        this.saveMode = saveMode;
    }

    @Override
    public String toString() {
        // Begins with two newlines, then writes one bracketed line per category, each separated by
        // a single newline.
        StringBuilder msg = new StringBuilder("\n\n");
        msg.append("[howManyTypes=").append(howManyTypes).append(", howManyTypesCreated=").append(howManyTypesCreated).append(", howManyTypesModified=").append(howManyTypesModified).append(", howManyTypesTheSame=").append(howManyTypesTheSame).append("]");
        msg.append('\n');
        msg.append("[howManyTypesCollection=").append(howManyTypesCollection).append(", howManyTypesCollectionCreated=").append(howManyTypesCollectionCreated).append(", howManyTypesCollectionModified=").append(howManyTypesCollectionModified).append(", howManyTypesCollectionTheSame=").append(howManyTypesCollectionTheSame).append("]");
        msg.append('\n');
        msg.append("[howManyTypesAttribute=").append(howManyTypesAttribute).append(", howManyTypesAttributeCreated=").append(howManyTypesAttributeCreated).append(", howManyTypesAttributeModified=").append(howManyTypesAttributeModified).append(", howManyTypesAttributeDeleted=").append(howManyTypesAttributeDeleted).append(", howManyTypesAttributeTheSame=").append(howManyTypesAttributeTheSame).append("]");
        msg.append('\n');
        msg.append("[howManyElements=").append(howManyElements).append(", howManyElementsCreated=").append(howManyElementsCreated).append(", howManyElementsModified=").append(howManyElementsModified).append(", howManyElementsTheSame=").append(howManyElementsTheSame).append(", howManyElementsDeleted=").append(howManyElementsDeleted).append("]");
        msg.append('\n');
        msg.append("[howManyElementsAttribute=").append(howManyElementsAttribute).append(", howManyElementsAttributeCreated=").append(howManyElementsAttributeCreated).append(", howManyElementsAttributeModified=").append(howManyElementsAttributeModified).append(", howManyElementsAttributeDeleted=").append(howManyElementsAttributeDeleted).append(", howManyElementsAttributeTheSame=").append(howManyElementsAttributeTheSame).append("]");
        msg.append('\n');
        // The extra attribute line is the last one written, and no newline follows it.
        msg.append("[howManyElementsExtraAttr=").append(howManyElementsExtraAttr).append(", howManyElementsExtraAttrCreated=").append(howManyElementsExtraAttrCreated).append(", howManyElementsExtraAttrModified=").append(howManyElementsExtraAttrModified).append(", howManyElementsExtraAttrDeleted=").append(howManyElementsExtraAttrDeleted).append(", howManyElementsExtraAttrTheSame=").append(howManyElementsExtraAttrTheSame).append("]");

        return msg.toString();
    }
}
