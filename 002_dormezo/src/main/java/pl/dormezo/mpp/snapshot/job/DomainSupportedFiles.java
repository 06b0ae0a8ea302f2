/*
 * Three constants, each tied to a fixed text file name exposed through a generated getter.
 */
package pl.dormezo.mpp.snapshot.job;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum DomainSupportedFiles {
    REFERENCE("reference.txt"),
    ATTRIBUTES("attributes.txt"),
    INFO("info.txt");

    private final String fileName;
}
