/*
 * A listing row for a parameter; it adds the input level labels to what ParametrizationListingDto
 * holds.
 */
package pl.dormezo.mpp.ui.mp.parameter.listing;

import java.util.Collection;

import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;

public class ParameterListingDto extends ParametrizationListingDto{
	
	Collection<String> inputLevels;
	
	public Collection<String> getInputLevels() {
		return inputLevels;
	}
	
	public void setInputLevels(Collection<String> inputLevels) {
		this.inputLevels = inputLevels;
	}
}
