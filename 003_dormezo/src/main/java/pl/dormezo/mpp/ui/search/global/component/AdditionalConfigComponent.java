package pl.dormezo.mpp.ui.search.global.component;

import com.vaadin.ui.CustomComponent;

import java.util.Map;

import pl.dormezo.mpp.mp.search.global.configuration.CategoryConfiguration;

/**
 * Component generated for additional search element configuration, for example for the parameter matrix search element
 */
abstract class AdditionalConfigComponent extends CustomComponent {

    /**
     * Reset additional config to default values
     */
    abstract void resetComponents();

    /**
     * Return map of additional config where key is {@link CategoryConfiguration.AdditionalConfigKey} and values are additional search element configuration element values
     *
     * @return map of additional config where key is {@link CategoryConfiguration.AdditionalConfigKey} and values are additional search element configuration element values
     */
    abstract Map<CategoryConfiguration.AdditionalConfigKey, Object> getAdditionalConfigValues();

    /**
     * Sets additional search element configuration to values taken from given map
     *
     * @param additionalConfigValues set additional search element configuration
     */
    abstract void setAdditionalConfigValues(Map<CategoryConfiguration.AdditionalConfigKey, Object> additionalConfigValues);
}
