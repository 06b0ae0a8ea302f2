/*
 * Holds the state of a region-version clone: a fixed source version, a replaceable target version,
 * and lists of source, temporary and target parameters. The lists start empty, and getters hand
 * out the live lists, so callers can append to them directly, as addTargetParameter does for
 * targets. toString prints both versions and then the lists in source, temporary, target order.
 */
package pl.dormezo.mpp.mp.facade.task;

import java.util.ArrayList;
import java.util.List;

import org.tordetra.engine.util.Printer;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.helper.ParamInfo;

/**
 * Special object to collect information about cloning region version.
 * When cloning region version, information added to this object.
 */
public final class CloneRegionVersionTask {

    /**
     * Set only in the constructor, whereas the target version can later be replaced through its
     * setter.
     */
    private final RegionVersionDto sourceVersion;
    private RegionVersionDto targetVersion;

    private List<ParameterDto> sourceParameters = new ArrayList<>();
    private List<ParameterDto> targetParameters = new ArrayList<>();
    /**
     * Temporary entries are ParamInfo objects, unlike the ParameterDto entries of the other two
     * lists.
     */
    private List<ParamInfo> temporaryParameters = new ArrayList<>();

    public CloneRegionVersionTask(RegionVersionDto sourceVersion, RegionVersionDto targetVersion) {
        this.sourceVersion = sourceVersion;
        this.targetVersion = targetVersion;
    }

    /**
     * Appends to whichever target list is currently stored, including one installed by
     * setTargetParameters.
     */
    public void addTargetParameter(ParameterDto parameter) {
        targetParameters.add(parameter);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CloneRegionVersionTask[");
        sb.append("\nsourceVersion = ").append(sourceVersion);
        sb.append("\ntargetVersion = ").append(targetVersion);
        sb.append(print("source parameters", sourceParameters));
        sb.append(print("temporary parameters", temporaryParameters));
        sb.append(print("target parameters", targetParameters));
        sb.append(']');
        return sb.toString();
    }

    private String print(String title, List<?> list) {
        return Printer.print(list, title, 20, null);
    }

    // GETTERS and SETTERS

    public RegionVersionDto getSourceVersion() {
        return sourceVersion;
    }

    public RegionVersionDto getTargetVersion() {
        return targetVersion;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in toString and for every
     * other holder.
     */
    public List<ParameterDto> getSourceParameters() {
        return sourceParameters;
    }

    public List<ParameterDto> getTargetParameters() {
        return targetParameters;
    }

    public List<ParamInfo> getTemporaryParameters() {

        return temporaryParameters;
    }

    public void setTargetVersion(RegionVersionDto targetVersion) {
        this.targetVersion = targetVersion;
    }

    /**
     * List setters replace the stored instance, so lists fetched earlier through getters are no
     * longer part of the task. Passing null to setTargetParameters makes addTargetParameter throw.
     */
    public void setSourceParameters(List<ParameterDto> sourceParameters) {
        this.sourceParameters = sourceParameters;
    }

    public void setTargetParameters(List<ParameterDto> targetParameters) {
        this.targetParameters = targetParameters;
    }

    public void setTemporaryParameters(List<ParamInfo> temporaryParameters) {
        this.temporaryParameters = temporaryParameters;
    }
}
