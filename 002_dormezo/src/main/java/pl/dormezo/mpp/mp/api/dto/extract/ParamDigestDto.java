/*
 * Holds a parameter's numeric id, code, last-update date and digest string in final fields that
 * are set once by the constructor and only read afterwards through the getters.
 */
package pl.dormezo.mpp.mp.api.dto.extract;

import java.util.Date;

public class ParamDigestDto {
    public int getPid() {
        return pid;
    }

    public String getCode() {
        return code;
    }


    public Date getLastupdate() {
        return lastupdate;
    }

    private final int pid;
    public String getDigest() {
        return digest;
    }

    private final String code;

    private final Date lastupdate;

    private final String digest;


    public ParamDigestDto(int pid, String code, Date lastupdate, String digest) {
        this.pid = pid;
        this.code = code;
        this.lastupdate = lastupdate;
        this.digest = digest;
    }
}
