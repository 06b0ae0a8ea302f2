/*
 * Computes and fetches SHA-1 digests of a parameter, either whole or for its entry rows only, by
 * parameter id or by DTO.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.service.helper.ParamSha1;

public interface ParamSha1Service {

    ParamSha1 calculateParamSha1(int pid);

    ParamSha1 getParamSha1(int pid);

    String calculateRowsSha1(ParameterDto parameterDto);
}
