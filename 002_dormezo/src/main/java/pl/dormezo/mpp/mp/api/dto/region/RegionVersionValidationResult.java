/*
 * Collects the versions whose editing is blocked. The result is valid only while that list is
 * empty.
 */
package pl.dormezo.mpp.mp.api.dto.region;

import java.util.ArrayList;
import java.util.List;

import pl.dormezo.mpp.utils.Messages;

public class RegionVersionValidationResult {

    private List<String> editionDisabled = new ArrayList<>();

    public boolean isValid() {
        return editionDisabled.isEmpty();
    }

    /**
     * Returns an empty string when the result is valid. Otherwise it returns one localized message
     * that lists the entries in List.toString form, such as "[a, b]", followed by an HTML line
     * break.
     */
    public String getHtmlError() {
        StringBuffer buffer = new StringBuffer();
        if (!editionDisabled.isEmpty()) {
            buffer.append(Messages.message("region.validation.editionBlocked", editionDisabled.toString()));
            buffer.append("<br>");
        }
        return buffer.toString();
    }

	public List<String> getEditionDisabled() {
		return editionDisabled;
	}

	public void setEditionDisabled(List<String> editionDisabled) {
		this.editionDisabled = editionDisabled;
	}
    
}
