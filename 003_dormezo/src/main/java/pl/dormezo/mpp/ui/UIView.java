/*
 * Lets callers replace and read a UI's top-level content.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.ui.Component;

interface UIView {
    void setMainContent(Component newComponent);

    Component getMainContent();
}
