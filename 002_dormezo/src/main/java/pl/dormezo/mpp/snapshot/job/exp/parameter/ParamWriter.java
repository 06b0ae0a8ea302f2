/*
 * Writes one parameter's export files, given as an adapter, below the given directory.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import java.io.IOException;
import java.nio.file.Path;

import pl.dormezo.mpp.snapshot.model.ParameterDtoAdapter;

@FunctionalInterface
public interface ParamWriter {

	void write(Path path, ParameterDtoAdapter paramAdapter) throws IOException;
}
