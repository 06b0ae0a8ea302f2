/*
 * Stand-in for the AceEditor add-on, which no registry here serves: own code written from the calls
 * the UI makes. The syntax modes the UI selects for its function types.
 */
package org.vaadin.aceeditor;

/**
 * Only these two of the add-on's many syntax modes exist here.
 */
public enum AceMode {
    groovy,
    javascript
}
