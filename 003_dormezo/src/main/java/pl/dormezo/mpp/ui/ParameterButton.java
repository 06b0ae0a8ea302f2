/*
 * Button whose caption is rendered as HTML, set at construction from the given string.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.ui.Button;

public class ParameterButton extends Button {

    private static final long serialVersionUID = -3322552255396938524L;

    public ParameterButton(String caption) {
        this.setCaptionAsHtml(true);
        this.setCaption(caption);
    }
}
