/*
 * Extends the button details with a business role and a profile code, both of which validate
 * requires. The constructor installs an inner resolver that first offers each property to the base
 * resolver and only then handles "business.role" and "profile". validate starts from the base
 * result and adds one message for each missing field. When the base result was OK, it is turned
 * into an error result.
 */
package pl.dormezo.mpp.ui.extension.component.button;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.ui.extension.component.ValidationResult;

public class DomainAttrExtensionButtonDetails extends ExtensionButtonDetails {

    private static Logger log = LoggerFactory.getLogger(DomainAttrExtensionButtonDetails.class);

    private TypeNature businessRole;
    private String profileCode;

    public DomainAttrExtensionButtonDetails() {
        // Overwrites the resolver set by the superclass field initializer; the inherited resolve
        // calls whatever is in this field, so domain keys reach this subclass resolver.
        propertyResolver = new DomainAttrPropertyResolver();
    }

    public TypeNature getBusinessRole() {
        return businessRole;
    }

    public String getProfileCode() {
        return profileCode;
    }

    @Override
    public ValidationResult validate() {
        ValidationResult validationResult = super.validate();
        // Missing fields are checked in a fixed order, business role first and then profile. With
        // a base OK result and both fields null, the result is an error holding those two messages
        // in that order.
        if (Objects.isNull(businessRole)) {
            validationResult = addBusinessRoleErrorMessage(validationResult);
        }
        if (Objects.isNull(profileCode)) {
            validationResult = addProfileErrorMessage(validationResult);
        }
        return validationResult;
    }

    private ValidationResult addProfileErrorMessage(ValidationResult validationResult) {
        return addErrorMessage(validationResult, "profile must be specified");
    }

    private ValidationResult addBusinessRoleErrorMessage(ValidationResult validationResult) {
        return addErrorMessage(validationResult, "business role must be specified");
    }

    private ValidationResult addErrorMessage(ValidationResult validationResult, String errorMessage) {
        // An OK result holds no messages, so it is swapped for a fresh error result; an existing
        // error result is extended in place and keeps the base messages ahead of the new one.
        return validationResult.isOk() ? ValidationResult.createErrorResult().withMessage(errorMessage) : validationResult.withMessage(errorMessage);
    }

    public class DomainAttrPropertyResolver extends PropertyResolver {
        private static final String BUSINESS_ROLE = "business.role";
        private static final String PROFILE = "profile";

        @Override
        public boolean resolve(String property, String value) {
            if (Objects.isNull(value) || Objects.isNull(property)) return false;
            // Base keys win. Any name other than caption or icon also goes to the base resolver
            // first, which passes it to the URL action. The switch below runs only when that
            // action rejects the name, and the base resolver creates a UrlAction even for
            // "business.role" or "profile".
            if (super.resolve(property, value)) return true;
            switch (property) {
                case BUSINESS_ROLE:
                    return setBusinessRole(value);
                case PROFILE:
                    return setProfileCode(value);
                default:
                    return false;
            }
        }

        private boolean setBusinessRole(String value) {
            try {
                // The value is upper-cased before the enum lookup. An unknown name logs the
                // allowed values, leaves businessRole unchanged and reports false.
                businessRole = TypeNature.valueOf(StringUtils.upperCase(value));
            } catch (IllegalArgumentException e) {
                log.error("could not convert:{} to one of value:{}", value, TypeNature.values(), e);
                return false;
            }
            return true;
        }

        private boolean setProfileCode(String code) {
            profileCode = code;
            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The parent comparison covers caption, icon and action; the getClass check above stops a
        // base instance from equaling a subclass instance.
        if (!super.equals(o)) return false;
        DomainAttrExtensionButtonDetails that = (DomainAttrExtensionButtonDetails) o;
        return businessRole == that.businessRole &&
                Objects.equals(profileCode, that.profileCode);
    }

    @Override
    public int hashCode() {

        return Objects.hash(super.hashCode(), businessRole, profileCode);
    }
}
