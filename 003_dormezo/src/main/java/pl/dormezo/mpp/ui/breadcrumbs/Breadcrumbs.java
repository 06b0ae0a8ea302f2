/*
 * Breadcrumb bar that rebuilds itself on each SHOW event from its EventBus, unless navigation is
 * forbidden. It is cleared, then filled with a home link, one link per uri segment with chevron
 * labels between them, and an expanding spacer label. Captions come from BreadcrumbTitleResolver.
 * Each link except the last stores its cumulative path; when clicked, it fires a new show event
 * with that path on the same bus.
 */
package pl.dormezo.mpp.ui.breadcrumbs;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Label;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.EventListener;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

public class Breadcrumbs extends HorizontalLayout implements EventListener, Button.ClickListener {
    private static final long serialVersionUID = 1L;

    private transient BreadcrumbTitleResolver breadcrumbTitleResolver;
    private transient EventBus eventBus;

    @Autowired
    public Breadcrumbs(EventBus eventBus) {
        breadcrumbTitleResolver = new BreadcrumbTitleResolver();
        setSpacing(true);
        addStyleName("breadcrumbs");
        this.eventBus = eventBus;
        // Registering in the constructor means the bar receives SHOW events from the moment it is
        // created.
        this.eventBus.register(this);
    }

    @Override
    public void onEvent(pl.dormezo.mpp.ui.bus.event.Event event) {
        if (event.getType() == pl.dormezo.mpp.ui.bus.event.Event.Type.SHOW) {
            // A SHOW event is expected to carry ShowEventParameters here; the cast relies on it.
            onShowView((ShowEventParameters) event.getParameter());
        }
    }

    private void onShowView(ShowEventParameters params) {
        if (params.isNavigationForbiden()) {
            return;
        }

        // Clearing first stops each SHOW from appending to the previous trail.
        clean();

        generateBreadcrumbs(params);
    }

    protected void clean() {
        removeAllComponents();
    }

    private void generateBreadcrumbs(ShowEventParameters params) {
        String uri = getUri(params);

        // home will be always present
        Component element = createElement(null, "/", "/", false);
        addComponent(element);
        setComponentAlignment(element, Alignment.BOTTOM_LEFT);

        processUri(params, uri);

        // put spacer at right end of breadcrumbs
        Label spacer = new Label();
        addComponent(spacer);
        // An expand ratio of 1 gives the spacer all remaining width, keeping the crumbs packed to
        // the left.
        setExpandRatio(spacer, 1.0f);
    }

    private void processUri(ShowEventParameters params, String uri) {
        String[] uriFragments = parseUri(uri);

        int size = ArrayUtils.getLength(uriFragments);

        // An empty or slash-only uri splits into no fragments; getLength also returns 0 for a null
        // array. Only home is then shown, with no chevron.
        if (size > 0) {
            // process spacer
            processSpacer();

            processPath(params, uriFragments, size);
        }
    }

    private void processPath(ShowEventParameters params, String[] uriFragments, int size) {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < size; i++) {
            // For fragments ["settings", "roles"], the paths are "/settings" and then
            // "/settings/roles". Only the last element gets no listener and no trailing chevron.
            path.append("/").append(uriFragments[i]);

            boolean isLast = i + 1 >= size;

            // create breadcrumb element
            Component element = createElement(params, uriFragments[i], path.toString(), isLast);
            addComponent(element);
            setComponentAlignment(element, Alignment.BOTTOM_LEFT);

            if (!isLast) {
                // process spacer
                processSpacer();
            }
        }
    }

    private void processSpacer() {
        Component element = createSpaceAfter();
        addComponent(element);
        setComponentAlignment(element, Alignment.MIDDLE_CENTER);
    }

    public Component createElement(ShowEventParameters parameters, String uriFragment, String elementUri, boolean isLast) {
        Button link = new Button();
        // The path stored as data is read back in buttonClick to navigate.
        link.setData(elementUri);
        link.setStyleName("link");
        link.setSizeUndefined();
        if (!isLast) {
            // The last element stands for the current view, so it gets no click listener.
            link.addClickListener(this);
        }

        // Only home has the uri "/", because paths from processPath always carry a non-empty
        // segment after the slash.
        if ("/".equals(elementUri)) {
            link.setCaption(resolveElementLabel(parameters, "home"));
        } else {
            link.setCaption(resolveElementLabel(parameters, uriFragment));
        }

        return link;
    }

    /**
     * Resolves the caption of a breadcrumb element.
     *
     * @param parameters  Event parameters to resolve
     * @param uriFragment Element name to resolve
     * @return name of particular breadcrumbs
     */
    private String resolveElementLabel(ShowEventParameters parameters, String uriFragment) {
        return breadcrumbTitleResolver.getBreadcrumbElementTitle(parameters, uriFragment);
    }

    private Component createSpaceAfter() {
        Label label = new Label(FontAwesome.CHEVRON_RIGHT.getHtml(), ContentMode.HTML);
        label.setSizeUndefined();
        label.addStyleName("breadcrumb-space");

        return label;
    }

    private String[] parseUri(String uri) {
        return StringUtils.split(uri, "/");
    }

    /**
     * An explicit uri wins. Otherwise the presenter's Navigateable value is used, or the simple
     * class name when the annotation is absent; for example, an unannotated class Foo gives the
     * single crumb "Foo".
     */
    private String getUri(ShowEventParameters params) {
        String uri = params.getUri();
        if (StringUtils.isEmpty(uri)) {
            // get getUri from viewClass
            Class<?> navigateableClass = params.getPresenterClass();
            Navigateable navigateable = navigateableClass.getAnnotation(Navigateable.class);

            if (navigateable == null) {
                uri = navigateableClass.getSimpleName();
            } else {
                uri = navigateable.value();
            }
        }

        return uri;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Button link = event.getButton();
        String elementUri = (String) link.getData();
        // This goes through EventBus.fireEvent, so the navigation is recorded in recent and
        // history lists before listeners receive it.
        eventBus.fireEvent(pl.dormezo.mpp.ui.bus.event.Event.newShowEvent(Breadcrumbs.class.getSimpleName(), elementUri));

    }
}
