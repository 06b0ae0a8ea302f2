package pl.dormezo.mpp.imports.domain.configuration;

import java.util.StringJoiner;

import pl.dormezo.mpp.imports.FakeProgressListener;
import pl.dormezo.mpp.imports.ProgressListener;

/**
 * Configurantion of import.
 *
 */
public class ImportConfiguration {

    /**
     * Stored as given and never checked; a null code is kept and printed as 'null' by toString.
     */
    private final String profileCode;
    /**
     * Flag if no longer used objects in database to be deleted.
     */
    private final boolean deleteUnused;
    /**
     * Flag whether the xml should get validated by the Schema.
     */
    private boolean validateBeforeImport = true;
    /**
     * Flag if only the definition should of the domain should get imported.
     */
    private boolean onlyDefinition;
    /**
     * Should import multiple versions of objects or only newest one.
     */
    private boolean multipleVersionsImport;
    /**
     * If snapshot import is performs and replaces actual data by snapshot.
     */
    private boolean snapshotImport;
    /**
     * Listener used for showing progress status of import on the screen.
     */
    private ProgressListener progressListener;

    /**
     * Creates default import configuration with flag if unused objects in database should get deleted.
     *
     * @param deleteUnused objects should get deleted in database
     */
    public ImportConfiguration(boolean deleteUnused, String profileCode) {
        this.deleteUnused = deleteUnused;
        this.profileCode = profileCode;
    }

    /**
     * Creates import configuration with flag if unused objects in database should get deleted and flag if only the domain definition should get imported.
     *
     * @param deleteUnused   objects should get deleted in database
     * @param onlyDefinition does only types,collections and attributes exists
     * @param profileCode    profile code
     */
    public ImportConfiguration(boolean deleteUnused, boolean onlyDefinition, String profileCode) {
        // Delegates so the final fields are assigned in one place; onlyDefinition is then set on
        // top of those defaults.
        this(deleteUnused, profileCode);
        this.onlyDefinition = onlyDefinition;
    }

    /**
     * Add listener to import.
     *
     * @param progressListener progress listener
     * @return this
     */
    public ImportConfiguration withProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    /**
     * Returns this so it chains like the with* methods. This is the only way to turn snapshot
     * import on, since no constructor takes it.
     */
    public ImportConfiguration setSnapshotImport(boolean snapshotImport) {
        this.snapshotImport = snapshotImport;
        return this;
    }

    public boolean deleteUnused() {
        return deleteUnused;
    }

    /**
     * @return listener to import
     */
    public ProgressListener getProgressListener() {
        // Replaces a missing listener with a FakeProgressListener and stores it, so callers never
        // get null and later calls return the same instance. Until the first call, toString still
        // shows progressListener=null.
        if (progressListener == null) {
            progressListener = new FakeProgressListener();
        }
        return progressListener;
    }

    /**
     * Add flag that import should restore all versions of the documents.
     *
     * @return this
     */
    public ImportConfiguration withMultipleVersionsImport() {
        // One-way switch: once set, nothing in this class clears the flag again.
        this.multipleVersionsImport = true;
        return this;
    }

    /**
     * Add flag that import should not be validated by schema before import.
     *
     * @return this
     */
    public ImportConfiguration withoutValidation() {
        // Validation is on by default. This is the only way to turn it off, and it cannot be
        // turned back on.
        this.validateBeforeImport = false;
        return this;
    }

    /**
     * @return if xml should get validated before the import
     */
    public boolean validateBeforeImport() {
        return validateBeforeImport;
    }


    /**
     * @return should get only imported the domain definition
     */
    public boolean isOnlyDefinition() {
        return onlyDefinition;
    }

    /**
     * @return should import all versions of the objects
     */
    public boolean isMultipleVersionsImport() {
        return multipleVersionsImport;
    }

    public String getProfileCode() {
        return profileCode;
    }

    /**
     * @return for snapshot deploy only
     */
    public boolean isSnapshotImport() {
        return snapshotImport;
    }

    @Override
    public String toString() {
        // Produces for example "ImportConfiguration[validateBeforeImport=true, deleteUnused=false,
        // ..., profileCode='P1']" and reads the listener field directly, not through the getter.
        return new StringJoiner(", ", ImportConfiguration.class.getSimpleName() + "[", "]")
                .add("validateBeforeImport=" + validateBeforeImport)
                .add("deleteUnused=" + deleteUnused)
                .add("onlyDefinition=" + onlyDefinition)
                .add("multipleVersionsImport=" + multipleVersionsImport)
                .add("progressListener=" + progressListener)
                .add("snapshotImport=" + snapshotImport)
                .add("profileCode='" + profileCode + "'")
                .toString();
    }
}
