/*
 * Walks a sandbox type's attribute tree depth-first and records the path of every leaf attribute.
 * Multi-valued attribute paths are also kept in a second list as collections. A stack of the
 * attributes on the current path stops cycles and limits depth. When reject is on, it also skips
 * attributes whose type and multiplicity already appear above them. The lists belong to the
 * instance and are never cleared, so a second findAllSandboxPaths call appends to the first
 * results.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.sandbox.definition.SandboxAttribute;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxAttributeDataType;
import pl.dormezo.mpp.mp.sandbox.definition.SandboxType;
import pl.dormezo.mpp.mp.sandbox.definition.TypeDefinitionSource;

public class SandboxHelper {

    private static final Logger log = LoggerFactory.getLogger(SandboxHelper.class);

    /**
     * Recorded paths, each built from attribute names joined with ".".
     */
    private final List<String> paths = new ArrayList<>();

    private final List<String> colls = new ArrayList<>();

    private final Stack<SandboxAttribute> stack = new Stack<>();

    /**
     * Maximum stack depth, where 0 or less means no limit. With the default of 3, the stack holds
     * 1, 2, then 3 attributes, and any attribute found at size 3 is skipped.
     */
    private int limit = 3;

    private boolean reject = true;

    /**
     * Path count at which the next progress message is logged. It grows tenfold each time, so
     * messages appear at 10, 100, 1000 paths and so on.
     */
    private int cnt = 10;

    public SandboxHelper() {
    }

    public SandboxHelper(int limit) {
        this.limit = limit;
    }

    public SandboxHelper(int limit, boolean reject) {
        this.limit = limit;
        this.reject = reject;
    }

    /**
     * Sorts the path list in place and returns that same list, not a copy.
     */
    public List<String> findAllSandboxPaths(SandboxType root) {
        visitType(root);
        Collections.sort(paths);
        return paths;
    }

    private void visitType(SandboxType type) {
        for (SandboxAttribute attr : type.getDefiniedAttributes()) {
            visitAttr(attr, "");
        }
    }

    private void visitAttr(SandboxAttribute attr, String parentPath) {
        // Stack.search compares with equals, so an attribute already on the current path is
        // skipped, which breaks cycles.
        if (stack.search(attr) >= 0) {
            return;
        }

        if (limit > 0 && stack.size() >= limit) {
            return;
        }

        // This check runs before the push, so the attribute is compared only against its
        // ancestors.
        if (reject && shouldReject(attr)) {
            log.trace("rejected :: {} / {}", parentPath, attr.getName());
            return;
        }

        stack.push(attr);

        SandboxAttributeDataType type = attr.getDataType();
        String attributePath = parentPath + attr.getName();

        // TordeTra-typed attributes are leaves. Multivalue attributes are recorded as paths and
        // as collections, and their members are not walked.
        if (type.getTypeDefinedBy() == TypeDefinitionSource.SMART_PARAM) {
            addProperty(attributePath);
        } else if (attr.isMultivalue()) {
            addProperty(attributePath);
            addCollection(attributePath);
            log.trace("found collection: {}", attributePath);
        } else {
            // Single-valued attributes of other types are expanded into their type's attributes
            // with a "." separator; for example, "policy" followed by "holder" gives
            // "policy.holder".
            for (SandboxAttribute a : attr.getDataType().getSandboxType().getDefiniedAttributes()) {
                visitAttr(a, attributePath + ".");
            }
        }

        // Popping after the children keeps the stack equal to the current path for the caller's
        // next sibling.
        stack.pop();
    }

    private boolean shouldReject(SandboxAttribute attr) {
        // rejects an attribute whose sandbox type and multiplicity already appear on the current path
        for (SandboxAttribute sa : stack) {
            SandboxType saSxType = sa.getDataType().getSandboxType();
            SandboxType attrSxType = attr.getDataType().getSandboxType();
            // Attributes without a sandbox type on either side never match.
            if (saSxType != null && attrSxType != null) {
                if (saSxType == attrSxType && sa.isMultivalue() == attr.isMultivalue()) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<String> getCollections() {
        return colls;
    }

    private void addProperty(String path) {
        paths.add(path);
        if (paths.size() == cnt) {
            log.debug("found {}...", cnt);
            cnt *= 10;
        }
    }

    private void addCollection(String path) {
        colls.add(path);
    }
}
