/*
 * Writes an export pack into a temporary directory and returns the names of the files it created
 * there. getFilenames first writes the pack XML, then runs each export step in order. A step
 * either exports data into a zip archive or changes the current profile or region version for the
 * steps after it. A shared head counter advances once for each file-producing step. A sub counter
 * tracks the files inside the current step, and a cancel flag stops the loop between steps.
 * setProcessProgressListener must be called before getFilenames, because every file-producing step
 * reports through the listener.
 */
package pl.dormezo.mpp.superpack.export;

import static java.nio.charset.Charset.defaultCharset;
import static java.util.Collections.emptyList;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static pl.dormezo.mpp.utils.Messages.message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.exports.SandboxExcelExporter;
import pl.dormezo.mpp.exports.processor.CodeProcessor;
import pl.dormezo.mpp.exports.processor.DomainToXMLFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelCategoryToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelFunctionToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelParameterToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelRegionToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelRolesToFileProcessor;
import pl.dormezo.mpp.exports.processor.ExcelUsersToFileProcessor;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;
import pl.dormezo.mpp.mp.helper.user.UserUtils;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;
import pl.dormezo.mpp.superpack.BasicPackStepBean;
import pl.dormezo.mpp.superpack.VersionToVersionDto;
import pl.dormezo.mpp.superpack.imports.steps.PackUtils;
import pl.dormezo.mpp.ui.administration.superpack.xml.MppPack;
import pl.dormezo.mpp.utils.BasicExporter;
import pl.dormezo.mpp.utils.FileName;
import pl.dormezo.mpp.utils.FilesProvider;

