/*
 * Checks read, write and import-or-write rights against a profile code.
 */
package pl.dormezo.mpp.mp.service.domain;

public interface AccessByProfileService {
    boolean isReadRight(String profileCode);

    boolean isWriteRight(String profileCode);

    boolean containsImportAndWriteRights(String profileCode);
}
