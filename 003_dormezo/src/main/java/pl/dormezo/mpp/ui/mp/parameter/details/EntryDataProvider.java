/*
 * Loads pages and counts of parameter matrix entries from MpService for the entries grid, turning
 * the grid's equality filters into a positional array of level values. The type of ParameterInfo
 * picks the path. A plain ParameterInfo queries its own parameter directly. A SlaveParameterInfo
 * queries the master parameter id with the filters reordered from slave to master column order,
 * then maps each returned row back into slave order. The LevelMapper used for this reordering is
 * built from both parameters, which are fetched through ParameterManager's cache.
 */
package pl.dormezo.mpp.ui.mp.parameter.details;

import java.util.Collection;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.runtime.alias.LevelMapper;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.api.service.MpService;
import pl.dormezo.mpp.mp.dao.filter.MatrixFilter;
import pl.dormezo.mpp.mp.service.ParameterManager;
import pl.dormezo.mpp.mp.service.converter.ParameterDtoConverter;
import pl.dormezo.mpp.mp.service.search.OffsetPageRequest;
import pl.dormezo.mpp.ui.filter.property.EqualPropertyFilter;
import pl.dormezo.mpp.ui.filter.property.PropertyFilterable;
import pl.dormezo.mpp.util.ui.parameter.slave.ParameterLevelsUtil;

@Service
class EntryDataProvider {

    private static Logger log = LoggerFactory.getLogger(EntryDataProvider.class);
    private MpService mpService;
    private ParameterManager parameterManager;

    /**
     * This constructor leaves parameterManager unset, so an instance built this way can only run
     * the standard (non-slave) path.
     */
    EntryDataProvider(MpService mpService) {
        this.mpService = mpService;
    }

    @Autowired
    EntryDataProvider(MpService mpService, ParameterManager parameterManager) {
        this.mpService = mpService;
        this.parameterManager = parameterManager;
    }

    Stream<EntryListingDto> fetch(int offset, int batchSize, ParameterInfo parameterInfo, Collection<PropertyFilterable<?>> filters) {
        log.trace("enter fetch, no: {}, size: {}", offset, batchSize);

        if (parameterInfo instanceof SlaveParameterInfo) {
            return fetchSlaveMatrix(offset, batchSize, parameterInfo, filters);
        } else {
            return fetchStandardMatrix(offset, batchSize, parameterInfo, filters);
        }
    }

    private Stream<EntryListingDto> fetchSlaveMatrix(int offset, int batchSize, ParameterInfo parameterInfo, Collection<PropertyFilterable<?>> filters) {
        SlaveParameterInfo slaveInfo = (SlaveParameterInfo) parameterInfo;

        // The mapper is rebuilt on every fetch and count, converting both parameters from the
        // cache each time.
        LevelMapper levelMapper = createLevelMapper(
            parameterInfo.parameterId,
            slaveInfo.slaveParameterId);

        MatrixFilter matrixFilter = buildMatrixFilter(parameterInfo.levels, filters, levelMapper);
        // The service returns rows in master column order. Each row is rearranged into slave order
        // before it reaches the grid.
        return findMatrix(offset, batchSize, parameterInfo, matrixFilter).map(
            dto -> new EntryListingDto(
                dto.getId(),
                reorderMasterToSlaveColumnOrder(levelMapper, dto.getLevels())
            ));
    }

    private Stream<EntryListingDto> fetchStandardMatrix(int offset, int batchSize, ParameterInfo parameterInfo, Collection<PropertyFilterable<?>> filters) {
        MatrixFilter matrixFilter = buildMatrixFilter(parameterInfo.levels, filters);
        return findMatrix(offset, batchSize, parameterInfo, matrixFilter).map(
            dto -> new EntryListingDto(
                dto.getId(),
                dto.getLevels()
            ));
    }

    private Stream<ParameterEntryDto> findMatrix(int offset, int batchSize, ParameterInfo parameterInfo, MatrixFilter matrixFilter) {
        return mpService.find(
            parameterInfo.parameterId,
            matrixFilter,
            new OffsetPageRequest(offset, batchSize)).stream();
    }

    /**
     * count builds its filters exactly as fetch does, so the row count the grid is given matches
     * the rows it can page through.
     */
    int count(ParameterInfo parameterInfo, Collection<PropertyFilterable<?>> filters) {
        if (parameterInfo instanceof SlaveParameterInfo) {
            SlaveParameterInfo slaveInfo = (SlaveParameterInfo) parameterInfo;

            LevelMapper levelMapper = createLevelMapper(
                parameterInfo.parameterId,
                slaveInfo.slaveParameterId);

            return mpService.count(
                parameterInfo.parameterId,
                buildMatrixFilter(parameterInfo.levels, filters, levelMapper)
            );
        } else {
            return mpService.count(
                parameterInfo.parameterId,
                buildMatrixFilter(parameterInfo.levels, filters)
            );
        }
    }

