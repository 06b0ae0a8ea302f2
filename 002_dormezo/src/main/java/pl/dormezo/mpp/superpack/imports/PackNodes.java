/*
 * execute reads all steps first. For each step it builds an executor through one shared step
 * factory, unzips the step's input and runs it with the pack-wide error defaults, recording a
 * StepStatus in a finally block. The step factory is handed this object, which gives it the public
 * methods here. cancelled is volatile, so a cancel from another thread is seen by the loop; a
 * cancelled run returns normally and is told apart by isInterruptedByUser.
 */
package pl.dormezo.mpp.superpack.imports;

import static pl.dormezo.mpp.utils.Messages.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.PackStepBean;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportException;
import pl.dormezo.mpp.superpack.imports.steps.AbstractLoadsStepExecutor;
import pl.dormezo.mpp.superpack.imports.steps.AbstractMultiloadStepExecutor;
import pl.dormezo.mpp.superpack.imports.steps.AbstractSuperpackStepExecutor;
import pl.dormezo.mpp.superpack.imports.steps.StepFactory;
import pl.dormezo.mpp.superpack.imports.steps.StepFactoryImpl;

/**
 * Runs the steps of a superpack's pack.xml in file order. Each step gets its executor from the step
 * factory, its own import status, and the files it loads unzipped from the superpack. A step that
 * stops the pack ends the run with a {@link PackImportException}; the steps that ran are recorded
 * in the {@link PackImportStatus} either way. Cancelling takes effect between steps.
 */
public class PackNodes {

    private static final Logger LOGGER = LoggerFactory.getLogger(PackNodes.class);

