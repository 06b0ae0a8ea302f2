/*
 * Writes a parameter's matrix as a CSV file: a comment row with the parameter code, a header row
 * of level codes, then one row per stored entry, each cut to the header's column count. Entries
 * are streamed from the repository, ordered by levels one to four and then by id, and each is
 * encoded by MatrixEntryUtil before writing.
 */
package pl.dormezo.mpp.snapshot.job.exp.parameter;

import com.univocity.parsers.csv.CsvWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryOrder;
import pl.dormezo.mpp.mp.dao.parameter.entry.ParameterEntryRepository;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.csv.CsvUtils;
import pl.dormezo.mpp.snapshot.util.MatrixEntryUtil;

@Component
public class ParamMatrixWriter {
	private static final String MATRIX_COMMENT = "matrix for parameter %s";
	private final ParameterEntryRepository parameterEntryRepository;
	private final MatrixEntryUtil entryUtil;

	@Autowired
	public ParamMatrixWriter(ParameterEntryRepository parameterEntryRepository) {
		this(parameterEntryRepository, MatrixEntryUtil.createWithDefaultStringsToEscape());
	}

	public ParamMatrixWriter(ParameterEntryRepository parameterEntryRepository, MatrixEntryUtil entryUtil) {
		this.parameterEntryRepository = parameterEntryRepository;
		this.entryUtil = entryUtil;
	}

	public void write(Path matrixPath, ParameterDto param) throws IOException {
		// External-source and alias parameters get no matrix file at all, not even an empty one.
		if (param.isExternalSource() || param.isAlias()) {
			return;
		}
		try (BufferedWriter writer = Files.newBufferedWriter(PathUtils.createFile(matrixPath),
				StandardCharsets.UTF_8)) {
			CsvWriter csvWriter = CsvUtils.getSkipQuoteCsvWriter(writer);

			int levelsCount = writeHeader(csvWriter, param);
			// With no level codes, the file holds only the comment row and no entries are read.
			if (levelsCount > 0) {
				writeMatrix(csvWriter, param, levelsCount);
			}
		}
	}

	private int writeHeader(CsvWriter csvWriter, ParameterDto param) {
		List<String> levelCodes = param.getUniqueCodesFromAllLevels();
		csvWriter.commentRow(String.format(MATRIX_COMMENT, param.getCode()));
		if (!levelCodes.isEmpty()) {
			csvWriter.writeHeaders(levelCodes);
		}
		// The header size becomes the column limit for every entry row.
		return levelCodes.size();
	}

	private void writeMatrix(CsvWriter csvWriter, ParameterDto param, int levelLimit) {
		parameterEntryRepository.readRows(param, null, new ParameterEntryOrder.ParameterEntryOrderBuilder()
						.byLevel(1)
						.byLevel(2)
						.byLevel(3)
						.byLevel(4)
						.byId().build(),
				buffer -> buffer.forEach(paramEntry -> csvWriter
						.writeRow(limitLevels(entryUtil.encodeEntry(paramEntry.getLevels()), levelLimit))), false);
	}

	private static String[] limitLevels(String[] levels, int levelLimit) {
		// For example, levels [a, b, c, d] with a limit of 2 give [a, b]. If the limit exceeds the
		// array length, copyOfRange pads the result with nulls.
		return Arrays.copyOfRange(levels, 0, levelLimit);
	}
}
