/*
 * Counts correct and incorrect SHA-1 entries for one parameter id; the parameter counts as correct
 * only while no incorrect entry has been recorded.
 */
package pl.dormezo.mpp.mp.service.job.digest;

public class Sha1ParamReport {

    private final int pid;

    private int correctEntries;

    private int incorrectEntires;

    public Sha1ParamReport(int pid) {
        this.pid = pid;
    }

    public void foundCorrect() {
        correctEntries++;
    }

    public void foundIncorrect() {
        incorrectEntires++;
    }

    public int getCorrectEntries() {
        return correctEntries;
    }

    public int getIncorrectEntires() {
        return incorrectEntires;
    }

    /**
     * Zero incorrect entries means correct, regardless of how many correct ones were seen.
     */
    public boolean isCorrect() {
        return incorrectEntires == 0;
    }

    public boolean isIncorrect() {
        return !isCorrect();
    }

    public int getPid() {
        return pid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Sha1ParamReport[");
        sb.append("pid=").append(pid);
        sb.append(", correct=").append(correctEntries);
        sb.append(", incorrect=").append(incorrectEntires);
        sb.append(']');
        return sb.toString();
    }
}
