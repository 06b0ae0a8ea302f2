/*
 * Identifies a parameter by its code plus an optional profile, region and version. Lombok
 * generates getters, toString and value-based equals/hashCode over all four fields, so two
 * identifiers are equal only when every field matches, nulls included.
 */
package pl.dormezo.mpp.mp.api.dto.parameter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

@Getter
@ToString
@EqualsAndHashCode
public class ParameterIdentifier {

    private final String parameterCode;

    private String profileCode;

    private String regionCode;

    private String version;

    public ParameterIdentifier(String parameterCode) {
        this.parameterCode = parameterCode;
    }

    public ParameterIdentifier(String parameterCode, String profileCode, String regionCode, String version) {
        this.parameterCode = parameterCode;
        this.profileCode = profileCode;
        this.regionCode = regionCode;
        this.version = version;
    }

    /**
     * Takes profile, region and version number from the region info, so a null regionInfo throws
     * NullPointerException.
     */
    public ParameterIdentifier(String parameterCode, ParFunRegionInfoModel regionInfo) {
        this(parameterCode, regionInfo.getProfileCode(), regionInfo.getRegionCode(), regionInfo.getVersionNumber());
    }
}
