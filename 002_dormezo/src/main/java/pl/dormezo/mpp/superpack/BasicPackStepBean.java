/*
 * Wraps one pack step object, named after that object's simple class name. For the three multiload
 * step types, it parses the step's filter into a region code and a list of from/to version pairs.
 * The filter has the shape PackStepBean.getFilterString writes, for example
 * "multiloadRegion=R,multiloadVersions=[[fromVersion=1;toVersion=2]]". Parsing runs only through
 * initStep, not the constructor.
 */
package pl.dormezo.mpp.superpack;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;

public class BasicPackStepBean {

  public static final String MULTILOAD_REGION = "multiloadRegion=";

  protected final String name;
  protected Object step;
  protected Object exportFilter;
  protected String regionCode;
  protected List<VersionToVersionDto> selectedVersions;

  /**
   * name is fixed here from the first object; a later initStep replaces step but keeps this name.
   */
  public BasicPackStepBean(Object object) {
    this.step = object;
    this.name = object.getClass().getSimpleName();
  }

  public void initStep(Object step) {
    this.step = step;
    initMultiLoads(step);
  }

  public String getName() {
    return name;
  }

  public Object getStep() {
    return step;
  }

  public Object getExportFilter() {
    return exportFilter;
  }

  public void setExportFilter(Object exportFilter) {
    this.exportFilter = exportFilter;
  }

  public String getRegionCode() {
    return regionCode;
  }

  protected void initMultiLoads(Object step) {
    if (isMultiLoad()) {
      String multiFilter = null;
      if (step instanceof MppPack.MultiLoadParams) {
        MppPack.MultiLoadParams paramLoad = (MppPack.MultiLoadParams) step;
        multiFilter = paramLoad.getFilter();
      }
      if (step instanceof MppPack.MultiLoadFunctions) {
        MppPack.MultiLoadFunctions functionLoad = (MppPack.MultiLoadFunctions) step;
        multiFilter = functionLoad.getFilter();
      }
      if (step instanceof MppPack.MultiLoadDomain) {
        MppPack.MultiLoadDomain functionLoad = (MppPack.MultiLoadDomain) step;
        multiFilter = functionLoad.getFilter();
      }

      if (multiFilter == null) {
        return;
      }

      int secondPartIndex = multiFilter.indexOf(MULTILOAD_REGION);
      // From the marker onward; after the first "=" this gives
      // "R,multiloadVersions=[[fromVersion=1;toVersion=2]]", whose text before the first comma is
      // the region "R".
      String tmp = multiFilter.substring(secondPartIndex);
      tmp = StringUtils.substringAfter(tmp, "=");

      regionCode = StringUtils.substringBefore(tmp, ",");
      addVersions(tmp);
    }
  }

  public boolean isMultiLoad() {
    return step instanceof MppPack.MultiLoadParams
        || step instanceof MppPack.MultiLoadFunctions
        || step instanceof MppPack.MultiLoadDomain;
  }

  private void addVersions(String tmp) {
    // For the example this gives "[fromVersion=1;toVersion=2]]", and cutting at the last "]" gives
    // "[fromVersion=1;toVersion=2]".
    String local = StringUtils.substringAfter(tmp, "=[");
    local = StringUtils.substringBeforeLast(local, "]");
    if (StringUtils.isBlank(local)) {
      return;
    }
    String[] versions = local.split(",");
    for (String version : versions) {
      // Trimming accepts elements that List.toString prefixes with a space. Splitting on ";" gives
      // "[fromVersion=1" and "toVersion=2]", which yield from "1" and to "2".
      if (StringUtils.isNotBlank(version) && version.trim().startsWith("[")) {
        String[] fromTo = version.split(";");
        VersionToVersionDto dto = new VersionToVersionDto(StringUtils.substringAfter(fromTo[0], "="));
        dto.setToVersion(StringUtils.substringBetween(fromTo[1], "=", "]"));
        getSelectedVersions().add(dto);
      }
    }
  }

  /**
   * Created lazily, so callers never get null even before any versions are parsed or set.
   */
  public List<VersionToVersionDto> getSelectedVersions() {
    if (selectedVersions == null) {
      selectedVersions = new ArrayList<>();
    }
    return selectedVersions;
  }


}
