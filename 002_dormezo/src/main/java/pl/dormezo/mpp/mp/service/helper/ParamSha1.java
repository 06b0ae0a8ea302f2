/*
 * Immutable holder of a parameter's id, code, last update time and SHA1 digest, which can be built
 * from raw values, from a Date, or from a ParamDigestDto.
 */
package pl.dormezo.mpp.mp.service.helper;

import java.util.Date;

import pl.dormezo.mpp.mp.api.dto.extract.ParamDigestDto;

/**
* Container for checking real SHA1
*/
public class ParamSha1 {

    private final int pid;
    private final String code;
    /**
     * Milliseconds since the epoch, as returned by Date.getTime in the Date constructor.
     */
    private final long lastUpdate;
    private final String sha1;

    public ParamSha1(int pid, String code, long lastUpdate, String sha1) {
        this.pid = pid;
        this.code = code;
        this.lastUpdate = lastUpdate;
        this.sha1 = sha1;
    }

    public ParamSha1(int pid, String code, Date lastUpdate, String sha1) {
        // lastUpdate must be non-null, since getTime is called on it directly.
        this(pid, code, lastUpdate.getTime(), sha1);
    }

    public ParamSha1(ParamDigestDto p) {
        this(p.getPid(), p.getCode(), p.getLastupdate(), p.getDigest());
    }

    
    public long getLastUpdate() {
        return lastUpdate;
    }

    public int getPid() {
        return pid;
    }

    public String getCode() {
        return code;
    }

    public String getSha1() {
        return sha1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The code field is not included in this text.
        sb.append("ParamSha1[");
        sb.append("pid=").append(pid);
        sb.append(", lastUpdate=").append(lastUpdate);
        sb.append(", sha1=").append(sha1);
        sb.append(']');
        return sb.toString();
    }

}