    private MatrixFilter buildMatrixFilter(Collection<ParameterLevelDto> levels, Collection<PropertyFilterable<?>> filters) {
        String[] levelsFilter = createLevelsFilter(levels, filters);
        return new MatrixFilter(levelsFilter);
    }

    private MatrixFilter buildMatrixFilter(Collection<ParameterLevelDto> levels, Collection<PropertyFilterable<?>> filters, LevelMapper levelMapper) {
        String[] levelsFilter = createLevelsFilter(levels, filters);
        return new MatrixFilter(reorderSlaveToMasterColumnOrder(levelMapper, levelsFilter));
    }

    /**
     * The array has one slot per level, in the order of the levels collection. Only
     * EqualPropertyFilter instances fill a slot, and unfilled slots stay null. For example, levels
     * a, b and c with one equality filter on b of value 5 give [null, "5", null]. If two filters
     * name the same level, the later one wins.
     */
    private String[] createLevelsFilter(Collection<ParameterLevelDto> levels, Collection<PropertyFilterable<?>> filters) {
        String[] levelsFilter = new String[levels.size()];
        filters.forEach(filter -> {
            if (filter instanceof EqualPropertyFilter) {
                levelsFilter[getLevelNumberByCode(levels, filter.getProperty())] = filter.getValue().toString();
            }
        });
        return levelsFilter;
    }

    /**
     * Returns the position of the first level whose unique code matches. If no level matches, it
     * returns levels.size(), and writing at that index in createLevelsFilter throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getLevelNumberByCode(Collection<ParameterLevelDto> levels, String levelCode) {
        int i = 0;
        for (ParameterLevelDto level : levels) {
            // The comparison ignores case and uses the code that getUniqueLevelCode builds from
            // the raw code plus whether the level is an input level.
            if (ParameterLevelsUtil.getUniqueLevelCode(level.getCode(), level instanceof InputLevelDto).equalsIgnoreCase(levelCode)) {
                break;
            }

            i++;
        }

        return i;
    }

    /**
     * Create a level mapper as master and slave parameters have possibly inconsistent ordering of levels.
     *
     * @param masterId master parameter id
     * @param slaveId  slave parameter id
     * @return level mapper
     */
    private LevelMapper createLevelMapper(int masterId, int slaveId) {
        ParameterDtoConverter paramConverter = new ParameterDtoConverter();
        return new LevelMapper(
            paramConverter.toModel(getParameter(masterId)),
            paramConverter.toModel(getParameter(slaveId == 0 ? masterId : slaveId))
        );
    }

    private ParameterDto getParameter(int pid) {
        return parameterManager.getParameterFromCache(pid);
    }

    /**
     * Reorders a values in slave row to fit values order in master row.
     */
    private String[] reorderSlaveToMasterColumnOrder(LevelMapper levelMapper, String[] slaveRow) {
        // Master slots that no slave index maps to stay null, just like unfiltered levels. For
        // example, with 3 master levels and mapIndex(0)=2, mapIndex(1)=0, the slave row ["x","y"]
        // becomes ["y", null, "x"].
        int masterMappingLength = levelMapper.getMasterLevelCnt();
        String[] masterRow = new String[masterMappingLength];
        for (int i = 0; i < levelMapper.getSlaveLevelCnt(); i++) {
            masterRow[levelMapper.mapIndex(i)] = slaveRow[i];
        }

        return masterRow;
    }

    /**
     * Reorders a values in master row to fit values order in slave row.
     */
    private String[] reorderMasterToSlaveColumnOrder(LevelMapper levelMapper, String[] masterRow) {
        int slaveMappingLength = levelMapper.getSlaveLevelCnt();
        String[] slaveRow = new String[slaveMappingLength];
        // This is the inverse read. With the same mapping, the master row ["y","z","x"] gives the
        // slave row ["x","y"].
        for (int i = 0; i < slaveMappingLength; i++) {
            slaveRow[i] = masterRow[levelMapper.mapIndex(i)];
        }

        return slaveRow;
    }

    /**
     * Plain holder whose private fields the outer class reads directly when querying.
     */
    static class ParameterInfo {
        private int parameterId;
        private Collection<ParameterLevelDto> levels;

        ParameterInfo(int parameterId, Collection<ParameterLevelDto> levels) {
            this.parameterId = parameterId;
            this.levels = levels;
        }
    }

    static class SlaveParameterInfo extends ParameterInfo {
        private int slaveParameterId;

        /**
         * The slave id comes first in the argument list. parameterId holds the master id, so every
         * query runs against the master parameter.
         */
        SlaveParameterInfo(int slaveParameterId, int masterParameterId, Collection<ParameterLevelDto> levels) {
            super(masterParameterId, levels);
            this.slaveParameterId = slaveParameterId;
        }
    }
}
