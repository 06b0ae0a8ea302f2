/*
 * Adds three things to a pack step: a description looked up from messages, validation state, and
 * the multiload version setup. Selected versions are written back into the step as comma-separated
 * file and version lists. getFilterString builds the filter text that
 * BasicPackStepBean.initMultiLoads later parses. Validation collects free-text problems and
 * field/pattern pairs, which getProblems joins into one <br>-separated message. resetValidation
 * must run before addProblem, getProblems or isNewVersionOK, because problems starts as null.
 */
package pl.dormezo.mpp.superpack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.superpack.imports.PackNodes;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.Messages;

public class PackStepBean extends BasicPackStepBean {

  public static final String ORDER_PROP = "reOrder";
  public static final String NAME_PROP = "name";
  public static final String DESCRIPTION_PROP = "description";
  public static final String LOAD_DOMAIN = "LoadDomain";
  public static final String LOAD_FUNCTIONS = "LoadFunctions";
  public static final String LOAD_PARAMS = "LoadParams";
  public static final String LOAD_SANDBOX = "LoadSandbox";
  public static final String DELETE_FUNCTIONS = "DeleteFunctions";
  public static final String DELETE_PARAMS = "DeleteParams";
  public static final String MULTILOAD_PARAMS = "MultiLoadParams";
  public static final String MULTILOAD_FUNCTIONS = "MultiLoadFunctions";
  public static final String MULTILOAD_DOMAIN = "MultiLoadDomain";
  public static final String LOAD_ROLES = "LoadRolesAndRights";
  public static final String LOAD_REGIONS = "LoadRegions";
  public static final String LOAD_USERS = "LoadUsers";
  public static final String LOAD_TAGS = "LoadTags";
  public static final String SET_PROFILE = "SetProfile";
  public static final String SET_VERSION = "SetVersion";

  /**
   * HTML line break between messages, since the text is built for display as HTML.
   */
  private static final String LINE_SEPARATOR = "<br>";

  private final String description;

  /**
   * Stays null until resetValidation; isValid alone tolerates that.
   */
  private StringBuilder problems;
  /**
   * Keeps insertion order for the message; adding the same field again replaces its pattern.
   */
  private Map<String, String> incorrectValues = new LinkedHashMap<>();

  public PackStepBean(Object object) {
    super(object);
    description = Messages.superpackMessage(name);
  }


  public String getDescription() {
    return description;
  }

  /**
   * Stores the region and versions, then pushes them into the step; the returned arrays are
   * discarded here.
   */
  public void setSelectedVersions(String regionCode, List<VersionToVersionDto> selectedVersions) {
    this.regionCode = regionCode;
    this.selectedVersions = selectedVersions;
    getFilesVersions(selectedVersions);
  }


  /**
   * For example, versions to "2" and "4" on a MultiLoadParams step give versions "2,4" and files
   * "multipar_<stamp>2.zip,multipar_<stamp>4.zip". The stamp comes from one initPrefix call, so
   * all files share it. An empty list writes empty strings, and a non-multiload step is left
   * untouched.
   */
  public String[] getFilesVersions(List<VersionToVersionDto> selectedVersions) {
    StringBuilder files = new StringBuilder();
    StringBuilder versions = new StringBuilder();
    String prefix = initPrefix();
    for (VersionToVersionDto versionToVersionDto : selectedVersions) {
      if (versions.length() > 0) {
        versions.append(',');
      }
      versions.append(versionToVersionDto.getToVersion());

      if (files.length() > 0) {
        files.append(',');
      }
      files.append(prefix).append(versionToVersionDto.getToVersion()).append(".zip");
    }

    if (step instanceof MppPack.MultiLoadParams) {
      MppPack.MultiLoadParams loadParams = (MppPack.MultiLoadParams) step;
      loadParams.setFiles(files.toString());
      loadParams.setVersions(versions.toString());
    }
    if (step instanceof MppPack.MultiLoadFunctions) {
      MppPack.MultiLoadFunctions loadParams = (MppPack.MultiLoadFunctions) step;
      loadParams.setFiles(files.toString());
      loadParams.setVersions(versions.toString());
    }
    if (step instanceof MppPack.MultiLoadDomain) {
      MppPack.MultiLoadDomain loadParams = (MppPack.MultiLoadDomain) step;
      loadParams.setFiles(files.toString());
      loadParams.setVersions(versions.toString());
    }

    return new String[]{files.toString(), versions.toString()};
  }

  private String initPrefix() {
    // The pattern gives "yyMMdd_HHmmss_", ending in an underscore, so the version follows
    // directly.
    SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd_HHmmss_");
    StringBuilder prefix;
    if (step instanceof MppPack.MultiLoadParams) {
      prefix = new StringBuilder("multipar_");
    } else if (step instanceof MppPack.MultiLoadFunctions) {
      prefix = new StringBuilder("multifun_");
    } else {
      prefix = new StringBuilder("multidomain_");
    }
    prefix.append(formatter.format(new Date()));
    return prefix.toString();

  }

  /**
   * Sprawdzanie czy dany krok oznaczony jest jako Import
   */
  public boolean isImport() {
    return PackNodes.isImportAction(name);
  }

  public boolean isFilterSet() {
    return false;
  }

  /**
   * Uses List.toString over VersionToVersionDto.toString, for example
   * "multiloadRegion=R,multiloadVersions=[[fromVersion=1;toVersion=2]]". Non-multiload steps give
   * an empty string.
   */
  public String getFilterString() {
    StringBuilder fullFilter = new StringBuilder();
    if (isMultiLoad()) {
      fullFilter.append(MULTILOAD_REGION).append(regionCode);
      fullFilter.append(",multiloadVersions=").append(getSelectedVersions().toString());
    }
    return fullFilter.toString();
  }

  public void resetValidation() {
    problems = new StringBuilder();
    incorrectValues = new LinkedHashMap<>();
  }

  /**
   * The separator goes only between entries, so the first problem has none in front.
   */
  public void addProblem(String name) {
    if (problems.length() > 0) {
      problems.append(LINE_SEPARATOR);
    }

    problems.append(Messages.message("superpack.exp.incorrectDesc", name));
  }

  public boolean isValid() {
    return (problems == null || problems.length() == 0) && incorrectValues.isEmpty();
  }

  public String getProblems() {
    // The two parts are concatenated directly, with no separator between the last problem and the
    // first incorrect value.
    return problems.toString() + getIncorrectValues();
  }

  private String getIncorrectValues() {
    StringBuilder message = new StringBuilder();

    for (Map.Entry<String, String> problem : incorrectValues.entrySet()) {
      if (message.length() > 0) {
        message.append(LINE_SEPARATOR);
      }
      message.append(Messages.message("superpack.exp.incorrectValueDesc", problem.getKey(), problem.getValue()));
    }
    return message.toString();
  }

  public void addIncorrectValue(String field, String pattern) {
    incorrectValues.put(field, pattern);
  }

  /**
   * Checks every selected version rather than stopping at the first blank target, recording one
   * problem for each.
   */
  public boolean isNewVersionOK() {
    boolean ok = true;
    for (VersionToVersionDto version : getSelectedVersions()) {
      if (StringUtils.isBlank(version.getToVersion())) {
        problems.append("Brak ustawionej wersji do dla wersji od: ").append(version.getFromVersion());
        ok = false;
      }
    }
    return ok;
  }
}
