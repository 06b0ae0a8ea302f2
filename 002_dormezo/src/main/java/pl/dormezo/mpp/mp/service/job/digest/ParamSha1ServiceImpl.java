/*
 * Builds a parameter's SHA-1 digest from a header hash and a hash over its entries' stored SHA-1
 * codes, and serves it with caching in the database. getParamSha1 returns the digest already
 * stored for the parameter when there is one. Otherwise it calls calculateParamSha1, which loads
 * the parameter, converts it to a DTO and combines the two hashes. It then stores the result
 * together with the parameter's last-update time.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.extract.ParamDigestDto;
import pl.dormezo.mpp.mp.dao.ParamDao;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;
import pl.dormezo.mpp.mp.service.helper.ParamSha1;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.utils.Sha1Encryption;

@Service
public class ParamSha1ServiceImpl implements ParamSha1Service {

    private static final Logger log = LoggerFactory.getLogger(ParamSha1ServiceImpl.class);

    private final ParameterRepository parameterRepository;
    private final ParameterConverter paramConverter;
    private final ParamDao paramDao;
    private final ParameterJdbcDao parameterJdbcDao;

    public ParamSha1ServiceImpl(ParameterRepository parameterRepository, ParameterConverter paramConverter,
                                ParamDao paramDao, ParameterJdbcDao parameterJdbcDao) {
        this.parameterRepository = parameterRepository;
        this.paramConverter = paramConverter;
        this.paramDao = paramDao;
        this.parameterJdbcDao = parameterJdbcDao;
    }

    @Override
    @Transactional(readOnly = true)
    public ParamSha1 calculateParamSha1(int pid) {

        ParameterDto p = getParameter(pid);
        String headerSha1 = ParamSha1Helper.getHeaderSha1(p);
        // The row part is read by id from the entry codes already in the database, not computed
        // from the loaded entity's rows.
        String matrixSha1 = calculateRowsSha1(p);
        String sha1 = ParamSha1Helper.getSha1(headerSha1, matrixSha1);

        return new ParamSha1(p.getId(), p.getCode(), p.getLastUpdate(), sha1);
    }

    private ParameterDto getParameter(int pid) {
        return paramConverter.toDto(parameterRepository.findOne(pid));
    }

    @Override
    @Transactional
    public ParamSha1 getParamSha1(int pid) {
        ParamDigestDto p = parameterJdbcDao.getParamSha1Info(pid);
        // A stored digest is returned as is, without recalculation.
        if (p.getDigest() != null) {
            return new ParamSha1(p);
        }
        final ParamSha1 result = calculateParamSha1(pid);
        // The update result is only logged; the calculated digest is returned whether or not the
        // write succeeded.
        boolean success = paramDao.updateDigest(pid, result.getLastUpdate(), result.getSha1());
        log.debug("updated parameter: {} with digest: {}", success, result);
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public String calculateRowsSha1(ParameterDto parameterDto) {
        // get parameter entries sha1
        List<String> shaStore = parameterJdbcDao.getAllEntrySha1ForParameter(parameterDto.getId());
        // sort and combine
        Collections.sort(shaStore);
        String sha = "";
        for (String s : shaStore) {
            // Chains the hashes starting from the empty string: for sorted codes a, b the result
            // is SHA1(SHA1(a) + b), and a parameter with no entries gives an empty string.
            sha = Sha1Encryption.encode(sha + s);
        }
        return sha;
    }
}
