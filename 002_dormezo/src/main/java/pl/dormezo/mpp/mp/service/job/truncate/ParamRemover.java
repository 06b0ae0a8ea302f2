package pl.dormezo.mpp.mp.service.job.truncate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tordetra.engine.util.Printer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;
import pl.dormezo.mpp.mp.dao.IAfterReadRowsAction;
import pl.dormezo.mpp.mp.dao.es.ExternalStorageRepository;
import pl.dormezo.mpp.mp.service.parameter.level.ParameterLevelService;
import pl.dormezo.mpp.service.IntegerProgressListener;
import pl.dormezo.mpp.system.conf.Period;
import pl.dormezo.mpp.system.conf.PeriodType;

@Service
public class ParamRemover {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Only archived parameters whose lastupdate is earlier than this period before sysdate are
     * removed. The autowired constructor sets two days.
     */
    private final Period SAFETY_PERIOD;

    private ParamTruncateDao dao;

    private ExternalStorageRepository externalStorageRepository;

    private ParameterLevelService levelService;

    @Autowired
    public ParamRemover(ParamTruncateDao dao, ParameterLevelService levelService,
            ExternalStorageRepository externalStorageRepository) {
        this.dao = dao;
        this.externalStorageRepository = externalStorageRepository;
        this.levelService = levelService;
        SAFETY_PERIOD = new Period(PeriodType.DAY, 2);
    }

    /**
     * Lets the caller choose the safety period instead of the two-day default.
     */
    public ParamRemover(ParamTruncateDao dao, ParameterLevelService levelService,
            ExternalStorageRepository externalStorageRepository, Period period) {
        this.dao = dao;
        this.externalStorageRepository = externalStorageRepository;
        this.levelService = levelService;
        SAFETY_PERIOD = period;
    }

    /**
     * Finds parameters to remove.
     *
     * @return list of archived parameters with populated levels
     */
    public List<ParameterDto> findToRemove(Date sysdate) {
        // The DAO keeps only params with lastupdate strictly before this cutoff.
        Date maxLastUpdate = SAFETY_PERIOD.before(sysdate);
        log.debug("finding params to remove, maxLastUpdate={}", maxLastUpdate);
        List<ParameterDto> archived = dao.findArchiveParams(maxLastUpdate);
        // Levels are filled in so that a RemoveExternalValuesAction built from these DTOs can tell
        // which output levels are external.
        levelService.populateParametersLevels(archived);
        log.debug("found params to remove: {}", Printer.print(archived, "to remove", MAX_DUMP_SIZE, null));
        return archived;
    }

    /**
     * Removes external parameter entries associated with the parameter.
     *
     * @param parameter parameter to remove entries for
     * @param count number of entries, used for progress reporting
     */
    @Transactional
    public void removeExternalEntries(ParameterDto parameter, int count) {
        IntegerProgressListener.ProgressNotifier progressNotifier = new IntegerProgressListener.ProgressNotifier(null, count);
        IAfterReadRowsAction action = new RemoveExternalValuesAction(parameter);
        // The action receives each buffer of entries read and deletes the external objects they
        // refer to. The entries themselves are deleted separately by removeEntries.
        dao.removeParamExternalEntries(parameter, progressNotifier, action);
    }
    private static final int MAX_DUMP_SIZE = 200;

    /**
     * Removes parameter entries associated with the parameter.
     *
     * @param parameterId parameter identifier to remove entries for
     * @param count number of entries to remove
     * @return number of removed entries
     */
    @Transactional
    public int removeEntries(int parameterId, int count) {
        // Deletes at most count entries, each call in its own transaction. The result falls below
        // count once fewer entries remain.
        return dao.removeParamEntries(parameterId, count);
    }

    /**
     * Removes parameter metadata, such as levels, categories etc.
     *
     * @param pid parameter identifier to remove
     */
    @Transactional
    public void removeEmptyParam(int pid) {
        log.debug("removing empty parameter: {}", pid);
        // Entries are not deleted here, so call this only after removeEntries has emptied the
        // parameter.
        dao.removeEmptyParameter(pid);
    }

    /**
     * Helper class responsible for removing external parameter values from external storage.
     */
    private class RemoveExternalValuesAction implements IAfterReadRowsAction {

        /**
         * External ids are sent to delete in batches of at most 200.
         */
        private final int EXTERNAL_ID_BUFFER = 200;

        /**
         * Element i is true when level i is an external output level. Values at those indexes hold
         * external ids.
         */
        private boolean[] outputExternalLevels;

        RemoveExternalValuesAction(ParameterDto parameterDto) {
            buildExternalLevelsArray(parameterDto);
        }

        @Override
        public void rowsRead(List<ParameterEntry> buffer) {
            // A new list is made per buffer, so ids never carry over between rowsRead calls.
            // Whatever is left below 200 is flushed after the loop.
            List<Integer> externalIdBuffer = new ArrayList<>(EXTERNAL_ID_BUFFER);
            for (ParameterEntry entry : buffer) {
                parseLevel(entry.getLevelValues(), externalIdBuffer);
            }

            if (!externalIdBuffer.isEmpty()) {
                externalStorageRepository.delete(externalIdBuffer);
            }
        }

        private void parseLevel(String[] levelValues, List<Integer> externalIdBuffer) {
            // The loop is bounded by both lengths, so an entry with more or fewer values than the
            // parameter has levels never indexes past either array.
            for (int i = 0; i < levelValues.length && i < outputExternalLevels.length; i++) {
                String levelValue = levelValues[i];
                if (outputExternalLevels[i]) {
                    // A null or non-numeric value makes parseInt throw out of rowsRead. Batches
                    // already deleted for this buffer stay deleted.
                    externalIdBuffer.add(extractExternalValue(levelValue));
                    if (externalIdBuffer.size() == EXTERNAL_ID_BUFFER) {
                        // The batch is flushed exactly at 200 and the list cleared, so no delete
                        // call gets more than 200 ids.
                        externalStorageRepository.delete(externalIdBuffer);
                        externalIdBuffer.clear();
                    }
                }
            }
        }

        /**
         * Extracts id of external object stored in external storage.
         * @param externalId level value holding the id after a one-character prefix
         * @return Integer ID of object stored in external storage
         */
        private Integer extractExternalValue(String externalId) {
            // Only the first character is dropped. A value of length 0 or 1 leaves an empty
            // string, and parseInt throws.
            externalId = StringUtils.substring(externalId, 1);
            return Integer.parseInt(externalId);
        }

        private void buildExternalLevelsArray(ParameterDto parameterDto) {
            int levelsCount = parameterDto.getLevelCount();
            outputExternalLevels = new boolean[levelsCount];
            for (int i = 0; i < outputExternalLevels.length; i++) {
                ParameterLevelDto levelDto = parameterDto.getLevel(i);
                // Non-output levels, and output levels not marked external, stay false.
                if (levelDto instanceof OutputLevelDto && ((OutputLevelDto) levelDto).isExternal()) {
                    outputExternalLevels[i] = true;
                }
            }
        }
    }
}
