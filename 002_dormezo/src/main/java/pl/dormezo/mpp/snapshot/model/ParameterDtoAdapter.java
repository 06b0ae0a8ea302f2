/*
 * Wraps a ParameterDto to compute its definition and matrix file paths under a root directory. The
 * parameter code is mapped to a path by PathUtils.nameToPath. Both files sit in that path's parent
 * directory and are named after its last element with a .def or .mat suffix.
 */
package pl.dormezo.mpp.snapshot.model;

import java.nio.file.Path;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.snapshot.PathUtils;

/**
 * Wrapper class for path generation
 */
public class ParameterDtoAdapter {
    private static final String DEFINITION_FILE_TYPE = "def";
    private static final String MATRIX_FILE_TYPE = "mat";

    private final ParameterDto dto;

    public ParameterDtoAdapter(ParameterDto dto) {
        this.dto = dto;
    }

    public ParameterDto getParameter() {
        return dto;
    }

    public Path getDefinitionPath(Path rootPath) {
        return getPath(rootPath, DEFINITION_FILE_TYPE);
    }

    public Path getMatrixPath(Path rootPath) {
        return getPath(rootPath, MATRIX_FILE_TYPE);
    }

    private Path getPath(Path rootPath, String fileType) {
        return getDirPath(rootPath).resolve(getFileName(fileType));
    }

    /**
     * Example: a code mapped to a/b/c under root r gives directory r/a/b and the files c.def and
     * c.mat, while a single-element path puts the files directly in r.
     */
    private Path getDirPath(Path rootPath) {
        final Path paramPath = toPath();
        if (paramPath.getNameCount() == 1) {
            return rootPath;
        }
        return rootPath.resolve(paramPath).getParent();
    }

    private Path toPath() {
        return PathUtils.nameToPath(dto.getCode());
    }

    private String getFileName(String fileType) {
        return String.format("%s.%s", toPath().getFileName(), fileType);
    }
}
