package pl.dormezo.mpp.mp.service.helper;

/**
* Helper container object to transport param unique identifier and code.
*/
public class ParamInfo {

    private final int pid;
    private final String code;

    public ParamInfo(int pid, String code) {
        this.pid = pid;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public int getPid() {
        return pid;
    }
    
    @Override
    public String toString() {
        // e.g. code "rate" and pid 12 give "rate#12".
        return code + '#' + pid;
    }
}
