/*
 * Exports one parameter as two files whose paths the adapter derives from the given directory. The
 * TOML definition is built by ParameterModelFactory and written through a SnapshotModelConverter,
 * and the value matrix is written through ParamMatrixWriter. The definition goes first, so an I/O
 * error there leaves the matrix unwritten.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.snapshot.job.SnapshotModelConverter;
import pl.dormezo.mpp.snapshot.job.SnapshotTomlFileParser;
import pl.dormezo.mpp.snapshot.model.ParameterDtoAdapter;
import pl.dormezo.mpp.snapshot.model.ParameterModel;
import pl.dormezo.mpp.snapshot.model.ParameterModelFactory;

@Service
public class ParamWriterImpl implements ParamWriter {
	private final SnapshotModelConverter<ParameterModel> converter;
	private final ParamMatrixWriter matrixWriter;

	@Autowired
	public ParamWriterImpl(ParamMatrixWriter matrixWriter) {
		this.matrixWriter = matrixWriter;
		this.converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), ParameterModel.class);
	}

	@Override
	public void write(Path path, ParameterDtoAdapter paramAdapter) throws IOException {
		converter.write(paramAdapter.getDefinitionPath(path), ParameterModelFactory.create(paramAdapter.getParameter()));
		matrixWriter.write(paramAdapter.getMatrixPath(path), paramAdapter.getParameter());
	}
}
