/*
 * Holds, per UI, an ordered set of parameter codes and an ordered set of function codes, and
 * resolves them to numeric ids on demand. Each lookup binds the current work session to
 * SessionManager and asks the perspective provider for each code. It unbinds the session in a
 * finally block, so the session is released even when a lookup throws or a match returns early.
 * The code getters return copies, so callers cannot change the stored sets.
 */
package pl.dormezo.mpp.ui.mp.parametrization;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Stores UI-scoped data that is so called working set of parameter and function codes.
 */
@SpringComponent
@UIScope
public class WorkingSet {

    /**
     * The set keeps insertion order. Adding a code that is already present is ignored, and the
     * code keeps its first position.
     */
    private Set<String> parameterCodes = new LinkedHashSet<>();

    private Set<String> functionCodes = new LinkedHashSet<>();

    private PerspectiveProvider perspectiveProvider;

    private WorkSessionService workSessionService;

    @Autowired
    public WorkingSet(PerspectiveProvider perspectiveProvider, WorkSessionService workSessionService) {
        this.perspectiveProvider = perspectiveProvider;
        this.workSessionService = workSessionService;
    }

    public void addParameter(String code){
        parameterCodes.add(code);
    }

    public void addFunction(String code){
        functionCodes.add(code);
    }

    public void removeParameter(String code){
        parameterCodes.remove(code);
    }

    public void removeFunction(String code){
        functionCodes.remove(code);
    }

    public int parameterSize(){
        return parameterCodes.size();
    }

    public int functionSize(){
        return functionCodes.size();
    }

    public List<Integer> getParameterIds(){
        // Ids follow the set's insertion order. An empty set still binds and unbinds the session
        // and returns an empty list.
        List<Integer> parameterIds = new ArrayList<>(parameterCodes.size());
        try {
            // The provider calls below run with this session bound, so binding must come before
            // any of them.
            SessionManager.bind(workSessionService.getWorkSession(false));
            for(String parameterCode:parameterCodes){
                parameterIds.add(perspectiveProvider.getParameter(parameterCode).getId());
            }
        } finally {
            SessionManager.unbind();
        }
        return parameterIds;
    }

    public List<Integer> getFunctionIds(){
        List<Integer> functionIds = new ArrayList<>(functionCodes.size());
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            for(String functionCode:functionCodes){
                functionIds.add(perspectiveProvider.getFunction(functionCode).getId());
            }
        } finally {
            SessionManager.unbind();
        }
        return functionIds;
    }

    public void clearFunctions(){
        functionCodes.clear();
    }

    public void clearParameters(){
        parameterCodes.clear();
    }

    public Set<String> getFunctionCodes(){
        // Each call returns a fresh copy that keeps the insertion order.
        return new LinkedHashSet<>(functionCodes);
    }

    public Set<String> getParameterCodes(){
        return new LinkedHashSet<>(parameterCodes);
    }


    public boolean containsFunctionId(Integer functionId) {
            // Returns at the first code whose resolved id matches, so later codes are not looked
            // up. The finally block still unbinds the session.
            try {
                SessionManager.bind(workSessionService.getWorkSession(false));
                for(String functionCode : functionCodes){
                    if(perspectiveProvider.getFunction(functionCode).getId() == functionId){
                        return true;
                    }
                }
            } finally {
                SessionManager.unbind();
            }
        return false;
    }

    public boolean containsParameterId(Integer parameterId) {
        try {
            SessionManager.bind(workSessionService.getWorkSession(false));
            for(String functionCode : parameterCodes){
                if(perspectiveProvider.getParameter(functionCode).getId() == parameterId){
                    return true;
                }
            }
        } finally {
            SessionManager.unbind();
        }
        return false;
    }
}
