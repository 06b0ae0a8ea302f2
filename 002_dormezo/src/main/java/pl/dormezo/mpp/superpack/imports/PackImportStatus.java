/*
 * Written only through package-private mutators, which PackNodes calls as it runs, and read by the
 * UI through public getters. The step count is set before the first step, and each step that ran
 * adds one StepStatus. The flags tell why a run ended early, and a cancelled or stopped run has
 * fewer executed steps than steps.
 */
package pl.dormezo.mpp.superpack.imports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.imports.ImportStatus;

/**
 * Outcome of running a superpack: how many steps it has and how many ran, whether the user or an
 * error stopped it, and one {@link StepStatus} per step that ran.
 */
public class PackImportStatus {

    /**
     * Joins the problems into one HTML string, with a break between each.
     */
    private static final String LINE_SEPARATOR = "<br>";

    private final String uploadedFile;
    private final List<StepStatus> statuses = new ArrayList<>();
    private int howManySteps;
    private int howManyExecuted;
    private boolean interruptedBySystem;
    private boolean interruptedByUser;
    private String systemMessage;

    public PackImportStatus(String uploadedFile) {
        this.uploadedFile = uploadedFile;
    }

    public String getUploadedFile() {
        return uploadedFile;
    }

    public int getHowManySteps() {
        return howManySteps;
    }

    void setHowManySteps(int howManySteps) {
        this.howManySteps = howManySteps;
    }

    public int getHowManyExecuted() {
        return howManyExecuted;
    }

    /**
     * Records a step that ran (to its end or until it stopped the pack).
     */
    void addStepStatus(StepStatus stepStatus) {
        statuses.add(stepStatus);
        // This is the only place either value changes, so howManyExecuted always equals the number
        // of statuses.
        howManyExecuted++;
    }

    public List<StepStatus> getStatuses() {
        // A read-only view of the live list, so steps added later show through it.
        return Collections.unmodifiableList(statuses);
    }

    public boolean isInterruptedBySystem() {
        return interruptedBySystem;
    }

    /**
     * The pack was stopped by an error; the message says which.
     */
    void setInterruptedBySystem(String systemMessage) {
        // A second call replaces the message; the flag stays set.
        this.interruptedBySystem = true;
        this.systemMessage = systemMessage;
    }

    public String getSystemMessage() {
        return systemMessage;
    }

    public boolean isInterruptedByUser() {
        return interruptedByUser;
    }

    void setInterruptedByUser() {
        this.interruptedByUser = true;
    }

    /**
     * Result of one step, read as a bean by the result table: name, success, how many items it had
     * and did, and its problems as HTML lines.
     */
    public static class StepStatus {
        private final String stepName;
        private final boolean succeed;
        private final int toProcess;
        private final int processed;
        private final List<String> problems;

        /**
         * The step succeeded when it recorded no error and did not stop the pack. Its problems are
         * the messages of its unsucceeded or warning/skip entries, its warnings, and the message
         * it stopped the pack with.
         */
        StepStatus(String stepName, ImportStatus stepImportStatus, String stopMessage) {
            this.stepName = stepName;
            // Success is decided from the status flag and the stop message only, separately from
            // the problems list built below.
            this.succeed = !stepImportStatus.isSomethingWrong() && stopMessage == null;
            // Counts and problems are copied now, so later changes to the step's ImportStatus do
            // not show here.
            this.toProcess = stepImportStatus.getHowManyToExecute();
            this.processed = stepImportStatus.getHowManyExecuted();
            this.problems = new ArrayList<>();
            for (ImportStatus.FileImportStatus fileStatus : stepImportStatus.getFileImportStatusList()) {
                // An entry counts when it failed or its status is anything but INFO: a succeeded
                // INFO entry is left out, while a succeeded entry with another status is kept.
                boolean problem = !fileStatus.isSucceed() || fileStatus.getStatus() != ImportStatus.FileImportStatus.Status.INFO;
                // Entries with a blank fault text are skipped even when they failed.
                if (problem && StringUtils.isNotBlank(fileStatus.getFaultInfo())) {
                    problems.add(describe(stepName, fileStatus));
                }
            }
            problems.addAll(stepImportStatus.getWarnings());
            // The stop message always comes last, after entry problems and warnings.
            if (stopMessage != null) {
                problems.add(stopMessage);
            }
        }

        private static String describe(String stepName, ImportStatus.FileImportStatus fileStatus) {
            // The code wins over the filename, and only a null code falls back to it, so an empty
            // code also leaves no prefix.
            String source = StringUtils.defaultString(fileStatus.getCode(), fileStatus.getFilename());
            // Example: with code null, filename a.zip and fault bad the result is "a.zip: bad"; a
            // code equal to the step name gives just "bad".
            if (StringUtils.isBlank(source) || stepName.equals(source)) {
                return fileStatus.getFaultInfo();
            }
            return source + ": " + fileStatus.getFaultInfo();
        }

        public String getStepName() {
            return stepName;
        }

        public boolean isSucceed() {
            return succeed;
        }

        public int getToProcess() {
            return toProcess;
        }

        public int getProcessed() {
            return processed;
        }

        public String getProblemsString() {
            // An empty string when there are no problems.
            return StringUtils.join(problems, LINE_SEPARATOR);
        }
    }
}
