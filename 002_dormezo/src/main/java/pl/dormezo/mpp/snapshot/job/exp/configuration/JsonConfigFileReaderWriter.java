package pl.dormezo.mpp.snapshot.job.exp.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.imp.configuration.ConfigFileReader;

/**
 * Implementation of writer and reader based on Jackson.
 *
 */
@Service
@Slf4j
class JsonConfigFileReaderWriter implements ConfigFileWriter, ConfigFileReader {

    private final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();

    @Override
    public Path writeConfig(RootConfigModel config, Path snapshotDirectory) {
        Path pathToConfig = null;
        try {
            // createFile throws if the config file already exists, so an existing file is never
            // overwritten. The error is logged and rethrown.
            pathToConfig = Files.createFile(snapshotDirectory.resolve(SnapshotPath.COMMON_CONFIG.getPath()));
            log.debug("Start writing content {} to file {}", config, pathToConfig);
            mapper.writeValue(pathToConfig.toFile(), config);
            log.debug("Finished writing content {} to file {}", config, pathToConfig);
        } catch (IOException e) {
            log.error(String.format("Error during file create for: %s", pathToConfig), e);
            throw new UncheckedIOException(String.format("Error during file create for: %s", pathToConfig), e);
        }
        // Only reached when the file was created and fully written.
        return pathToConfig;
    }

    @Override
    public RootConfigModel readConfigFile(Path pathToConfig) {
        try (InputStream inputStream = Files.newInputStream(pathToConfig)) {
            return mapper.readValue(inputStream, RootConfigModel.class);
        } catch (IOException e) {
            log.error(String.format("Error during file reading for: %s", pathToConfig), e);
        }
        // Any read or parse failure is only logged, so callers get null and must check for it.
        return null;
    }
}
