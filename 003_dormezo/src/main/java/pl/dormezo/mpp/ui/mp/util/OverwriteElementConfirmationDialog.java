package pl.dormezo.mpp.ui.mp.util;

import org.apache.commons.text.StringEscapeUtils;

import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.ui.DialogBox;
import pl.dormezo.mpp.ui.Messages;

/**
 * Class presenting a confirmation dialog when it is being tried to save an element that has already been defined in
 * the set/region.
 * <p/>
 * So far it is used for <code>FunctionDto</code> and <code>ParameterDto</code>
 */
public abstract class OverwriteElementConfirmationDialog {
    private final String enteredName;
    private final RegionVersionDto enteredRegionVersion;
    /**
     * May be null; getConfirmationMessage then passes an empty presentation string.
     */
    protected final RegionVersionDto existingRegionVersion;

    /**
     * Constructor.
     *
     * @param enteredName              entered name of element
     * @param enteredRegionVersion     entered region version
     * @param existingRegionVersion    region version of already defined element
     */
    public OverwriteElementConfirmationDialog(String enteredName, RegionVersionDto enteredRegionVersion, RegionVersionDto existingRegionVersion) {
        this.enteredName = enteredName;
        this.enteredRegionVersion = enteredRegionVersion;
        this.existingRegionVersion = existingRegionVersion;
    }

    /**
     * Opens a confirmation dialog.
     *
     * @param resultHandler result handler
     */
    public void open(DialogBox.MessageBoxResultHandler resultHandler) {
        // The message contains the name the user typed, so it is HTML-escaped to make characters
        // such as < or & show as text rather than markup.
        String confirmationMessage = StringEscapeUtils.escapeHtml4(getConfirmationMessage());
        DialogBox.openConfirm(Messages.message("parametrization.functions.overwritePopup.title"),
                confirmationMessage, resultHandler);
    }

    /**
     * Chooses between the two abstract message builders. Any nonzero result from the region
     * code/number order counts as a region change. An equal result means only the name collides.
     */
    String getConfirmationMessage() {
        boolean regionVersionChanged = RegionVersionDto.REGION_CODE_NUMBER_ORDER.compare(enteredRegionVersion, existingRegionVersion) != 0;
        return regionVersionChanged ?
                getRegionChangeMessage(enteredName, existingRegionVersion == null ? "" : existingRegionVersion.getPresentationString()) :
                getChangeNameOnlyMessage(enteredName);
    }

    /**
     * Get message warning user that the element that he provided the name for, has already been defined.
     *
     * @param enteredElementName provided name
     * @return message
     * @see #getConfirmationMessage()
     */
    protected abstract String getChangeNameOnlyMessage(String enteredElementName);

    /**
     * Get message warning user that the element that he provided the name for, has already been defined in different
     * region version.
     *
     * @param enteredElementName provided name
     * @param presentationString region version presentation string
     * @return message
     * @see #getConfirmationMessage()
     */
    protected abstract String getRegionChangeMessage(String enteredElementName, String presentationString);

    /**
     * Confirmation dialog of element overwriting for <code>FunctionDto</code>.
     */
    public static class OverwriteFunctionConfirmationDialog extends OverwriteElementConfirmationDialog {

        public OverwriteFunctionConfirmationDialog(String enteredName,
                                                   RegionVersionDto enteredRegionVersion,
                                                   RegionVersionDto existingFunctionRegionVersion) {
            super(enteredName, enteredRegionVersion, existingFunctionRegionVersion);
        }

        @Override
        protected String getChangeNameOnlyMessage(String enteredName) {
            // The key takes the entered name as its only argument.
            return Messages.message("parametrization.functions.overwritePopup.confirmationMessage", enteredName);
        }

        @Override
        protected String getRegionChangeMessage(String enteredName, String presentationString) {
            // Arguments are the entered name, then the existing region version's presentation
            // string.
            return Messages.message("parametrization.functions.overwritePopup.confirmationMessageWithRegionChange", enteredName, presentationString);
        }
    }

    /**
     * Confirmation dialog of element overwriting for <code>ParameterDto</code>.
     */
    public static class OverwriteParameterConfirmationDialog extends OverwriteElementConfirmationDialog {

        public OverwriteParameterConfirmationDialog(String enteredName,
                                                    RegionVersionDto enteredRegionVersion,
                                                    RegionVersionDto existingParamRegionVersion) {
            super(enteredName, enteredRegionVersion, existingParamRegionVersion);
        }

        @Override
        protected String getChangeNameOnlyMessage(String enteredName) {
            // Parameter counterpart of the function keys, with the same arguments.
            return Messages.message("parametrization.parameters.overwritePopup.confirmationMessage", enteredName);
        }

        @Override
        protected String getRegionChangeMessage(String enteredName, String presentationString) {
            return Messages.message("parametrization.parameters.overwritePopup.confirmationMessageWithRegionChange", enteredName, presentationString);
        }
    }
}
