/*
 * Holds the plan produced by comparing a profile's current sandbox with a sandbox built from an
 * imported bundle. The plan lists entities to create, stored entities to delete and per-type diffs
 * to update, and also keeps the profile, the bundle and both root entities.
 * SandboxActionQueuePreparer fills it, and SandboxImporter.save reads it back. The getters return
 * the live mutable lists, so every caller works on the same instances.
 */
package pl.dormezo.mpp.mp.service.sxtd.importer;

import java.util.ArrayList;
import java.util.List;

import org.tordetra.engine.util.Printer;
import org.tordetra.engine.util.Separator;

import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxEntity;

public class SandboxActionQueue {

    private final String profile;
    private final BundleDef def;
    /**
     * Root entity of the current sandbox, or null when it has none. nextRoot is the same for the
     * imported side.
     */
    private final GmoSandboxEntity currRoot;
    private final GmoSandboxEntity nextRoot;

    /**
     * Entities from the imported side that have no match in the current sandbox. The importer
     * creates them by name.
     */
    private final List<GmoSandboxEntity> typesToCreate = new ArrayList<>();
    /**
     * Entities from the current sandbox, so their getId values refer to the stored types that
     * deleteTypeFull removes.
     */
    private final List<GmoSandboxEntity> typesToDelete = new ArrayList<>();

    private final List<SandboxTypeDiff> typesToUpdate = new ArrayList<>();

    public SandboxActionQueue(String profile, BundleDef def, GmoSandboxEntity currRoot, GmoSandboxEntity nextRoot) {
        this.def = def;
        this.profile = profile;
        this.currRoot = currRoot;
        this.nextRoot = nextRoot;
    }

    public String getProfile() {
        return profile;
    }

    public BundleDef getDef() {
        return def;
    }

    public void addToCreate(GmoSandboxEntity type) {
        typesToCreate.add(type);
    }

    public void addToDelete(GmoSandboxEntity type) {
        typesToDelete.add(type);
    }

    public void addToUpdate(SandboxTypeDiff type) {
        typesToUpdate.add(type);
    }

    public GmoSandboxEntity getCurrRoot() {
        return currRoot;
    }

    public GmoSandboxEntity getNextRoot() {
        return nextRoot;
    }

    public List<GmoSandboxEntity> getTypesToCreate() {
        return typesToCreate;
    }

    /**
     * Linear search by exact type name that returns the first match or null. Diffs are keyed by
     * the current entity's name, so a renamed root is found under its old name.
     */
    public SandboxTypeDiff getToUpdate(String type) {
        for (SandboxTypeDiff e : typesToUpdate) {
            if (e.getTypeName().equals(type)) {
                return e;
            }
        }
        return null;
    }

    public List<GmoSandboxEntity> getTypesToDelete() {
        return typesToDelete;
    }

    public List<SandboxTypeDiff> getTypesToUpdate() {
        return typesToUpdate;
    }

    /**
     * True if any of the three lists is non-empty. An empty queue means the import would change
     * nothing.
     */
    public boolean hasActions() {
        return hasToInsert() || hasToUpdate() || hasToDelete();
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
        return typesToCreate.size();
    }

    public int countToUpdate() {
        return typesToUpdate.size();
    }

    public int countToDelete() {
        return typesToDelete.size();
    }

    @Override
    public String toString() {
        return "SandboxActionQueue["
                + Separator.DEFAULT.getValue() + "currRoot = " + getCurrRoot()
                + Separator.DEFAULT.getValue() + "nextRoot = " + getNextRoot()
                + Separator.DEFAULT.getValue() + Printer.print(getTypesToCreate(), "types to create")
                + Printer.print(getTypesToDelete(), "types to delete")
                + Printer.print(getTypesToUpdate(), "types to update")
                + ']';
    }
}
