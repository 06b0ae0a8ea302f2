package pl.dormezo.hyperon.runtime.alias;

import java.util.List;

import org.tordetra.engine.core.parameter.Level;

import pl.dormezo.hyperon.runtime.exception.HyperonRuntimeException;
import pl.dormezo.hyperon.runtime.model.MpParameter;

/**
 * Maps the levels of a slave parameter onto those of its master. A slave shows the master's rows
 * with its own levels: each slave level is the master level of the same name, input levels among
 * the master's input levels and output levels among its output levels.
 */
public class LevelMapper {

    private final int masterLevelCnt;
    private final int[] slaveToMaster;

    /**
     * @throws HyperonRuntimeException when a slave level has no master level of its name
     */
    public LevelMapper(MpParameter master, MpParameter slave) {
        List<Level> masterLevels = master.getLevels();
        List<Level> slaveLevels = slave.getLevels();
        this.masterLevelCnt = masterLevels.size();
        this.slaveToMaster = new int[slaveLevels.size()];
        for (int i = 0; i < slaveLevels.size(); i++) {
            boolean input = i < slave.getInputLevels();
            int from = input ? 0 : master.getInputLevels();
            int to = input ? master.getInputLevels() : masterLevels.size();
            slaveToMaster[i] = find(masterLevels, from, to, slaveLevels.get(i).getName(), slave.getName());
        }
    }

    private static int find(List<Level> levels, int from, int to, String name, String slaveName) {
        for (int j = from; j < to; j++) {
            if (levels.get(j).getName().equals(name)) {
                return j;
            }
        }
        throw new HyperonRuntimeException("level '" + name + "' of parameter " + slaveName
                + " has no counterpart in its master parameter");
    }

    public int getMasterLevelCnt() {
        return masterLevelCnt;
    }

    public int getSlaveLevelCnt() {
        return slaveToMaster.length;
    }

    /**
     * @return the master index of the slave level at the given index
     */
    public int mapIndex(int slaveIndex) {
        return slaveToMaster[slaveIndex];
    }
}
