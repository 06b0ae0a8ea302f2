/*
 * Base for the start-screen presenters, giving them the event bus, the build version label and two
 * optional colours read from configuration.
 */
package pl.dormezo.mpp.ui.layout.login;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import pl.dormezo.mpp.ui.ShowablePresenter;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.util.ui.BuildVersionLabel;

public abstract class AbstractStartPresenter implements ShowablePresenter {

    @Autowired
    protected EventBus eventBus;

    @Autowired
    protected BuildVersionLabel applicationVersion;

    /**
     * When the property is unset, the default is the literal text "null", which AbstractStartView
     * treats as no colour.
     */
    @Value("${mpp.gui.header.color:null}")
    private String headerColor;

    @Value("${mpp.gui.text.color:null}")
    private String textColor;

    public String getHeaderColor() {
        return headerColor;
    }

    public String getTextColor() {
        return textColor;
    }
}
