/*
 * No-op progress listener: both methods ignore their arguments.
 */
package pl.dormezo.mpp.imports;

public class FakeProgressListener implements ProgressListener {

    public void nextFile(String filename) {
    }

    public void nextFile(String filename, int totalFiles) {
    }

}