    /**
     * Steps that the superpack export writes data (or state changes) for, by the simple class name
     * of the step ({@link PackStepBean}).
     */
    private static final Set<String> IMPORT_ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            PackStepBean.LOAD_DOMAIN, PackStepBean.LOAD_FUNCTIONS, PackStepBean.LOAD_PARAMS, PackStepBean.LOAD_SANDBOX,
            PackStepBean.DELETE_FUNCTIONS, PackStepBean.DELETE_PARAMS, PackStepBean.MULTILOAD_PARAMS,
            PackStepBean.MULTILOAD_FUNCTIONS, PackStepBean.MULTILOAD_DOMAIN, PackStepBean.LOAD_ROLES,
            PackStepBean.LOAD_REGIONS, PackStepBean.LOAD_USERS, PackStepBean.LOAD_TAGS, PackStepBean.SET_PROFILE,
            PackStepBean.SET_VERSION)));

    /**
     * Steps after which the user's profile, regions or versions may have changed, so views showing
     * them must refresh.
     */
    private static final Set<String> REFRESHING_STEPS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "createProfile", "setProfile", "createRegion", "createVersion", "setVersion", "resetVersions",
            "scheduleVersion", "loadRegions", "multiLoadParams", "multiLoadFunctions", "multiLoadDomain",
            "commitSession", "rollBackSession")));

    private static final String FILE_ATTRIBUTE = "file";
    private static final String FILES_ATTRIBUTE = "files";

    protected final ProgressListener progressListener;
    protected final IntegerProgressListener detailProgressListener;
    protected final ServiceProvider serviceProvider;
    /**
     * Set once a step that changes the user's profile, regions or versions has run.
     */
    protected boolean statusToRefresh;

    private final PackImportStatus importStatus;
    /**
     * Pack-wide error policies; each is null until set and is passed unchanged to every executor.
     */
    private String businessErrorOnPack;
    private String systemErrorOnPack;
    /**
     * Null before the first step, which getNodeDescription shows as an empty name.
     */
    private String currentStep;
    private volatile boolean cancelled;

    public PackNodes(ProgressListener progressListener, IntegerProgressListener detailProgressListener,
                     ServiceProvider serviceProvider, String uploadedFile) {
        this.progressListener = progressListener;
        this.detailProgressListener = detailProgressListener;
        this.serviceProvider = serviceProvider;
        // The status is created only here, so calling execute twice would add to the same one.
        this.importStatus = new PackImportStatus(uploadedFile);
    }

    /**
     * Whether the superpack export handles the step named by its simple class name.
     */
    public static boolean isImportAction(String stepName) {
        // A membership test against PackStepBean constants only; a name absent from the set counts
        // as not handled.
        return IMPORT_ACTIONS.contains(stepName);
    }

    public void execute(SuperpackFile superFile) throws PackImportException {
        // All steps are read before any runs, so an unreadable pack.xml fails with nothing
        // recorded.
        List<Element> steps = readSteps(superFile);
        // Counts every element child of the root, whether or not it later runs.
        importStatus.setHowManySteps(steps.size());
        // One factory serves every step of the run.
        StepFactory stepFactory = createStepFactory();
        int index = 0;
        for (Element step : steps) {
            // Checked only between steps; a step already running goes on to its end.
            if (cancelled) {
                LOGGER.info("superpack import cancelled before step {}", step.getNodeName());
                importStatus.setInterruptedByUser();
                return;
            }
            index++;
            currentStep = step.getNodeName();
            // The index is 1-based: the third of five steps named loadParams shows as
            // "<strong>loadParams</strong> (3/5)".
            progressListener.nextFile("<strong>" + currentStep + "</strong> (" + index + "/" + steps.size() + ")");
            // A total of 0 restarts the per-file counters for the new step.
            progressListener.nextFile(currentStep, 0);
            // A PackImportException from the step leaves the loop here, so no later step runs.
            executeStep(stepFactory, step, superFile);
        }
    }

    private void executeStep(StepFactory stepFactory, Element step, SuperpackFile superFile) {
        String stepName = step.getNodeName();
        // An unknown name fails here, before the try, so no StepStatus is recorded for it and the
        // executed count does not grow.
        AbstractSuperpackStepExecutor<?> executor = getExecutor(stepFactory, stepName);
        ImportStatus stepStatus = new ImportStatus();
        executor.setImportStatus(stepStatus);
        // Only a PackImportException sets this; any other exception also passes through finally
        // but leaves it null.
        String stopMessage = null;
        try {
            // Unzipping sits inside the try, so a missing zip is recorded as this step's stop
            // message.
            prepareFiles(executor, step, superFile);
            executor.executeStep(step, businessErrorOnPack, systemErrorOnPack);
        } catch (PackImportException e) {
            stopMessage = e.getMessage();
            // Rethrown after recording the message, so the run ends.
            throw e;
        } finally {
            importStatus.addStepStatus(new PackImportStatus.StepStatus(stepName, stepStatus, stopMessage));
            // REFRESHING_STEPS holds literal element names; because this runs in finally, a step
            // that failed or stopped the pack still marks views for refresh.
            if (REFRESHING_STEPS.contains(stepName)) {
                statusToRefresh = true;
            }
        }
    }

    private AbstractSuperpackStepExecutor<?> getExecutor(StepFactory stepFactory, String stepName) {
        try {
            // The factory's UnsupportedOperationException becomes a PackImportException with a
            // localized message naming the step.
            return stepFactory.getStep(stepName);
        } catch (UnsupportedOperationException e) {
            throw new PackImportException(message("superpack.import.unknownStep", stepName), e);
        }
    }

    /**
     * Unzips what the step loads from the superpack: the zip named by "file" for a load or delete
     * step, every zip named in "files" for a multi-load step.
     */
    private void prepareFiles(AbstractSuperpackStepExecutor<?> executor, Element step, SuperpackFile superFile) {
        // Multi-load is tested first. Example: files="a.zip, b.zip" unzips a.zip and b.zip after
        // trimming. An absent attribute reads as empty and splits to nothing, so only the full
        // path, the directory part of the upload name, is set. A load step without a file
        // attribute fails in unzip instead.
        if (executor instanceof AbstractMultiloadStepExecutor) {
            for (String file : StringUtils.split(step.getAttribute(FILES_ATTRIBUTE), ',')) {
                unzip(superFile, step, file.trim());
            }
            ((AbstractMultiloadStepExecutor<?>) executor).setFullPath(FilenameUtils.getFullPath(superFile.getUploadedFilename()));
        } else if (executor instanceof AbstractLoadsStepExecutor) {
            ((AbstractLoadsStepExecutor<?>) executor).setZipFileFullPath(unzip(superFile, step, step.getAttribute(FILE_ATTRIBUTE)));
        }
    }

    private String unzip(SuperpackFile superFile, Element step, String file) {
        // A blank name and a null from SuperpackFile.unzip end in the same error, naming the step
        // and the file.
        String unzipped = StringUtils.isBlank(file) ? null : superFile.unzip(file);
        if (unzipped == null) {
            throw new PackImportException(message("superpack.laodSteps.zipError", step.getNodeName(), file));
        }
        return unzipped;
    }

    private List<Element> readSteps(SuperpackFile superFile) {
        try {
            // Only IOException is caught here; it becomes a PackImportException carrying the
            // reason.
            NodeList children = XMLTools.getDocument(superFile.getProcessFile()).getDocumentElement().getChildNodes();
            List<Element> steps = new ArrayList<>();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Only element children count, so whitespace, text and comments between steps add
                // none; the order is document order.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    steps.add((Element) child);
                }
            }
            return steps;
        } catch (IOException e) {
            LOGGER.error("", e);
            throw new PackImportException(message("superpack.import.packReadProblem", e.getMessage()), e);
        }
    }

    /**
     * Protected so a subclass can supply another factory; it is called once per execute.
     */
    protected StepFactory createStepFactory() {
        return new StepFactoryImpl(serviceProvider, progressListener, detailProgressListener, this);
    }

    public PackImportStatus getImportStatus() {
        return importStatus;
    }

    /**
     * Records that an error stopped the pack.
     */
    public void setInteruptedBySystem(String message) {
        // Only records the message; it does not stop the loop.
        importStatus.setInterruptedBySystem(message);
    }

    /**
     * Asks the run to stop before its next step.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Progress text for the files of the current step, e.g. "loadParams: 3 / 10".
     */
    public String getNodeDescription(int current, int total) {
        return StringUtils.defaultString(currentStep) + ": " + current + " / " + total;
    }

    /**
     * Pack-wide default for the steps' onBusinessError (a step's own attribute wins).
     */
    public void setBusinessErrorOnPack(String businessErrorOnPack) {
        // Read anew for each step, so a value set mid-run applies to the steps after it.
        this.businessErrorOnPack = businessErrorOnPack;
    }

    /**
     * Pack-wide default for the steps' onSystemError (a step's own attribute wins).
     */
    public void setSystemErrorOnPack(String systemErrorOnPack) {
        this.systemErrorOnPack = systemErrorOnPack;
    }
}
