/*
 * Describes an element opened in a work session and builds its title. The title is marked as
 * archive when the selected element is not the active one, or when archive mode is forced.
 */
package pl.dormezo.mpp.mp.api.dto.worksession;

import pl.dormezo.mpp.utils.Messages;

/**
 * Dto for opening element in work session.
 */
public class OpenElementDto implements TitleResolver {
    private final int selectedElementId;
    private final String selectedElementName;
    private final int activeElementId;

    /**
     * Defaults to false and only setForcedArchive turns it on, whatever the ids are.
     */
    private boolean forcedArchive;

    public OpenElementDto(int selectedElementId, String selectedElementName, int activeElementId) {
        this.selectedElementId = selectedElementId;
        this.selectedElementName = selectedElementName;
        this.activeElementId = activeElementId;
    }

    /**
     * Example: selected 5 and active 7 gives true; selected 7 and active 7 gives false unless
     * forcedArchive is set.
     */
    public boolean isArchive() {
        return forcedArchive || selectedElementId != activeElementId;
    }

    @Override
    public String getTitle() {
        // The archive suffix is the "archive.element" message, appended right after the name; no
        // separator is added here.
        return selectedElementName + (isArchive() ? Messages.message("archive.element") : "");
    }

    public int getSelectedElementId() {
        return selectedElementId;
    }

    public String getSelectedElementName() {
        return selectedElementName;
    }

    public int getActiveElementId() {
        return activeElementId;
    }

    public void setForcedArchive(boolean forcedArchive) {
        this.forcedArchive = forcedArchive;
    }
}
