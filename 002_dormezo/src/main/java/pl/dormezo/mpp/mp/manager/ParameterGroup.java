package pl.dormezo.mpp.mp.manager;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.group.CodeGroup;

/**
 * Grupuje w pamięci parametry o wspólnym kodzie.
 */
public class ParameterGroup extends CodeGroup<ParameterDto> {

	/**
	 * Created on first access by ParamCacheManager.getGroup for the given code.
	 */
	public ParameterGroup(String code) {
		super(code);
	}

}
