/*
 * Immutable holder that keeps a postponed element's arguments until the importer comes back to it;
 * Lombok generates getters and toString.
 */
package pl.dormezo.mpp.snapshot.job.imp.parfun;

import java.nio.file.Path;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.snapshot.model.ParFunRegionInfoModel;

/**
 * An element whose import {@link ParFunImporter} postponed: its code, its region info (null for a
 * global element) and its files by extension.
 */
@Getter
@ToString
public class ParFunImportDto {
    private final String code;
    private final ParFunRegionInfoModel regionInfo;
    private final Map<String, Path> sameBaseNameByExtension;

    public ParFunImportDto(String code, Map<String, Path> sameBaseNameByExtension) {
        // Leaves the region info null, which marks the element as global.
        this(code, null, sameBaseNameByExtension);
    }

    public ParFunImportDto(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> sameBaseNameByExtension) {
        this.code = code;
        this.regionInfo = regionInfo;
        this.sameBaseNameByExtension = sameBaseNameByExtension;
    }
}
