/*
 * Builds a SandboxActionQueue by converting the imported bundle into a sandbox and matching its
 * entities against those of the current sandbox. Three passes run in turn. Imported entities with
 * no match are queued for creation. Matched pairs are queued for update only when SandboxTypeDiff
 * finds a difference. Current entities with no match on the imported side are queued for deletion.
 * Every match goes through findEntity, which pairs roots with roots and all other entities by
 * name.
 */
package pl.dormezo.mpp.mp.service.sxtd.importer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.Printer;
import org.tordetra.engine.util.Separator;

import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandbox;
import pl.dormezo.hyperon.persistence.sandbox.GmoSandboxEntity;
import pl.dormezo.hyperon.persistence.sandbox.SandboxConverter;

public class SandboxActionQueuePreparer {

    private static final Logger log = LoggerFactory.getLogger(SandboxActionQueuePreparer.class);

    private SandboxConverter sandboxConverter;

    public SandboxActionQueuePreparer() {
        sandboxConverter = new SandboxConverter();
    }

    public SandboxActionQueue prepare(GmoSandbox current, BundleDef def, String profile) {

        log.debug("enter prepare, profile={}", profile);

        // current must be non-null; SandboxImporter substitutes an empty sandbox when the profile
        // has none.
        List<GmoSandboxEntity> currEntities = current.getEntities();

        GmoSandbox nextSx = sandboxConverter.createSandbox(def);
        List<GmoSandboxEntity> nextEntities = nextSx.getEntities();

        printEntities(currEntities, "current sandbox entities");
        printEntities(nextEntities, "entities to be imported");

        GmoSandboxEntity currRoot = findRoot(currEntities);
        GmoSandboxEntity nextRoot = findRoot(nextEntities);

        SandboxActionQueue queue = new SandboxActionQueue(profile, def, currRoot, nextRoot);

        // Example: current {Root, A, B} and imported {Root2 as root, A, C}. C is queued for
        // creation, Root/Root2 and A are diffed, and B is queued for deletion.
        for (GmoSandboxEntity next : nextEntities) {
            String name = next.getName();
            GmoSandboxEntity curr = findEntity(currEntities, name, next.isRoot());
            if (curr == null) {
                queue.addToCreate(next);
            }

        }

        for (GmoSandboxEntity next : nextEntities) {
            String name = next.getName();
            GmoSandboxEntity curr = findEntity(currEntities, name, next.isRoot());
            if (curr != null) {

                SandboxTypeDiff diff = new SandboxTypeDiff(curr, next);
                // compare() fills the diff's attribute lists, so a queued diff is already
                // populated. Pairs with no difference are dropped.
                if (diff.compare()) {
                    queue.addToUpdate(diff);
                }
            }
        }

        // Because matching from this side uses the same rule, a root is deleted only when the
        // imported side has no root at all.
        for (GmoSandboxEntity curr : currEntities) {
            String name = curr.getName();
            GmoSandboxEntity next = findEntity(nextEntities, name, curr.isRoot());
            if (next == null) {
                queue.addToDelete(curr);

            }
        }

        log.debug("action queue: {}", queue);

        return queue;
    }

    private void printEntities(List<GmoSandboxEntity> entities, String title) {
        // The guard means the full entity listing is built only when trace output will actually be
        // written.
        if (log.isTraceEnabled()) {
            log.trace(title + Separator.DEFAULT.getValue()
                    + Printer.print(entities, title, 0, obj -> ((GmoSandboxEntity) obj).toStringInline()));
        }
    }

    /**
     * Roots match each other regardless of name, so a renamed root becomes a metadata update
     * rather than a delete plus a create. Other entities, and a root when the other side has none,
     * match by exact, case-sensitive name, with null when absent.
     */
    private GmoSandboxEntity findEntity(List<GmoSandboxEntity> entities, String name, boolean root) {
        GmoSandboxEntity otherRoot = root ? findRoot(entities) : null;
        if (otherRoot != null) {
            return otherRoot;
        }
        for (GmoSandboxEntity e : entities) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the first root in list order. When a list has several roots, each root on the other
     * side is matched to this first one.
     */
    private GmoSandboxEntity findRoot(List<GmoSandboxEntity> currEntities) {
        for (GmoSandboxEntity e : currEntities) {
            if (e.isRoot()) {
                return e;
            }
        }
        return null;
    }
}
