/*
 * Chooses the caption shown for one breadcrumb element. If the show parameters carry a
 * TitleResolver or a tree node, and the fragment matches the last segment of the presenter's
 * Navigateable uri, the title comes from those. Otherwise a few known fragments take their title
 * from the object in the parameters. Any other fragment falls back to the message key "nav." plus
 * the fragment.
 */
package pl.dormezo.mpp.ui.breadcrumbs;

import java.lang.annotation.Annotation;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.TitleResolver;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.ui.bus.Navigateable;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;
import pl.dormezo.mpp.ui.mp.function.details.EditFunctionRequest;

/**
 * Resolve breadcrumb element name.
 */
class BreadcrumbTitleResolver {

    /**
     * Parameters may be null, as for the home element built by Breadcrumbs; that skips straight to
     * the message lookup. When parameters are non-null, uriFragment must be non-null, because
     * switching on a null String throws NullPointerException.
     */
    String getBreadcrumbElementTitle(ShowEventParameters parameters, String uriFragment) {
        if (canBeUseTitleResolver(parameters, uriFragment)) {
            // A TitleResolver wins over the node title. The node is used only otherwise, and
            // canBeUseTitleResolver has then ensured it is non-null.
            if (parameters.getOther() instanceof TitleResolver) {
                return ((TitleResolver) parameters.getOther()).getTitle();
            }
            return parameters.getNode().getTitle();
        }

        if (Objects.nonNull(parameters)) {
            FunctionDto f;
            // Each case casts other directly, so a null other reaches the resolver and gets its
            // "new" caption. For tag_details, however, resolveCategoryTitle rejects null.
            switch (uriFragment) {
                case "function":
                    // An edit request contributes its input function. Any other type gives null,
                    // which resolveFunctionTitle shows as the new-function caption.
                    if (parameters.getOther() instanceof EditFunctionRequest) {
                        f = ((EditFunctionRequest) parameters.getOther()).getInputFunction();
                    } else if (parameters.getOther() instanceof FunctionDto) {
                        f = (FunctionDto) parameters.getOther();
                    } else f = null;
                    return resolveFunctionTitle(f);
                case "regionDetail":
                    return resolveRegionTitle((RegionDto) parameters.getOther());
                case "roleDetails":
                    return resolveSystemRoleTitle((SystemRole) parameters.getOther());
                case "rightDetails":
                    return resolveSystemRightTitle((SystemRightDto) parameters.getOther());
                case "tag_details":
                    return resolveCategoryTitle((CategoryDto) parameters.getOther());
                case "parameter":
                    return resolveParameterTitle(parameters.getOther());
                default:
                    break;
            }
        }

        // For example, fragment "home" becomes key "nav.home".
        return Messages.message("nav." + uriFragment);
    }

    /**
     * The conditions short-circuit, so the annotation check runs only when parameters exist and
     * carry a resolver or a node.
     */
    private boolean canBeUseTitleResolver(ShowEventParameters parameters, String uriFragment) {
        return parameters != null
                && (parameters.getOther() instanceof TitleResolver || parameters.getNode() != null)
                && isUriFragmentToResolve(parameters.getPresenterClass(), uriFragment);
    }

    private String resolveSystemRightTitle(SystemRightDto rightItem) {
        // A null or new right shows the lower-cased new-right caption; a saved right shows its
        // code.
        if (rightItem == null || rightItem.isNewObject()) {
            return Messages.message("settings.right.newRightTitle").toLowerCase();
        }
        return rightItem.getCode();
    }

    private String resolveSystemRoleTitle(SystemRole roleItem) {
        // Same rule as for rights: a null or new role gets the lower-cased caption, otherwise its
        // code.
        if (roleItem == null || roleItem.isNewObject()) {
            return Messages.message("settings.roles.newRoleTitle").toLowerCase();
        }
        return roleItem.getCode();
    }

    private String resolveCategoryTitle(CategoryDto category) {
        Objects.requireNonNull(category);
        if (category.isNewObject()) {
            return Messages.message("parametrization.tags.addTag").toLowerCase();
        }
        return category.getName();
    }

    private String resolveParameterTitle(Object parameterName) {
        // Any String is used as the title unchanged. Anything else, including null, gives the
        // new-parameter caption.
        if (parameterName instanceof String) {
            return String.valueOf(parameterName);
        }
        return Messages.message("parametrization.parameters.newParameter");
    }

    private String resolveRegionTitle(RegionDto item) {
        if (item != null) {
            return item.getCode();
        }
        return Messages.message("region.new");
    }

    private String resolveFunctionTitle(FunctionDto item) {
        if (item != null) {
            return item.getName();
        }
        return Messages.message("parametrization.functions.new");
    }

    /**
     * Checks whether the last segment of the presenter's {@link Navigateable} uri equals the given fragment.
     *
     * @param presenterClass Class for checking Navigation annotation
     * @param uriFragment    Uri fragment for comparing
     * @return result of action
     */
    private boolean isUriFragmentToResolve(Class<?> presenterClass, String uriFragment) {
        // Only the presenter's Navigateable value is used, taking its last "/" segment; for
        // example, "settings/roles/roleDetails" yields "roleDetails". Without the annotation,
        // uriToResolve stays null, and StringUtils.equals then returns false for any non-null
        // fragment.
        Annotation[] annotations = presenterClass.getAnnotations();
        String uriToResolve = null;
        for (Annotation annotation : annotations) {
            if (annotation instanceof Navigateable) {
                String[] uri = ((Navigateable) annotation).value().split("/");
                uriToResolve = uri[uri.length - 1];
                break;
            }
        }
        return StringUtils.equals(uriFragment, uriToResolve);
    }
}
