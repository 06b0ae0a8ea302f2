package pl.dormezo.mpp.ui.navigator;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Navigator to elements.
 *
 */
@SpringComponent
@UIScope
public class ElementNavigatorFacade {

    private ParFunNavigator parFunNavigator;
    private DomainNavigator domainNavigator;
    private SandboxNavigator sandboxNavigator;

    @Autowired
    public ElementNavigatorFacade(ParFunNavigator parFunNavigator, DomainNavigator domainNavigator, SandboxNavigator sandboxNavigator) {
        this.parFunNavigator = parFunNavigator;
        this.domainNavigator = domainNavigator;
        this.sandboxNavigator = sandboxNavigator;
    }

    /**
     * Gets parameter with specified id and opens it in the details presenter.
     *  @param parameterId parameter id
     *
     */
    public void navigateToParameter(Integer parameterId) {
        // Resolves to the int overload, so the Integer is unboxed and a null id throws
        // NullPointerException.
        parFunNavigator.navigateToParameter(parameterId);
    }

    /**
     *  Searches for parameter with specified code. If parameter with specified code does not exist shows information to user.
     * @param parameterCode parameter code
     */
    public void navigateToParameter(String parameterCode) {
        // Looks the parameter up by code inside the current work session, unlike the id overload,
        // which reads the cache.
        parFunNavigator.navigateToParameter(parameterCode);
    }

    /**
     * Searches for function with specified code. If function with specified code does not exist shows information to user.
     *
     * @param functionCode function code
     */
    public void navigateToFunction(String functionCode) {
        parFunNavigator.navigateToFunction(functionCode);
    }

    /**
     * Gets domain element with specified path and opens it in the domain tree.
     *
     * @param elementPath path to element
     */
    public void navigateToDomainElement(String elementPath) {
        domainNavigator.navigateToDomainElement(elementPath);
    }

    /**
     * Opens a sandbox type in the sandbox presenter.
     *
     * @param typeName sandbox type name
     */
    public void navigateToSandboxType(String typeName) {
        // The sandbox navigator's methods are package-private, so callers outside this package
        // reach them only through this facade.
        sandboxNavigator.navigateToSandboxType(typeName);
    }

    /**
     * Opens a sandbox attribute in the sandbox presenter.
     *
     * @param typeName type name containing the attribute
     * @param attributeName attribute name
     */
    public void navigateToSandboxAttribute(String typeName, String attributeName) {
        sandboxNavigator.navigateToSandboxAttribute(typeName, attributeName);
    }
}
