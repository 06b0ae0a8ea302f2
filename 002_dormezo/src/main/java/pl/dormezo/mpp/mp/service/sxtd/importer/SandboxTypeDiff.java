/*
 * Compares one stored sandbox entity with its imported counterpart. It records which attributes to
 * create, update and delete, and whether the type's own metadata changed. The lists stay empty and
 * the flag stays false until compare() runs. Both kinds of comparison treat blank strings as null
 * and ignore surrounding whitespace.
 */
package pl.dormezo.mpp.mp.service.sxtd.importer;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxAttribute;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxEntity;

public class SandboxTypeDiff {

    /**
     * Taken from the current entity, so a renamed root is still identified by its stored name.
     */
    private final String typeName;
    private final GmoSandboxEntity curr;
    private final GmoSandboxEntity next;

    /**
     * Holds attributes taken from curr, so their ids are stored ids. attrsToCreate and
     * attrsToUpdate hold attributes taken from next.
     */
    private final List<GmoSandboxAttribute> attrsToDelete = new LinkedList<>();
    private final List<GmoSandboxAttribute> attrsToCreate = new LinkedList<>();
    private final List<GmoSandboxAttribute> attrsToUpdate = new LinkedList<>();

    private boolean metadataChanged;

    public SandboxTypeDiff(GmoSandboxEntity curr, GmoSandboxEntity next) {
        this.typeName = curr.getName();
        this.curr = curr;
        this.next = next;
    }

    /**
     * Call once per instance: each call appends to the lists and never clears them.
     */
    public boolean compare() {

        for (GmoSandboxAttribute nextAttr : next.getAttributes()) {
            // Pairs attributes by the imported attribute's name, so a renamed attribute appears as
            // one delete plus one create rather than an update.
            GmoSandboxAttribute currAttr = curr.findAttribute(nextAttr.getName());
            if (currAttr == null) {
                attrsToCreate.add(nextAttr);
            } else {
                // czy attr sie zmienil
                if (!eq(currAttr, nextAttr)) {
                    attrsToUpdate.add(nextAttr);
                }
            }
        }

        // Reverse pass: stored attributes that the imported entity no longer has.
        for (GmoSandboxAttribute currAttr : curr.getAttributes()) {
            GmoSandboxAttribute nextAttr = next.findAttribute(currAttr.getName());
            if (nextAttr == null) {
                attrsToDelete.add(currAttr);
            }
        }

        // Covers only name, table name, description and the root flag. Attribute changes never set
        // this flag.
        metadataChanged = !equalMetadata(curr, next);
        return isDiff();
    }

    /**
     * Entity names differ here only for a root pair, since all other entities were paired by equal
     * name.
     */
    private boolean equalMetadata(GmoSandboxEntity e1, GmoSandboxEntity e2) {
        return eq(e1.getName(), e2.getName())
                && eq(e1.getTableName(), e2.getTableName())
                && eq(e1.getDesc(), e2.getDesc())
                && e1.isRoot() == e2.isRoot();
    }

    // sprzwdza czy wszystkie metadane z SX attr sa takie same
    private boolean eq(GmoSandboxAttribute a1, GmoSandboxAttribute a2) {
        return eq(a1.getName(), a2.getName())
                && eq(a1.getType(), a2.getType())
                && eq(a1.getDescription(), a2.getDescription())
                && eq(a1.getColumnName(), a2.getColumnName())
                && eq(a1.getGmoBinding(), a2.getGmoBinding())
                && a1.isCollection() == a2.isCollection()
                && a1.isColumnMapping() == a2.isColumnMapping();
    }

    /**
     * Null-tolerant comparison done on the normalized strings.
     */
    private boolean eq(String s1, String s2) {
        return Objects.equals(normalize(s1), normalize(s2));
    }

    /**
     * Example: null, "" and "  " all normalize to null and compare equal; " x " and "x" both
     * become "x".
     */
    private String normalize(String s) {
        return StringUtils.isBlank(s) ? null : s.trim();
    }

    public List<GmoSandboxAttribute> getAttrsToDelete() {
        return attrsToDelete;
    }

    public List<GmoSandboxAttribute> getAttrsToCreate() {
        return attrsToCreate;
    }

    public List<GmoSandboxAttribute> getAttrsToUpdate() {
        return attrsToUpdate;
    }

    /**
     * These lookups search only the corresponding list by exact name and return null when there is
     * no match.
     */
    public GmoSandboxAttribute getAttrToDelete(String name) {
        return findByName(attrsToDelete, name);
    }

    public GmoSandboxAttribute getAttrToCreate(String name) {
        return findByName(attrsToCreate, name);
    }

    public GmoSandboxAttribute getAttrToUpdate(String name) {
        return findByName(attrsToUpdate, name);
    }

    public GmoSandboxEntity getCurr() {
        return curr;
    }

    public GmoSandboxEntity getNext() {
        return next;
    }

    private GmoSandboxAttribute findByName(List<GmoSandboxAttribute> list, String name) {
        for (GmoSandboxAttribute attr : list) {
            if (attr.getName().equals(name)) {
                return attr;
            }
        }
        return null;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isMetadataChanged() {
        return metadataChanged;
    }

    /**
     * Aggregates the metadata flag and the three list counts, so it is meaningful only after
     * compare() has run.
     */
    public boolean isDiff() {
        return metadataChanged || hasToInsert() || hasToUpdate() || hasToDelete();
    }

    public boolean hasToInsert() {
        return countToInsert() > 0;
    }

    public boolean hasToUpdate() {
        return countToUpdate() > 0;
    }

    public boolean hasToDelete() {
        return countToDelete() > 0;
    }

    public int countToInsert() {
        return attrsToCreate.size();
    }

    public int countToUpdate() {
        return attrsToUpdate.size();
    }

    public int countToDelete() {
        return attrsToDelete.size();
    }

    @Override
    public String toString() {
        return "SandboxTypeDiff["
                + "type=" + typeName + ", "
                + "attrsToDelete=" + attrsToDelete + ", "
                + "attrsToCreate=" + attrsToCreate + ", "
                + "attrsToUpdate=" + attrsToUpdate + ']';
    }
}
