/*
 * Account lifecycle states, each carrying a caption that is resolved through message() once, when
 * the enum is initialised.
 */
package pl.dormezo.mpp.domain;

import static pl.dormezo.mpp.utils.Messages.message;

public enum UserStatus {
    NEW_UNACTIVATED(message("domain.systemUser.status.newUnactivated")),
    ACTIVE(message("domain.systemUser.status.active")),
    SUSPENDED(message("domain.systemUser.status.blocked")),
    CLOSED(message("domain.systemUser.status.closed"));

    private String caption;

    UserStatus(String caption) {
        this.caption = caption;
    }

    /**
     * Returns the caption, not the constant name, so comparing or persisting by toString() is
     * unreliable; use name() instead.
     */
    @Override
    public String toString() {
        return caption;
    }
}
