/*
 * Runs one import step of a pack, given as a DOM node, and records its outcome in a shared
 * ImportStatus. executeStep is the entry point: it clears the per-step error flags, logs the
 * node's attributes while copying pack-level onBusinessError/onSystemError defaults onto the node,
 * resets the status counters, hands the node to the subclass's execute, and logs the elapsed time
 * even if execute throws. Subclasses report through the helpers below, which all write to
 * spImportStatus, so setImportStatus must be called before a step runs.
 */
package pl.dormezo.mpp.superpack.imports.steps;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.imports.ProgressListener;
import pl.dormezo.mpp.mp.service.domain.DomainProfileService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.superpack.imports.exceptions.PackImportException;
import pl.dormezo.mpp.ui.administration.superpack.xml.ErrorType;
import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.utils.xml.AbstractXmlElement;

public abstract class AbstractSuperpackStepExecutor<T> extends AbstractXmlElement<T> {

    public enum ErrorStatus {
        DEFAULT, ON_PACK, ON_STEP
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSuperpackStepExecutor.class);
    private static final String ON_BUSINESS_ERROR_CODE = "onBusinessError";
    private static final String ON_SYSTEM_ERROR_CODE = "onSystemError";

    protected final ServiceProvider serviceProvider;
    protected final ProgressListener progressListener;
    protected final IntegerProgressListener detailProgressListener;
    /**
     * Null until setImportStatus is called; every reporting helper below dereferences it without a
     * check.
     */
    protected ImportStatus spImportStatus;
    protected long start;
    /**
     * Set to ON_STEP by processAttr when the step node itself carries onBusinessError; executeStep
     * resets it to DEFAULT.
     */
    protected ErrorStatus businessErrorStatus;
    /**
     * Same rule as businessErrorStatus, for the onSystemError attribute.
     */
    protected ErrorStatus systemErrorStatus;

    public AbstractSuperpackStepExecutor(ServiceProvider serviceProvider, ProgressListener progressListener, IntegerProgressListener detailProgressListener) {
        this.serviceProvider = serviceProvider;
        this.progressListener = progressListener;
        this.detailProgressListener = detailProgressListener;
    }

    public void executeStep(Node node, String businessErrorOnPack, String systemErrorOnPack) {
        // Both flags are reset on each call because one executor may run several nodes, and
        // processAttr only ever raises them to ON_STEP.
        businessErrorStatus = ErrorStatus.DEFAULT;
        systemErrorStatus = ErrorStatus.DEFAULT;
        try {
            // logStart must run before execute: processAttr inside it writes the pack defaults
            // onto the node, so the step's parsing then sees them.
            logStart(node, businessErrorOnPack, systemErrorOnPack);
            start = System.currentTimeMillis();
            resetCounters();
            execute(node);
        } finally {
            // Logged in finally, so the end line and duration appear even when execute throws
            // PackImportException.
            logStop(node.getNodeName());
        }
    }

    /**
     * Skipped when no status is attached yet; otherwise both counter resets run before each step.
     */
    protected void resetCounters() {
        if (spImportStatus != null) {
            spImportStatus.resetHowManyExecuted();
            spImportStatus.resetHowManyToExecute();
        }
    }

    private void logStop(String nodeName) {
        LOGGER.info("step [{}] ends - execution time {} ms", nodeName, (System.currentTimeMillis() - start));
    }

    private void logStart(Node node, String businessErrorOnPack, String systemErrorOnPack) {
        String attributes = processAttr(node, businessErrorOnPack, systemErrorOnPack);
        if (attributes.length() > 0) {
            LOGGER.info("step [{}] begins with attributes {}", node.getNodeName(), attributes);
        } else {
            LOGGER.info("step [{}] begins - no attributes", node.getNodeName());
        }
    }

