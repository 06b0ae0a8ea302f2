package pl.dormezo.mpp.mp.service.configuration;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.domain.ConfigParamsDto;

/**
 * Read and bulk-save access to configuration entries, each keyed by an area and a param code.
 */
public interface ConfigParamsService {

    /**
     * The area used for global switches. Boolean lookups such as gravatarsActive search only under
     * this area.
     */
    String MPP_AREA = "MPP";

    /**
     * Gets config params by area and param code. Area and param code are meant to be unique.
     *
     * @param area      area of config param
     * @param paramCode param code of config param
     * @return config param
     */
    ConfigParamsDto findByAreaAndParamCode(String area, String paramCode);

    /**
     * Checks, if gravatarsActive param is true - in this case gravatars should be displayed. In all other cases
     * (no param value found, no param value or value different than "true" returns {@code false}.
     *
     * @return true if gravatars are active
     */
    boolean isGravatarDisplayingActive();

    /**
     * Gets all params values
     *
     * @return list of all param values
     */
    List<ConfigParamsDto> getAll();

    /**
     * Saves params from newListAll param to the database.
     *
     * @param newListAll    new list config params
     * @param createdByName modifying user name
     */
    void saveAll(List<ConfigParamsDto> newListAll, String createdByName);
}
