/*
 * Turns one snapshot tag file into a category and hands it to the category import facade inside a
 * transaction. The public method first derives a tag model from the file: the tag name comes from
 * the file name without its ".tag" suffix, and the rest comes from the file content through the
 * converter. It then builds an active category DTO that carries the access-control flag. A file
 * whose name does not end in ".tag" yields a null model, which is reported as an ERROR result
 * rather than thrown.
 */
package pl.dormezo.mpp.snapshot.job.imp.tag;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.category.CategoryImportFacade;
import pl.dormezo.mpp.imports.category.CategoryImportResult;
import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.snapshot.configuration.exp.ElementConfiguration;
import pl.dormezo.mpp.snapshot.configuration.exp.item.FilterUtils;
import pl.dormezo.mpp.snapshot.job.SnapshotModelConverter;
import pl.dormezo.mpp.snapshot.job.SnapshotTomlFileParser;
import pl.dormezo.mpp.snapshot.model.TagModel;
import pl.dormezo.mpp.utils.Messages;

@Service
public class SnapshotImportTagServiceImpl implements SnapshotImportTagService {

    private static Logger log = LoggerFactory.getLogger(SnapshotImportTagService.class);
    /**
     * Group 1 captures everything before the final ".tag", and matches() requires the whole name
     * to fit. So "news.tag" gives "news", "a.tag.tag" gives "a.tag", and "news.tag.bak" does not
     * match.
     */
    private static final Pattern TAG_FILE_PATTERN = Pattern.compile("(.*)(\\.tag)");
    private CategoryImportFacade categoryImportFacade;
    private SnapshotModelConverter<TagModel> converter;

    @Autowired
    SnapshotImportTagServiceImpl(CategoryImportFacade categoryImportFacade) {
        this.categoryImportFacade = categoryImportFacade;
        // The converter is built here rather than injected, and this one instance serves every
        // file imported by this service.
        this.converter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), TagModel.class);
    }

    /**
     * Reading and saving happen in one transaction; an IOException from reading the file
     * propagates to the caller.
     */
    @Override
    @Transactional
    public CategoryImportResult importTag(Path path, boolean accessControl, ElementConfiguration configuration) throws IOException {
        TagModel tag = convertToTagModel(path);
        return importTag(accessControl, configuration, tag);
    }

    private CategoryImportResult importTag(boolean accessControl, ElementConfiguration configuration, TagModel tag) {
        // A null model only arises when the file name failed the pattern, which is what the error
        // message key reports.
        if (tag != null) {
            log.debug("adding tag:{} access control:{}", tag, accessControl);
            return saveTag(accessControl, configuration, tag);
        }
        return CategoryImportResult.builder()
                .importStatus(GeneralImportStatus.ERROR)
                .message(Messages.message("snapshot.import.tag.fileName.notValid"))
                .build();
    }

    private CategoryImportResult saveTag(boolean accessControl, ElementConfiguration configuration, TagModel tag) {
        CategoryDto category = new CategoryDto();
        category.setName(tag.getName());
        category.setAccessControl(accessControl);
        category.setDescription(tag.getDescription());
        // Categories created here are always active, whatever the tag file contains.
        category.setActive(true);
        // Within this class the configuration is used only here, reduced by
        // FilterUtils.isOverrideImport to the facade's boolean argument.
        return categoryImportFacade.importCategory(category, FilterUtils.isOverrideImport(configuration));
    }

    private TagModel convertToTagModel(Path file) throws IOException {
        Matcher matcher = TAG_FILE_PATTERN.matcher(file.getFileName().toString());
        if (matcher.matches()) {
            String tagName = matcher.group(1);
            // The callback receives the model built by the converter and sets its name to the
            // captured file-name stem.
            return converter.createModel(file, model -> model.setName(tagName));
        }
        return null;
    }
}