public class SuperpackProcessor implements FilesProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SuperpackProcessor.class);


    /**
     * Fixed name of the pack descriptor, which is always the first entry in the returned list when
     * its write succeeds.
     */
    private static final String PACK_XML_FILENAME = "pack.xml";

    /**
     * Pack descriptor content, written unchanged to pack.xml.
     */
    private final String xml;
    /**
     * Steps run in list order; a null list means only pack.xml is produced.
     */
    private final List<BasicPackStepBean> exportActions;
    /**
     * Gives access to every service the steps use; null only when the XML-only constructor is
     * used.
     */
    private final ExportServiceProvider serviceProvider;

    /**
     * Receives head and sub progress; getFilenames and every file-producing step dereference it
     * without a null check.
     */
    private ProcessProgressListener progressListener;
    /**
     * Output directory prefix, joined to file names by plain string concatenation, so it must end
     * with a path separator, e.g. "/tmp/exp/" + "pack.xml".
     */
    private String tempPath;
    /**
     * Index of the last file reported inside the current step; procesFiles resets it to 0 and
     * ByFileNameWrapper pre-increments it, so the first file is reported as 1.
     */
    private int subProgressCurrent;
    /**
     * Shared across all steps and pre-incremented, so pack.xml is position 1 and the next
     * file-producing step is position 2.
     */
    private int headProgressCurrent;
    /**
     * Set by cancel and checked only after a step returns, so the running step finishes unless its
     * processor honours setCancelled.
     */
    private boolean cancelled;
    /**
     * Last processor started by procesFiles; kept so cancel can forward the request to it.
     */
    private ReportToFileProcessor currentProcessor;

    /**
     * Full constructor used for a real export; all three values are stored as given.
     */
    public SuperpackProcessor(String xml, List<BasicPackStepBean> exportActions, ExportServiceProvider serviceProvider) {
        this.xml = xml;
        this.exportActions = exportActions;
        this.serviceProvider = serviceProvider;
    }

    /**
     * Konstruktor używany do budowania PackXml bez faktycznego eksportu
     */
    public SuperpackProcessor(String xml) {
        // With no steps and no service provider, getFilenames writes only pack.xml and reports a
        // head total of 1.
        this.xml = xml;
        this.exportActions = null;
        this.serviceProvider = null;
    }

    @Override
    public List<String> getFilenames(String dirPath) {
        // Stored before any step runs because every step builds its paths from this field.
        this.tempPath = dirPath;
        // Head total is pack.xml plus one per step, e.g. 3 steps give 4.
        this.progressListener.setHeadTotal(1 + (nonNull(this.exportActions) ? this.exportActions.size() : 0));
        final List<String> createdFiles = new ArrayList<>();
        this.processPackXML(createdFiles);
        // Steps are skipped entirely without a service provider, because every step fetches its
        // services from it.
        if (nonNull(this.serviceProvider)) {
            this.processExportActions(createdFiles, this.exportActions);
        }
        return createdFiles;
    }


    private void processPackXML(List<String> createdFiles) {
        final String filename = PACK_XML_FILENAME;
        final String fileFullPath = this.tempPath + filename;
        try (FileOutputStream out = new FileOutputStream(new File(fileFullPath));) {
            // Progress is reported before writing, so the position advances even if the write
            // fails.
            this.progressListener.processHeadPosition(++this.headProgressCurrent, message("superpack.exp.main.step", filename));
            IOUtils.write(this.xml, out, defaultCharset());
            // Added only after a successful write; on IOException the error is logged, the name is
            // left out and the export steps still run.
            createdFiles.add(filename);
        } catch (IOException e) {
            LOGGER.error("", e);
        }
    }


    private void processExportActions(List<String> createdFiles, List<BasicPackStepBean> exportActions) {
        if (isNull(exportActions)) {
            return;
        }
        // Each step adds zero or more names to createdFiles, so a failing step does not remove
        // names that earlier steps added.
        for (BasicPackStepBean packStepBean : exportActions) {
            this.processStepAction(packStepBean, createdFiles);
            // wychodzimy na pierwszym anulowaniu, nie ma sensu sprawdzac dalej ....
            if (this.cancelled) {
                break;
            }
        }
    }

    private void processStepAction(BasicPackStepBean stepBean, List<String> createdFiles) {
        // Chooses the handler by step name. Unknown names fall to default and do nothing.
        // SetProfile and SetVersion only change session state for later steps; they create no file
        // and do not advance the head counter.
        switch (stepBean.getName()) {
            case "LoadDomain":
                this.processDomain(stepBean, createdFiles);
                break;
            case "LoadFunctions":
                this.processFunctions(stepBean, createdFiles);
                break;
            case "DeleteFunctions":
                this.processFunctionsDelete(stepBean, createdFiles);
                break;
            case "LoadParams":
                this.processParams(stepBean, createdFiles);
                break;
            case "DeleteParams":
                this.processParamsDelete(stepBean, createdFiles);
                break;
            case "LoadSandbox":
                this.processSandbox(stepBean, createdFiles);
                break;
            case "MultiLoadParams":
                this.processMultiParams(stepBean, createdFiles);
                break;
            case "MultiLoadFunctions":
                this.processMultiFunctions(stepBean, createdFiles);
                break;
            case "MultiLoadDomain":
                this.processMultiDomain(stepBean, createdFiles);
                break;
            case "LoadRolesAndRights":
                this.processRolesAndRights(stepBean, createdFiles);
                break;
            case "LoadRegions":
                this.processRegions(stepBean, createdFiles);
                break;
            case "LoadUsers":
                this.processUsers(stepBean, createdFiles);
                break;
            case "LoadTags":
                this.processTags(stepBean, createdFiles);
                break;
            case "SetProfile":
                this.setProfile(stepBean);
                break;
            case "SetVersion":
                this.setVersion(stepBean);
                break;
            default:
                break;
        }
    }

    private void processTags(BasicPackStepBean stepBean, List<String> createdFiles) {
        final String zipFileName = ((MppPack.LoadTags) stepBean.getStep()).getFile();
        // Fails fast here rather than exporting an empty tag list; getCategoryIds would otherwise
        // return an empty list for a null provider.
        if (isNull(this.serviceProvider)) {
            throw new HyperonRuntimeException("cannot process tags with null service provider");
        }
        final List<Integer> categoryIds = this.getCategoryIds();
        final ExcelCategoryToFileProcessor processor = new ExcelCategoryToFileProcessor(categoryIds,
                this.serviceProvider.getCategoryManagementService());
        this.procesFiles(createdFiles, zipFileName, processor);
    }

    /**
     * Returns all active category ids, or an empty list when there is no service provider.
     */
    private List<Integer> getCategoryIds() {
        return isNull(this.serviceProvider) ?
                emptyList() :
                this.serviceProvider.getCategoryManagementService().getAllActiveCategoryIds();
    }

    private void processUsers(BasicPackStepBean stepBean, List<String> createdFiles) {
        final String zipFileName = ((MppPack.LoadUsers) stepBean.getStep()).getFile();
        ExcelUsersToFileProcessor processor = new ExcelUsersToFileProcessor(this.serviceProvider.getUserManagementService());
        this.procesFiles(createdFiles, zipFileName, processor);
    }

    private void processRolesAndRights(BasicPackStepBean stepBean, List<String> createdFiles) {
        final String zipFileName = ((MppPack.LoadRolesAndRights) stepBean.getStep()).getFile();
        ExcelRolesToFileProcessor processor = new ExcelRolesToFileProcessor(this.serviceProvider.getSystemRoleService(),
                this.serviceProvider.getRightService());
        this.procesFiles(createdFiles, zipFileName, processor);
    }

    private void processRegions(BasicPackStepBean stepBean, List<String> createdFiles) {
        final String zipFileName = ((MppPack.LoadRegions) stepBean.getStep()).getFile();
        String profile = this.getProfile(stepBean);
        // The step's profile becomes the user's preferred profile before the export and is not
        // restored afterwards, so later steps run under it.
        this.serviceProvider.getUserUtils().updateCurrentUserPreferredProfile(profile);
        ExcelRegionToFileProcessor processor = new ExcelRegionToFileProcessor(profile,this.serviceProvider.getRegionService());
        this.procesFiles(createdFiles, zipFileName, processor);

    }

    private void processMultiDomain(BasicPackStepBean stepBean, List<String> createdFiles) {
        // One zip name per selected version, matched by position. With files "a.zip,b.zip" and
        // versions [v1, v2], v1 goes to a.zip and v2 to b.zip. Fewer names than versions throws
        // ArrayIndexOutOfBoundsException, and split does not trim spaces around names.
        final String[] zipFileNames = ((MppPack.MultiLoadDomain) stepBean.getStep()).getFiles().split(",");
        int index = 0;
        // The profile and version are captured before the switch so the finally block can restore
        // them.
        String currentProfile = LoginHelper.getCurrentProfileCode();
        RegionVersionDto current = PackUtils.getCurrentVersion(this.serviceProvider.getRegionService(),stepBean.getRegionCode());
        String profile = this.getProfile(stepBean);
        this.serviceProvider.getUserUtils().updateCurrentUserPreferredProfile(profile);
        try {
            for (VersionToVersionDto version : stepBean.getSelectedVersions()) {
                // The region is looked up in the step's profile on each pass. Its fromVersion is
                // made the selected version before the domain is exported, so each zip holds the
                // domain as seen in that version.
                RegionDto region = this.serviceProvider.getRegionService().getByCode(stepBean.getRegionCode(), profile);
                RegionVersionDto versionDto = this.serviceProvider.getRegionService().findVersionBy(region.getId(), version.getFromVersion());
                PackUtils.setVersion(this.serviceProvider.getRegionService(), versionDto);
                DomainToXMLFileProcessor domainProcessor = new DomainToXMLFileProcessor(this.serviceProvider.getDomainExpImpService(), profile,null,null);
                this.procesFiles(createdFiles, zipFileNames[index++], domainProcessor);
            }
        } finally {
            // Runs even when an export throws, putting back the user's original profile and region
            // version.
            this.serviceProvider.getUserUtils().updateCurrentUserPreferredProfile(currentProfile);
            PackUtils.setVersion(this.serviceProvider.getRegionService(),current);
        }
    }

    /**
     * For profile-based steps the export filter holds the profile code; any other filter type
     * causes a ClassCastException here.
     */
    protected String getProfile(BasicPackStepBean stepBean) {
        return (String) stepBean.getExportFilter();
    }

    private void processMultiFunctions(BasicPackStepBean stepBean, List<String> createdFiles) {
        // Names are paired with selected versions by position, in the same way as MultiLoadDomain,
        // but the profile and version are not switched here. Instead, the function ids are queried
        // per region code and fromVersion.
        final String[] zipFileNames = ((MppPack.MultiLoadFunctions) stepBean.getStep()).getFiles().split(",");
        int index = 0;
        for (VersionToVersionDto version : stepBean.getSelectedVersions()) {
            final List<Integer> functionsIds = this.getMultiFuncIds(stepBean,version.getFromVersion());
            final ExcelFunctionToFileProcessor processor = new ExcelFunctionToFileProcessor(functionsIds,
                    this.serviceProvider.getFunctionExporter());
            this.procesFiles(createdFiles, zipFileNames[index++], processor);
        }
    }

    /**
     * Asks the service for function ids in the step's region at the given version that match the
     * step's function filter.
     */
    private List<Integer> getMultiFuncIds(BasicPackStepBean stepBean, String versionFrom) {
        FunctionFilter functionFilter = this.getFunctionFilter(stepBean);
        return this.serviceProvider.getMpService().getMultiFunctionToExport(stepBean.getRegionCode(), versionFrom,functionFilter);
    }

    /**
     * The export filter is cast to FunctionFilter for function steps; a filter of another type
     * causes a ClassCastException.
     */
    protected FunctionFilter getFunctionFilter(BasicPackStepBean stepBean) {
        return (FunctionFilter) stepBean.getExportFilter();
    }

    private void processMultiParams(BasicPackStepBean stepBean, List<String> createdFiles) {
        // Same position-based pairing as the multi-function export; each version gets its own
        // parameter id query and zip.
        final String[] zipFileNames = ((MppPack.MultiLoadParams) stepBean.getStep()).getFiles().split(",");
        int index = 0;
        for (VersionToVersionDto version : stepBean.getSelectedVersions()) {
            final List<Integer> paramsIds = this.getMultiParamsIds(stepBean, version.getFromVersion());
            final ExcelParameterToFileProcessor processor = new ExcelParameterToFileProcessor(paramsIds,
                    this.serviceProvider.getMpService());
            this.procesFiles(createdFiles, zipFileNames[index++], processor);
        }
    }

    private List<Integer> getMultiParamsIds(BasicPackStepBean stepBean, String versionFrom) {
        ParamFilter paramFilter = this.getParamFilter(stepBean);
        return this.serviceProvider.getMpService().getMultiParamToExport(stepBean.getRegionCode(),versionFrom, paramFilter);
    }

    /**
     * The export filter is cast to ParamFilter for parameter steps; a filter of another type
     * causes a ClassCastException.
     */
    protected ParamFilter getParamFilter(BasicPackStepBean stepBean) {
        return (ParamFilter) stepBean.getExportFilter();
    }

    /**
     * Does not go through procesFiles, so currentProcessor is not updated and sub progress is not
     * reset. Cancelling during this step only sets the flag.
     */
    private void processSandbox(BasicPackStepBean stepBean, List<String> createdFiles) {
        final String zipFileName = ((MppPack.LoadSandbox) stepBean.getStep()).getFile();
        String profile = this.getProfile(stepBean);
        final String sandbox = FileName.get("sandbox", profile, "xlsx");
        try (FileOutputStream sandboxOut = new FileOutputStream(this.tempPath + sandbox);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
            this.progressListener.processHeadPosition(++this.headProgressCurrent,
                    message("superpack.exp.main.step", zipFileName));
            // The workbook is built in memory first and then copied to the file, so the file gets
            // content only after the whole export has succeeded.
            new SandboxExcelExporter().export(baos, profile, this.serviceProvider.getSandboxTypesDefinitionService());
            baos.writeTo(sandboxOut);
            final List<String> files = Collections.singletonList(sandbox);
            // The zip contains the single sandbox workbook that was just written to the temp
            // directory.
            BasicExporter.createZipFile(this.tempPath, zipFileName, files);
            createdFiles.add(zipFileName);
        } catch (IOException e) {
            LOGGER.error("", e);
        }
    }

    private void processParams(BasicPackStepBean stepBean, List<String> createdFiles) {
        final String zipFileName = ((MppPack.LoadParams) stepBean.getStep()).getFile();
        final List<Integer> paramsIds = this.getParamsIds(stepBean);
        final ExcelParameterToFileProcessor processor = new ExcelParameterToFileProcessor(paramsIds,
                this.serviceProvider.getMpService());
        this.procesFiles(createdFiles, zipFileName, processor);
    }

    /**
     * Parameter ids come from the step's filter alone, without a region or version, unlike the
     * multi-version export.
     */
    private List<Integer> getParamsIds(BasicPackStepBean stepBean) {
        ParamFilter paramFilter = this.getParamFilter(stepBean);
        return this.serviceProvider.getMpService().getParamToExport(paramFilter);
    }

    /**
     * Deletion packs carry only codes: CodeProcessor writes the matching function codes to files,
     * which are then zipped. No progress position is reported, and IOException is not caught here.
     */
    private void processFunctionsDelete(BasicPackStepBean stepBean, List<String> createdFiles) {
        final String zipFileName = ((MppPack.DeleteFunctions) stepBean.getStep()).getFile();
        List<String> codes = getFunctionCodes(stepBean);
        FilesProvider filesProvider = new CodeProcessor(codes, "function");
        BasicExporter.createZipFile(this.tempPath, zipFileName, filesProvider.getFilenames(this.tempPath));
        createdFiles.add(zipFileName);

    }


    /**
     * Same as the function deletion pack but for parameter codes; CodeProcessor receives "params"
     * as its second argument.
     */
    private void processParamsDelete(BasicPackStepBean stepBean, List<String> createdFiles) {
        final String zipFileName = ((MppPack.DeleteParams) stepBean.getStep()).getFile();
        List<String> codes = getParamsCodes(stepBean);
        FilesProvider filesProvider = new CodeProcessor(codes, "params");
        BasicExporter.createZipFile(this.tempPath, zipFileName, filesProvider.getFilenames(this.tempPath));
        createdFiles.add(zipFileName);
    }

    /**
     * Returns the codes of parameters matching the step's filter, which the deletion pack lists.
     */
    private List<String> getParamsCodes(BasicPackStepBean stepBean) {
        ParamFilter paramFilter = this.getParamFilter(stepBean);
        List<String> codes = this.serviceProvider.getMpService().getParamCodesToExport(paramFilter);
        return codes;
    }

    /**
     * Returns the codes of functions matching the step's filter, which the deletion pack lists.
     */
    private List<String> getFunctionCodes(BasicPackStepBean stepBean) {
        FunctionFilter functionFilter = this.getFunctionFilter(stepBean);
        return this.serviceProvider.getMpService().getFunctionCodesToExport(functionFilter);
    }

    private void processFunctions(BasicPackStepBean stepBean, List<String> createdFiles) {
        final String zipFileName = ((MppPack.LoadFunctions) stepBean.getStep()).getFile();
        final List<Integer> functionsIds = this.getIds(stepBean);
        final ExcelFunctionToFileProcessor processor = new ExcelFunctionToFileProcessor(functionsIds,
                this.serviceProvider.getFunctionExporter());
        this.procesFiles(createdFiles, zipFileName, processor);
    }

    /**
     * Function ids come from the step's filter alone, without a region or version.
     */
    private List<Integer> getIds(BasicPackStepBean stepBean) {
        FunctionFilter functionFilter = this.getFunctionFilter(stepBean);
        return this.serviceProvider.getMpService().getFunctionToExport(functionFilter);
    }

    private void processDomain(BasicPackStepBean stepBean, List<String> createdFiles) {
        final String zipFileName = ((MppPack.LoadDomain) stepBean.getStep()).getFile();
        String profile = this.getProfile(stepBean);
        // Same domain export as MultiLoadDomain, but for the currently selected version and
        // without switching the preferred profile.
        DomainToXMLFileProcessor domainProcessor = new DomainToXMLFileProcessor(this.serviceProvider.getDomainExpImpService(),profile,null,null);
        this.procesFiles(createdFiles, zipFileName, domainProcessor);
    }


    /**
     * Shared path for processor-based steps. It advances the head counter, sizes the sub progress,
     * lets the processor write its files into tempPath, then zips those files under zipFileName.
     */
    private void procesFiles(List<String> createdFiles, String zipFileName, ReportToFileProcessor processor) {
        // Set before work starts so that cancel can reach this processor while it runs.
        this.currentProcessor = processor;

        try {
            this.progressListener.processHeadPosition(++this.headProgressCurrent,
                    message("superpack.exp.main.step", zipFileName));
            // Sub progress total comes from the processor, and ByFileNameWrapper counts files from
            // 1 up to that total.
            this.progressListener.setSubheadingTotal(processor.howManyPositions());
            this.subProgressCurrent = 0;
            List<String> files = processor.createReportAsFile(this.tempPath, new ByFileNameWrapper());
            BasicExporter.createZipFile(this.tempPath, zipFileName, files);
            // Added only after the zip is created; on IOException or InterruptedException the step
            // is logged and skipped, and the loop moves to the next step.
            createdFiles.add(zipFileName);
        } catch (IOException e) {
            LOGGER.error("", e);
        } catch (InterruptedException e) {
            LOGGER.error("", e);
            // Restores the interrupt flag cleared by catching the exception, so callers can still
            // see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private void setProfile(BasicPackStepBean stepBean) {
        MppPack.SetProfile profileStep = (MppPack.SetProfile) stepBean.getStep();
        // Codes are upper-cased before lookup, so "abc" and "ABC" select the same profile.
        String profileCode = profileStep.getProfile().toUpperCase();
        if (!this.profileExists(profileCode)) {
            // An unknown profile is only logged, and the preferred profile stays as it was for the
            // steps that follow.
            LOGGER.error("profile:{} does not exists!", profileCode);
        } else {
            this.setProfile(profileCode);
        }
    }

    /**
     * Makes the given profile the current user's preferred one, so later profile-dependent lookups
     * use it.
     */
    private void setProfile(String profileCode) {
        UserUtils userUtils = this.serviceProvider.getUserUtils();
        userUtils.updateCurrentUserPreferredProfile(profileCode);
    }

    /**
     * A profile counts as existing when the profile service finds it by code.
     */
    private boolean profileExists(String profileCode) {
        DomainProfileService profileService = this.serviceProvider.getDomainProfileService();
        return nonNull(profileService.findByCode(profileCode));
    }

    private void setVersion(BasicPackStepBean stepBean) {
        MppPack.SetVersion versionStep = (MppPack.SetVersion) stepBean.getStep();
        RegionService regionService = this.serviceProvider.getRegionService();
        // Looked up by code alone; a missing region is logged and the selected version is left
        // unchanged.
        RegionDto currentRegion = regionService.getByCode(versionStep.getRegion());
        if (isNull(currentRegion)) {
            LOGGER.error("region:{} does not exists!", versionStep.getRegion());
        } else {
            this.setVersion(versionStep, currentRegion);
        }
    }

    /**
     * Selects the named version of the found region and refreshes the current user's cached view;
     * a missing version is only logged.
     */
    private void setVersion(MppPack.SetVersion versionStep, RegionDto currentRegion) {
        RegionService regionService = this.serviceProvider.getRegionService();
        RegionVersionDto version = regionService.findVersionBy(currentRegion.getId(), versionStep.getVersion());
        if (isNull(version)) {
            LOGGER.error("version:{} in region:{} does not exists!", versionStep.getVersion(), versionStep.getRegion());
        } else {
            regionService.selectVersion(version);
            regionService.reloadUserViewCache(LoginHelper.getCurrentUserName());
        }
    }

    /**
     * Bridges processor file callbacks to the sub progress of the outer instance. Only the
     * name-only callback counts files.
     */
    private final class ByFileNameWrapper implements ProgressListener {
        @Override
        public void nextFile(String name, int index) {
            // do nothing by default
        }

        @Override
        public void nextFile(String name) {
            // Pre-increments the shared counter, so successive files are reported as 1, 2, 3
            // within the current step.
            SuperpackProcessor.this.progressListener.processSubheading(++SuperpackProcessor.this.subProgressCurrent,
                    name);
        }
    }

    @Override
    public void cancel() {
        this.cancelled = true;
        if(nonNull(this.currentProcessor)) {
            this.currentProcessor.setCancelled();
        }
    }

    @Override
    public void setProcessProgressListener(ProcessProgressListener listener) {
        this.progressListener = listener;
    }

}
