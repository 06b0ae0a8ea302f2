/*
 * Holds a notification caption and a Vaadin Notification.Type with no setters, and defines
 * equality and hashing on both fields, so two instances with the same caption and type compare
 * equal.
 */
package pl.dormezo.mpp.util.ui.model;

import com.vaadin.ui.Notification;

import java.util.Objects;

public class NotificationDto {
    private String caption;
    private Notification.Type type;

    public NotificationDto(String caption, Notification.Type type) {
        this.caption = caption;
        this.type = type;
    }

    public String getCaption() {
        return caption;
    }

    public Notification.Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotificationDto that = (NotificationDto) o;
        // Caption is compared null-safely, so two null captions match; type is compared by
        // identity, which is enough for enum constants.
        return Objects.equals(caption, that.caption) &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(caption, type);
    }
}
