/*
 * Decides which schedule element ids get a component. ExtensionComponentProvider calls
 * createComponent for each new element id in area SCHEDULE, and only ids naming a Column constant
 * get an empty ExtensionColumnDetails for their properties to fill. Both columns get the same
 * details type; the column is told apart only by its id.
 */
package pl.dormezo.mpp.ui.extension;

import java.util.Optional;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.ui.extension.component.ExtensionComponentDetails;
import pl.dormezo.mpp.ui.extension.component.grid.column.ExtensionColumnDetails;

/**
 * The extension components of the region version schedule grid: one per column that may be
 * extended, its element id being the column id.
 */
public final class ScheduleExtensionComponentProvider {

    private static final Logger log = LoggerFactory.getLogger(ScheduleExtensionComponentProvider.class);

    /**
     * Schedule grid columns that extensions may fill.
     */
    public enum Column {
        /**
         * The status label of each schedule entry.
         */
        STATUS,
        /**
         * The action buttons of each schedule entry.
         */
        ACTION
    }

    private ScheduleExtensionComponentProvider() {
        throw new IllegalStateException();
    }

    /**
     * An empty column extension for a known column id; nothing for any other id.
     */
    static Optional<ExtensionComponentDetails> createComponent(String columnId) {
        // The match is exact and case-sensitive, and a null id is not valid, so "status" is
        // rejected and nothing is created for it.
        if (!EnumUtils.isValidEnum(Column.class, columnId)) {
            log.warn("unknown schedule extension column:{}, expected one of:{}", columnId, Column.values());
            return Optional.empty();
        }
        return Optional.of(new ExtensionColumnDetails());
    }
}
