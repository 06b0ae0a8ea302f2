/*
 * Immutable value pairing a parameter entry id with a SHA-1 string, both fixed at construction;
 * toString is its only logic.
 */
package pl.dormezo.mpp.mp.service.job.digest;

public class UpdateSha1Request {

    private final int paramEntryId;

    private final String sha1;

    public UpdateSha1Request(int paramEntryId, String sha1) {
        this.paramEntryId = paramEntryId;
        this.sha1 = sha1;
    }

    public int getParamEntryId() {
        return paramEntryId;
    }

    public String getSha1() {
        return sha1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UpdateSha1Request[");
        // The id is printed under the short label peid, for example UpdateSha1Request[peid=7,
        // sha1=ab12].
        sb.append("peid=").append(paramEntryId);
        sb.append(", sha1=").append(sha1);
        sb.append(']');
        return sb.toString();
    }
}
