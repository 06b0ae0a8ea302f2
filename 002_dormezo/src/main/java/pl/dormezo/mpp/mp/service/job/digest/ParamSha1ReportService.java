/*
 * Checks the stored SHA-1 of every parameter entry against a freshly generated one and tallies the
 * results per parameter in a Sha1Report. Both public methods first count the entries to size a
 * ProgressLogger that logs every 5 percent, then stream the entries through the DAO callback.
 * Verify only counts. Repair also collects wrong entries and writes their new codes in batches of
 * 1000.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.service.job.config.ProgressLogger;

@Service
public class ParamSha1ReportService {

    private static final Logger log = LoggerFactory.getLogger(ParamSha1ReportService.class);

    private ParamSha1Dao digestDao;

    private ParameterJdbcDao dao;

    public ParamSha1ReportService(ParamSha1Dao digestDao, ParameterJdbcDao dao) {
        this.digestDao = digestDao;
        this.dao = dao;
    }

    public Sha1Report verifySha1Values() {
        final int total = digestDao.countAllEntries();
        log.debug("found {} entries to verify", total);
        ProgressLogger progress = new ProgressLogger(total, 5);

        // Progress is passed in so scanEntries can mark each entry; finished and makeSummary must
        // follow the scan so they see the full counts.
        Sha1Report report = scanEntries(progress);

        progress.finished();
        report.makeSummary();
        return report;
    }

    public Sha1Report repairSha1Values() {

        final Sha1Report report = new Sha1Report();
        final int total = digestDao.countAllEntries();
        log.debug("found {} entries to verify", total);
        ProgressLogger progress = new ProgressLogger(total, 5);

        final int bufferSize = 1000;
        final List<UpdateSha1Request> buffer = new ArrayList<>(bufferSize);
        // Entries arrive in chunks through the callback. The buffer outlives each chunk, so wrong
        // entries are gathered across chunks and written whenever 1000 have built up.
        dao.readFullEntries(entries -> {
            for (ParameterEntry pe : entries) {
                boolean correct = hasCorrectSha1(pe);
                if (correct) {
                    report.getParamReport(pe.getPid()).foundCorrect();
                } else {
                    report.getParamReport(pe.getPid()).foundIncorrect();
                    // hasCorrectSha1 has already replaced the entry's code with the regenerated
                    // one, so this request carries the new value to store.
                    buffer.add(new UpdateSha1Request(pe.getId(), pe.getSha1Code()));
                }
                if (buffer.size() >= bufferSize) {
                    flushSha1Buffer(buffer);
                }
                progress.markDone(1);
            }
        });
        // Writes the fewer than 1000 requests left after the last chunk; an empty buffer is
        // skipped by the DAO.
        flushSha1Buffer(buffer);

        progress.finished();
        return report;
    }

    private void flushSha1Buffer(List<UpdateSha1Request> buffer) {
        digestDao.updateSha1Values(buffer);
        // Cleared after writing so the same entries are not written again in the next flush.
        buffer.clear();
    }

    private Sha1Report scanEntries(final ProgressLogger progress) {

        final Sha1Report report = new Sha1Report();
        dao.readFullEntries(buffer -> {
            for (ParameterEntry pe : buffer) {
                Sha1ParamReport paramReport = report.getParamReport(pe.getPid());
                boolean correct = hasCorrectSha1(pe);
                if (correct) {
                    paramReport.foundCorrect();
                } else {
                    paramReport.foundIncorrect();
                }
                progress.markDone(1);
            }
        });
        return report;
    }

    /**
     * Saves the stored code, regenerates it on the entry, then compares the two; the entry keeps
     * the new code afterwards. A null stored code compares unequal and counts as incorrect.
     */
    private boolean hasCorrectSha1(ParameterEntry pe) {
        final String sha1 = pe.getSha1Code();
        pe.generateSha1();
        return pe.getSha1Code().equals(sha1);
    }
}
