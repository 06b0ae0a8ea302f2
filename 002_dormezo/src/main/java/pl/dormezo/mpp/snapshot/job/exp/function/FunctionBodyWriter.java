/*
 * Writes one exported function to a single UTF-8 file: a block comment holding the full function
 * name, a fixed warning header and the function's arguments and categories as TOML, then the raw
 * function body. write builds the attributes model from the function's implementation and calls
 * writeAttributes before writeBody on one writer, so the attribute block always comes before the
 * body.
 */
package pl.dormezo.mpp.snapshot.job.exp.function;

import com.moandjiezana.toml.TomlWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.text.translate.LookupTranslator;

import pl.dormezo.mpp.snapshot.model.FunctionArgumentModel;
import pl.dormezo.mpp.snapshot.model.FunctionAttributesModel;
import pl.dormezo.mpp.snapshot.model.FunctionModel;

public class FunctionBodyWriter {
	private static final String COMMENT_HEADER = "# DO NOT REMOVE, MOVE OR MODIFY THIS COMMENT\n"
			+ "# unless you know what you're doing. Incorrect content will cause error during import.\n"
			+ "# IMPORTANT: these escape sequences MUST be used inside this comment: '/' -> '\\/', '\\' -> '\\\\'\n\n";
	private static final Map<CharSequence, CharSequence> ESCAPE_MAP = Collections.unmodifiableMap(
			Arrays.stream(new String[][] {{"\\", "\\\\"}, {"/", "\\/"}})
					.collect(Collectors.toMap(p -> p[0], p -> p[1])));
	private LookupTranslator escaper = new LookupTranslator(ESCAPE_MAP);
	private TomlWriter tomlWriter = new TomlWriter();

	public void write(String functionName, Path functionPath, FunctionModel function) throws IOException {
		List<FunctionArgumentModel> argumentModels = function.getImplementation().args().stream()
				.map(arg -> new FunctionArgumentModel(arg.getName(), arg.getDataType(), arg.getSpecifiedClassCanonicalName())).collect(Collectors.toList());
		List<String> categories = function.getCategories();
		// Null categories become an empty list, so the attributes model never holds null.
		if (categories == null) {
			categories = Collections.emptyList();
		}
		final FunctionAttributesModel attributes = new FunctionAttributesModel(argumentModels, categories);
		// The file is created or truncated, and it is closed even if a write throws.
		try (final BufferedWriter writer = Files.newBufferedWriter(functionPath, StandardCharsets.UTF_8)) {
			writeAttributes(functionName, writer, attributes);
			final String body = function.getImplementation().body();
			// A null body is written as empty text, which leaves a file with only the attribute
			// block.
			writeBody(writer, body == null ? "" : body);
		}
	}

	private void writeBody(BufferedWriter writer, String body) throws IOException {
		writer.write(body);
	}

	private void writeAttributes(String functionName, BufferedWriter writer, FunctionAttributesModel attributes) throws IOException {
		writer.write("/*\n");
		writer.write(createNameWithPackagePath(functionName));
		writer.write("\n" + "\n");
		writer.write(COMMENT_HEADER);
		// Only the TOML text is escaped; the name line, the header and the body are written
		// unchanged.
		writer.write(escaper.translate(tomlWriter.write(attributes)));
		writer.write("*/\n\n");
	}

	private String createNameWithPackagePath(String functionName) {
		return "#Full code: " + functionName;
	}
}
