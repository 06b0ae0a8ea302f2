/*
 * Stand-in for the ContextHelp add-on, which no registry here serves: own code written from the calls
 * the UI makes. Where the help bubble appears beside its component.
 */
package org.vaadin.jonatan.contexthelp.widgetset.client.ui;

/**
 * The add-on offers several placements; only RIGHT exists here.
 */
public enum Placement {
    RIGHT
}
