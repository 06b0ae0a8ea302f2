/*
 * Writes the files that make up a full profile snapshot as the visitor reaches each level. For a
 * profile it writes a pretty-printed context definition. For each region it writes an info file
 * and a schedule CSV into the directories the path strategy passes in. Version events fall through
 * to the adapter's no-op.
 */
package pl.dormezo.mpp.snapshot.model.visitor;

import com.univocity.parsers.csv.CsvWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import pl.dormezo.hyperon.persistence.config.DefinitionPrinter;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.csv.CsvUtils;
import pl.dormezo.mpp.snapshot.model.ProfileModel;
import pl.dormezo.mpp.snapshot.model.RegionModel;
import pl.dormezo.mpp.snapshot.model.RegionScheduleModel;

public class FullProfilePathCallback extends ProfilePathCallbackAdapter {

    /**
     * Each template takes the region display name, so a region shown as north gives north.info and
     * schedule_north.csv.
     */
    private static final String REGION_INFO_FILE_TEMPLATE = "%s.info";

    private static final String REGION_SCHEDULE_FILE_TEMPLATE = "schedule_%s.csv";

    private static final String SCHEDULE_COMMENT_FORMAT = "schedule for %s";

    private static final String CONTEXT_FILENAME = "context.def";

    @Override
    public void onProfile(Path path, ProfileModel profile) throws IOException {
        // The context file is created before the null check, so the path exists for every profile
        // even when there is no definition to write into it.
        Path contextPath = PathUtils.createFile(path.resolve(CONTEXT_FILENAME));
        BundleDef contextDefinition = profile.getContextDefinition();
        if (contextDefinition != null) {
            writeContextDefinition(contextPath, contextDefinition);
        }
    }

    @Override
    public void onRegion(Path path, ProfileModel profile, RegionModel region) throws IOException {
        createRegionInfo(path, region);
        createRegionSchedule(path, region);
    }

    private void createRegionInfo(Path path, RegionModel regionModel) throws IOException {
        // Only the file is created here; nothing is written into it.
        Path regionInfo = Paths.get(String.format(REGION_INFO_FILE_TEMPLATE, regionModel.getDisplayName()));
        PathUtils.createFile(path.resolve(regionInfo));
    }

    private void createRegionSchedule(Path path, RegionModel regionModel) throws IOException {
        Path regionSchedule = Paths.get(String.format(REGION_SCHEDULE_FILE_TEMPLATE, regionModel.getDisplayName()));
        Path schedulePath = PathUtils.createFile(path.resolve(regionSchedule));
        writeScheduleCsv(schedulePath, regionModel);
    }

    private void writeScheduleCsv(Path csvPath, RegionModel regionModel) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(csvPath, StandardCharsets.UTF_8)) {

            // Order matters: the comment row and the header row must come before the records, so
            // the file reads as comment, then header, then one row per schedule entry.
            CsvWriter csvWriter = CsvUtils.getCsvWriter(writer, RegionScheduleModel.class);
            csvWriter.commentRow(String.format(SCHEDULE_COMMENT_FORMAT, regionModel.getDisplayName()));
            csvWriter.writeHeaders();
            csvWriter.processRecords(regionModel.getSchedules());
            csvWriter.close();
        }
    }

    private void writeContextDefinition(Path contextPath, BundleDef def) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(contextPath, StandardCharsets.UTF_8)) {
            String contextDef = DefinitionPrinter.prettyPrinter(def).print();
            writer.write(contextDef);
            writer.newLine();
        }
    }
}
