/*
 * Sizes a Spinner can be switched to; SMALL is the only one, and Spinner.small() sets it.
 */
package org.vaadin.spinkit.shared;

/**
 * Size of a Spinner; without one the spinner has its regular size. The client connector applies
 * the lower-case name as the dependent style name of the "sk" element ("sk-small").
 */
public enum SpinnerSize {
    SMALL
}
