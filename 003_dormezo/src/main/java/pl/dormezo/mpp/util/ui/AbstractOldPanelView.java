/*
 * Deprecated panel frame that nests a margin layout, a styled bordered layout, a header row and a
 * content area. The caption constructor builds the title label and the header row, and
 * addComponent then puts components into the content area below it. Buttons are only queued by
 * addButton and appear in the header once buildButtons runs.
 */
package pl.dormezo.mpp.util.ui;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Panel;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public abstract class AbstractOldPanelView extends Panel {

    private static final long serialVersionUID = 1333283199367667724L;
    private VerticalLayout borderedDiv = new VerticalLayout();
    private VerticalLayout contentDiv = new VerticalLayout();
    private List<Button> buttons = new ArrayList<Button>();
    private HorizontalLayout headerDiv = new HorizontalLayout();
    private HorizontalLayout titleDiv = new HorizontalLayout();
    private Label titleLabel;
    private CssLayout buttonDiv;
    private VerticalLayout fullDiv;

    /**
     * Builds only the outer layouts. Without a caption, titleLabel stays null, so createHeader,
     * getTitle and setTitle need createTitle first.
     */
    public AbstractOldPanelView() {
        init();
    }

    public AbstractOldPanelView(String caption) {
        this();
        createTitle(caption);
        createHeader();
    }

    /**
     * We need buttons to be added at panel header on caption level
     */
    public void addButton(Button button) {
        buttons.add(button);
    }

    private void init() {
        setSizeFull();
        setStyleName("main-panel");
        fullDiv = new VerticalLayout();
        fullDiv.setSizeFull();
        fullDiv.setMargin(true);
        borderedDiv.setSizeFull();
        borderedDiv.setStyleName("main-panel-div");
        fullDiv.addComponent(borderedDiv);
        fullDiv.setExpandRatio(borderedDiv, 1.0f);
        setContent(fullDiv);
    }

    /**
     * Runs on every addComponent and each time adds contentDiv to borderedDiv with ratio 1, so the
     * content area fills the height the header leaves.
     */
    private void initContent() {
        if (contentDiv == null) {
            contentDiv = new VerticalLayout();
        }
        contentDiv.setSizeFull();
        contentDiv.setMargin(true);
        borderedDiv.addComponent(contentDiv);
        borderedDiv.setExpandRatio(contentDiv, 1.0f);
    }

    public void addComponent(Component component) {
        initContent();
        contentDiv.addComponent(component);
    }

    protected void createHeader() {
        titleDiv.addComponent(titleLabel);
        headerDiv.addComponent(titleDiv);
        headerDiv.setWidth(100, Sizeable.Unit.PERCENTAGE);
        headerDiv.setStyleName("panel-header");
        // Against the button area's ratio of 8, the title takes 2 of every 10 parts of the spare
        // width.
        headerDiv.setExpandRatio(titleDiv, 2.0f);
        borderedDiv.addComponent(headerDiv);
    }

    protected void setContentRatio(Component component, float ratio) {
        contentDiv.setExpandRatio(component, ratio);
    }

    protected void createTitle(String title) {
        titleLabel = new Label(title);
        titleLabel.setStyleName("panel-title");
    }

    /**
     * When buildButtons has never created buttonDiv, nothing happens and the queued buttons stay
     * in the list.
     */
    protected void removeButtons() {
        if (buttonDiv != null) {
            buttonDiv.removeAllComponents();
            buttons.clear();
        }
    }

    /**
     * An empty queue creates no button area. Otherwise the area is cleared first, so calling this
     * again does not duplicate buttons.
     */
    protected void buildButtons() {
        if (buttons.isEmpty()) {
            return;
        }
        initButtonDiv();
        for (Button button : buttons) {
            buttonDiv.addComponent(button);
        }
    }

    protected void removeAllComponents() {
        contentDiv.removeAllComponents();
    }

    private void initButtonDiv() {
        if (buttonDiv == null) {
            buttonDiv = new CssLayout();
            buttonDiv.setStyleName("panel-buttons");
            headerDiv.addComponent(buttonDiv);
            headerDiv.setExpandRatio(buttonDiv, 8.0f);
        } else {
            buttonDiv.removeAllComponents();
        }
    }

    public String getTitle() {
        return titleLabel.getValue();
    }

    public void setTitle(String title) {
        titleLabel.setValue(title);
    }

    /**
     * Returns the live queue, so changes to it affect the next buildButtons.
     */
    public List<Button> getButtons() {
        return buttons;
    }

}
