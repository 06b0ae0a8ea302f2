package pl.dormezo.mpp.mp.api.dto;

import javax.validation.constraints.NotNull;

public interface Parameterisable {

    int getId();

    /**
     * Bean validation treats a null code as a constraint violation.
     */
    @NotNull
    String getCode();

    String getRegionCode();

    /**
     *
     * @return stringowa wersja regionu (majorVersion + "." + minorVersion). Na przykład 1.0.
     */
    String getRegionVersionNumber();

    String getProfileCode();

}
