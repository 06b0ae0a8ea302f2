package pl.dormezo.mpp.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Set;

import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Model for configuration file for import/export based on snapshots.
 *
 */
@Value
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RootConfigModel {
    /**
     * Only minute precision is kept: 12:30:45 is written as "12:30" and reads back as 12:30:00.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm")
    LocalDateTime exportTime;
    Set<String> profiles;
    boolean searchWithinParameterMatrix;
    /**
     * This is not in the JSON creator, so Jackson fills it through the setter. While it is null,
     * NON_NULL leaves it out of the file.
     */
    @Setter
    @NonFinal
    FunctionAndParamConfigModel functions;
    @Setter
    @NonFinal
    FunctionAndParamConfigModel parameters;

    /**
     * Creates default export model with empty configuration of functions & parameters fields.
     *
     * @param exportTime - time of snapshot creation
     * @param profiles   - set of profiles exported in snapshot
     * @return - root configuration model with given parameters set
     */
    public static RootConfigModel defaultExportModel(LocalDateTime exportTime, Set<String> profiles) {
        // Exports always start with searchWithinParameterMatrix false; functions and parameters
        // stay null until set.
        return new RootConfigModel(exportTime, profiles, false);
    }

    @JsonCreator
    public RootConfigModel(@JsonProperty("exportTime") LocalDateTime exportTime,
                           @JsonProperty("profiles") Set<String> profiles,
                           @JsonProperty("searchWithinParameterMatrix") boolean searchWithinParameterMatrix) {
        this.exportTime = exportTime;
        this.profiles = profiles;
        this.searchWithinParameterMatrix = searchWithinParameterMatrix;
    }
}
