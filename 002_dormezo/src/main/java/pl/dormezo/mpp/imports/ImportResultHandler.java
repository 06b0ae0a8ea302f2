/*
 * Callback that receives the ImportStatus of an import. It is a functional interface, so a lambda
 * can implement it.
 */
package pl.dormezo.mpp.imports;

@FunctionalInterface
public interface ImportResultHandler {

    void handleResult(ImportStatus importStatus);

}
