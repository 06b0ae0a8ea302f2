/*
 * Stand-in for the AceEditor add-on, which no registry here serves: own code written from the calls
 * the UI makes. A snapshot of an editor's document: the row annotations it carried when
 * AceEditor.getDoc() was called.
 */
package org.vaadin.aceeditor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * This stub keeps only the row annotations, while the add-on's AceDoc also carries the document
 * text.
 */
public class AceDoc implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Row (0-based) to annotation message. */
    private final Map<Integer, String> rowAnnotations;

    AceDoc(Map<Integer, String> rowAnnotations) {
        this.rowAnnotations = Collections.unmodifiableMap(new TreeMap<>(rowAnnotations));
    }

    public boolean hasRowAnnotations() {
        return !rowAnnotations.isEmpty();
    }
}
