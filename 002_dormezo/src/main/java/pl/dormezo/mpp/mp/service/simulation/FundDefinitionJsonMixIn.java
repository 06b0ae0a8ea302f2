/*
 * Jackson mix-in that hides these two FundDefinition methods from JSON serialization.
 */
package pl.dormezo.mpp.mp.service.simulation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

public interface FundDefinitionJsonMixIn {
    @JsonIgnore
    String[] getMonthsWhenRateChange();

    @JsonIgnore
    BigDecimal getYearRateReturnFromMonth(String month);
}
