/*
 * Reads all functions and all parameters through LoaderJdbcDao, each call in its own read-only
 * transaction.
 */
package pl.dormezo.mpp.mp.watcher;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.LoaderJdbcDao;

/**
 * Startup loader - loads all functions and parameters.
 */
@Component
public class MppStartupLoader {

    @Autowired
    private LoaderJdbcDao loader;

    /**
     * The read-only transaction applies only when the method is called through the Spring proxy,
     * not from inside this class.
     */
    @Transactional(readOnly = true)
    public List<FunctionDto> loadAllFunctions() {
        return loader.getAllFunctions();
    }

    @Transactional(readOnly = true)
    public List<ParameterDto> loadAllParameters() {
        return loader.getAllParameters();
    }
}
