package pl.dormezo.mpp.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.Value;

/**
 * Model for configuration elements related to selecting elements that starts with given prefix and also indicates that
 * system can remove items from DB when these items are not present in snapshot.
 *
 */
@Value
public class FunctionAndParamConfigModel {
    Set<String> nameStartsWith;
    boolean removeNotInSnapshot;

    /**
     * Jackson builds this immutable value through the constructor. A missing "removeNotInSnapshot"
     * reads as false and a missing "nameStartsWith" as null.
     */
    @JsonCreator
    public FunctionAndParamConfigModel(@JsonProperty("nameStartsWith") Set<String> nameStartsWith,
                                       @JsonProperty("removeNotInSnapshot") boolean removeNotInSnapshot) {
        this.nameStartsWith = nameStartsWith;
        this.removeNotInSnapshot = removeNotInSnapshot;
    }
}
