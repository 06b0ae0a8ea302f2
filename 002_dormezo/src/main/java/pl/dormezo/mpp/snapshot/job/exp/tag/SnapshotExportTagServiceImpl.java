/*
 * Exports active categories as tag files. Categories are split into access-control and basic
 * groups, and each group is written under its own subdirectory of the tag root, with one file per
 * category holding its description. Files are written through a TOML-based model converter over
 * plain maps. An empty category list returns null without creating any directory, and I/O failures
 * are logged and rethrown as ExportSnapshotException.
 */
package pl.dormezo.mpp.snapshot.job.exp.tag;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.category.CategoryDto;
import pl.dormezo.mpp.mp.service.category.CategoryManagementService;
import pl.dormezo.mpp.snapshot.PathUtils;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.constants.SnapshotPath;
import pl.dormezo.mpp.snapshot.job.SnapshotModelConverter;
import pl.dormezo.mpp.snapshot.job.SnapshotTomlFileParser;
import pl.dormezo.mpp.snapshot.job.exp.ExportSnapshotException;

@Service
public class SnapshotExportTagServiceImpl implements SnapshotExportTagService {
    private static final Logger log = LoggerFactory.getLogger(SnapshotExportTagServiceImpl.class);
    /**
     * A category named vip becomes the file vip.tag; names are used as they are, so two categories
     * in one group with the same name map to the same path.
     */
    private static final String TAG_FILE_FORMAT = "%s.tag";
    /**
     * The only key written to each tag file.
     */
    private static final String TAG_DESCRIPTION_FIELD = "description";

    private final CategoryManagementService categoryService;
    private SnapshotModelConverter<Map> fileConverter;

    @Autowired
    public SnapshotExportTagServiceImpl(CategoryManagementService categoryService) {
        this.categoryService = categoryService;
        // The raw Map type lets the singleton maps built for each category be written.
        this.fileConverter = new SnapshotModelConverter<>(new SnapshotTomlFileParser(), Map.class);
    }

    @Transactional
    @Override
    public Path process(Path rootPath) {
        List<CategoryDto> categories = categoryService.getAllActiveCategories();
        if (CollectionUtils.isEmpty(categories)) {
            return null;
        }
        // Grouping happens before any directory is created.
        Multimap<SnapshotPath, CategoryDto> groupedCategories = groupByType(categories);
        try {
            Path categoriesPath = PathUtils.createPath(rootPath, SnapshotElement.TAG.getRootDirectory());
            // Access tags are written before basic ones, and a group with no categories gets no
            // subdirectory, because Multimap.get returns an empty collection for an absent key.
            processCategories(groupedCategories.get(SnapshotPath.TAG_ACCESS), SnapshotPath.TAG_ACCESS.getPath(), categoriesPath);
            processCategories(groupedCategories.get(SnapshotPath.TAG_BASIC), SnapshotPath.TAG_BASIC.getPath(), categoriesPath);
            return categoriesPath;
        } catch (IOException e) {
            log.error("Error exporting profile snapshot", e);
            throw new ExportSnapshotException("Error exporting profile snapshot", e);
        }
    }

    private Multimap<SnapshotPath, CategoryDto> groupByType(Collection<CategoryDto> categories) {
        Multimap<SnapshotPath, CategoryDto> result = ArrayListMultimap.create();
        for (CategoryDto category : categories) {
            // The access-control flag puts each category into exactly one of the two groups.
            if (category.isAccessControl()) {
                result.put(SnapshotPath.TAG_ACCESS, category);
            } else {
                result.put(SnapshotPath.TAG_BASIC, category);
            }
        }
        return result;
    }

    private void processCategories(Collection<CategoryDto> categories, String type, Path path) throws IOException {
        // Skipping here is what keeps an empty group from creating a type directory.
        if (CollectionUtils.isEmpty(categories)) {
            return;
        }
        Path categoryTypePath = PathUtils.createPath(path, type);
        for (CategoryDto category : categories) {
            processCategory(category, categoryTypePath);
        }
    }

    private void processCategory(CategoryDto category, Path path) throws IOException {
        String categoryFile = String.format(TAG_FILE_FORMAT, category.getName());
        Path categoryPath = path.resolve(categoryFile);
        // Each file holds only the description entry, so a category named vip yields vip.tag under
        // its type directory with just that one field.
        fileConverter.write(categoryPath, Collections.singletonMap(TAG_DESCRIPTION_FIELD, category.getDescription()));
    }
}
