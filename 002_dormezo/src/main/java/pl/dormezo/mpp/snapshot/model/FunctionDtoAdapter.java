/*
 * Wraps a FunctionDto to work out where its file lives under a root directory: the function name
 * is mapped to a path and given an extension chosen by the function type.
 */
package pl.dormezo.mpp.snapshot.model;

import java.nio.file.Path;
import java.nio.file.Paths;

import pl.dormezo.hyperon.runtime.function.FunctionType;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.constants.FunctionFileExtension;

/**
 * Wrapper class for function path generation
 */
public class FunctionDtoAdapter {

	private final FunctionDto dto;

	public FunctionDtoAdapter(FunctionDto dto) {
		this.dto = dto;
	}

	public FunctionDto getFunction() {
		return dto;
	}

	public Path getPath(Path rootPath) {
		final Path functionPath = rootPath.resolve(PathUtils.nameToPath(dto.getName()));
		// The extension is appended by string formatting and Paths.get, so the result belongs to
		// the default file system whatever file system rootPath uses.
		return Paths.get(String.format(
				"%s.%s",
				functionPath,
				FunctionFileExtension.getDotlessExtension(FunctionType.of(dto.getType()))
		));
	}

}
