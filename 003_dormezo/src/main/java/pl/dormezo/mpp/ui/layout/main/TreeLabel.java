/*
 * Empty class, declared in this package with no fields or methods.
 */
package pl.dormezo.mpp.ui.layout.main;

public class TreeLabel {
}
