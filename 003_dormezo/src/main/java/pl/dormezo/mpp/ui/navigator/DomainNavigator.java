/*
 * Opens a domain element in the domain tree by path, falling back to the parent path when the
 * exact path is not found in the cache. The element is read from DomainCacheService and the path
 * is normalized to end in a slash. A DomainTreeAction, built from a tree node and the
 * ElementsChildrenProvider, is then processed against the EventBus.
 */
package pl.dormezo.mpp.ui.navigator;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.runtime.model.MpTreeDomain;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.service.domain.DomainCacheService;
import pl.dormezo.mpp.ui.bus.EventBus;
import pl.dormezo.mpp.ui.bus.actions.DomainTreeAction;
import pl.dormezo.mpp.ui.domain.view.domaintree.CollectionChildrenProvider;
import pl.dormezo.mpp.ui.domain.view.domaintree.ElementsChildrenProvider;

/**
 * Navigator to domain elements.
 *
 */
@SpringComponent
@UIScope
public class DomainNavigator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DomainNavigator.class);

    private EventBus eventBus;
    private DomainCacheService domainCacheService;
    private ElementsChildrenProvider elementsChildrenProvider;

    @Autowired
    public DomainNavigator(EventBus eventBus,
                           DomainCacheService domainCacheService,
                           ElementsChildrenProvider elementsChildrenProvider) {
        this.eventBus = eventBus;
        this.domainCacheService = domainCacheService;
        this.elementsChildrenProvider = elementsChildrenProvider;
    }

    /**
     * Gets domain element with specified path and opens it in the domain tree.
     *
     * @param elementPath path to element
     */
    public void navigateToDomainElement(String elementPath) {
        DomainElementDto element = domainCacheService.getCompleteDomainElement(elementPath);
        String path = elementPath;
        if (element == null) {
            // Drops the last character and keeps everything up to and including the last remaining
            // slash, which gives the parent path. For example, both "a/b/c/" and "a/b/c" become
            // "a/b/". The path must be non-empty for this substring to work.
            StringBuilder pathBuilder = new StringBuilder(elementPath.substring(0, elementPath.length() - 1));
            path = pathBuilder.substring(0, pathBuilder.lastIndexOf("/") + 1);
            element = domainCacheService.getCompleteDomainElement(path);
        }
        if (element == null) {
            // Logs the originally requested path, not the parent path that was also tried.
            LOGGER.warn("domain element not found:{}", elementPath);
            return;
        }
        // A path found as given, such as "a/b/c", gets a trailing slash here; a parent path from
        // the fallback already ends with one.
        if (!path.endsWith("/")) {
            path += '/';
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("navigating to domain element:{}", elementPath);
        }
        new DomainTreeAction(eventBus, CollectionChildrenProvider.createElementTreeNode(path, element.getId(),
                concatenateCodeWithName(element.getCode(), element.getName()),
                MpTreeDomain.fullTokenResolver(element.getCollectionCode(), element.getCode()),
                elementsChildrenProvider))
                .process();
    }

    private String concatenateCodeWithName(String elementCode, String elementName) {
        // Builds the tree label; for example, code "C1" and name "Main" give "C1-Main".
        return elementCode + "-" + elementName;
    }
}