    /**
     * Builds the log text and, as side effects, marks which error attributes the step set itself
     * and adds the missing ones from the pack defaults. A null pack default adds nothing, and the
     * node must be an Element whenever a default is applied. Example: a node with only
     * onBusinessError="STOP" and a pack system default "STOP" gives "onBusinessError = STOP ,
     * [packDefault] onSystemError = STOP".
     */
    private String processAttr(Node node, String businessErrorOnPack, String systemErrorOnPack) {
        StringBuffer attrNameValue = new StringBuffer();
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attrData = attributes.item(i);
            updateString(attrNameValue, attrData.getNodeName(), attrData.getNodeValue(), " ,");
            if (ON_BUSINESS_ERROR_CODE.equals(attrData.getNodeName())) {
                businessErrorStatus = ErrorStatus.ON_STEP;
            }
            if (ON_SYSTEM_ERROR_CODE.equals(attrData.getNodeName())) {
                systemErrorStatus = ErrorStatus.ON_STEP;
            }
        }
        // A value set on the step wins; the pack default is written into the node only when the
        // step did not define that attribute.
        if (systemErrorStatus == ErrorStatus.DEFAULT && systemErrorOnPack != null) {
            ((Element) node).setAttribute(ON_SYSTEM_ERROR_CODE, systemErrorOnPack);
            updateString(attrNameValue, ON_SYSTEM_ERROR_CODE, systemErrorOnPack, " , [packDefault] ");
        }
        if (businessErrorStatus == ErrorStatus.DEFAULT && businessErrorOnPack != null) {
            ((Element) node).setAttribute(ON_BUSINESS_ERROR_CODE, businessErrorOnPack);
            updateString(attrNameValue, ON_BUSINESS_ERROR_CODE, businessErrorOnPack, " , [packDefault] ");
        }
        return attrNameValue.toString();
    }

    /**
     * Adds the separator only between entries, so "a = 1" followed by "b = 2" with " ," gives "a =
     * 1 ,b = 2".
     */
    private void updateString(StringBuffer attrNameValue, String attrName, String attrValue, String separator) {
        if (attrNameValue.length() > 0) {
            attrNameValue.append(separator);
        }
        attrNameValue.append(attrName).append(" = ").append(attrValue);
    }

    protected abstract void execute(Node node);

    public void setImportStatus(ImportStatus importStatus) {
        this.spImportStatus = importStatus;
    }

    /**
     * @param errorType              ignoruj lub przerwij przetwarzanie
     * @param dataMsg                komunikat do uzytkownika zwiazany z przetwarzanymi danymi
     * @param messagesToLogWhileStop komunikat gdy przerywamy przetwarzanie
     */
    protected void breakOrOnlyRegister(ErrorType errorType, String step, String dataMsg, String... messagesToLogWhileStop) {
        // A blank dataMsg adds no IMPORT entry, which lets callers abort with a message-less STOP.
        if (StringUtils.isNotBlank(dataMsg)) {
            spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(step, dataMsg, false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
        }
        // Any error type other than STOP only records and returns, so the caller carries on with
        // its next statement.
        if (errorType == ErrorType.STOP) {
            if (messagesToLogWhileStop.length > 0) {
                spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(step, StringUtils.join(messagesToLogWhileStop, "<br>"), false, ImportStatus.FileImportStatus.Phase.VALIDATION, ImportStatus.FileImportStatus.Status.ERROR));
            }
            throw new PackImportException("(" + step + "). " + dataMsg + " " + Messages.message("superpack.common.skip"));
        }
    }

    protected void registerWarningStatus(String step, String dataMsg) {
        spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(step, dataMsg, false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.WARNING));
    }

    protected void markNoRights(String step) {
        spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(step, Messages.message("superpack.common.noRights"), false, ImportStatus.FileImportStatus.Phase.IMPORT, ImportStatus.FileImportStatus.Status.ERROR));
    }

    protected void markFinished(String step) {
        spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(step, "", true, ImportStatus.FileImportStatus.Phase.IMPORT));
    }

    /**
     * Fails the step when the logged-in profile code is blank or unknown to the profile service.
     * It adds its own status entry, then calls breakOrOnlyRegister with STOP and an empty message.
     * That call adds no further entry and always throws PackImportException.
     */
    protected void controllProfile(String stepName) {
        DomainProfileService profileService = serviceProvider.getProfileService();
        String userProfile = LoginHelper.getCurrentProfileCode();
        if (StringUtils.isBlank(userProfile) || profileService.findByCode(userProfile) == null) {
            spImportStatus.addFileStatus(new ImportStatus.FileImportStatus(stepName, "", Messages.message("superpack.common.noProfile"), ImportStatus.FileImportStatus.Phase.IMPORT));
            breakOrOnlyRegister(ErrorType.STOP, stepName, "");
        }
    }
}
