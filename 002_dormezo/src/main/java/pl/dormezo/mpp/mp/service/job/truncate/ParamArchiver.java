/*
 * Deletes every parameter in the setup's archive list through the CRUD service, then evicts it
 * from the parameter cache, logging progress as it goes.
 */
package pl.dormezo.mpp.mp.service.job.truncate;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.MpCrudService2;

@Service
public class ParamArchiver {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private MpCrudService2 crudService;

    @Autowired
    private ParamCacheManager paramCacheManager;

    public void archive(ParamTruncateJobSetup setup) {
        List<ParameterDto> toArchive = setup.getToArchive();
        this.log.info("archiving {} params...", toArchive.size());
        int i = 0;
        for (ParameterDto p : toArchive) {
            // i counts from 1, so the log reads 1/3, 2/3, 3/3.
            this.log.debug("archiving {}/{} : {}", ++i, toArchive.size(), p);
            int pid = p.getId();
            // Cache eviction runs only after a successful delete. A failure is logged and the loop
            // moves on to the next parameter.
            try {
                crudService.deleteParameter(pid);
                paramCacheManager.remove(pid);
            } catch (RuntimeException e) {
                this.log.error("failed to archive parameter", e);
            }
        }
        this.log.info("archiving done.");
    }
}
