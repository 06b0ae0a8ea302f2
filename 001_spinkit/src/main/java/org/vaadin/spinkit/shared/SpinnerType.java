/*
 * Animations passed to the Spinner constructor and carried in SpinnerState; CIRCLE is the only
 * one.
 */
package org.vaadin.spinkit.shared;

/**
 * Animation of a Spinner. The client connector applies the lower-case name as the dependent
 * style name of the "sk" element ("sk-circle"), which the add-on's CSS animates.
 */
public enum SpinnerType {
    CIRCLE
}
