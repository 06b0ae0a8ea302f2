/*
 * Extends the open-element data with a flag. When the element is new, the flag replaces the
 * inherited title with a localized new-slave message; otherwise the parent's title is used.
 */
package pl.dormezo.mpp.mp.api.dto.parameter.slave;

import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.utils.Messages;

public class OpenSlaveElementDto extends OpenElementDto {

    private boolean newElement;

    public OpenSlaveElementDto(int selectedElementId, String selectedElementName, int activeElementId, boolean newElement) {
        super(selectedElementId, selectedElementName, activeElementId);
        this.newElement = newElement;
    }

    @Override
    public String getTitle() {
        if (newElement) {
            return Messages.message("parametrization.parameters.slave.new");
        }
        return super.getTitle();
    }
}
