package pl.dormezo.mpp.mp.manager;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.manager.group.CodeGroup;

/**
 * Groups FunctionDto elements that share one function code.
 */
public class FunctionGroup extends CodeGroup<FunctionDto> {


    public FunctionGroup(String code) {
        super(code);
    }

}
