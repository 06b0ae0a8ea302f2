/*
 * Delegates suggestion lookup to MpService.findDistinctLevelValues, passing the param.code and
 * param.level settings as its two arguments.
 */
package pl.dormezo.mpp.mp.sandbox.form;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.service.MpService;

@Component("mpEnumSuggestedValuesProvider")
public class MpEnumSuggestedValuesProvider implements SuggestedValuesProvider {

    public static final String KEY_PARAM_CODE = "param.code";
    public static final String KEY_LEVEL_CODE = "param.level";

    @Autowired
    private MpService mpService;

    @Override
    public Collection<String> getSuggestedValues(Map<String, String> settings) {
        // settings must be non-null here; absent keys are passed on to the service as null.
        return mpService.findDistinctLevelValues(settings.get(KEY_PARAM_CODE), settings.get(KEY_LEVEL_CODE));
    }
}
