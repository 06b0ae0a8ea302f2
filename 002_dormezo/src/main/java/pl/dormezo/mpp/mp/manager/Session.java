/*
 * Records the pending changes of one work session in two separate action containers, one for
 * parameters and one for functions. Every mutator and query forwards to the matching container, so
 * the two kinds never mix. ParamCacheManager drives the parameter side: put marks as update,
 * markParameterToDelete marks as delete, and remove or removeFromSession clear the entry.
 */
package pl.dormezo.mpp.mp.manager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;

/**
 * In memory session.
 */
public class Session {

	private static final Logger log = LoggerFactory.getLogger(Session.class);


	/**
	 * Parameter actions
	 */
	private final ActionContainer<ParameterDto> parameterContainer = new ActionContainer<ParameterDto>();

	/**
	 * Function actions
	 */
	private final ActionContainer<FunctionDto> functionContainer = new ActionContainer<FunctionDto>();


	/**
	 * Own session id
	 */
	private final int sid;


	/**
	 * The sid is only used by toString and is not validated.
	 */
	public Session(int sid) {
		this.sid = sid;
	}

	/*================================================================================================================*/

	public ActionContainer<ParameterDto> getParams() {
		// Returns the live container rather than a copy, so changes made through it change this
		// session.
		return parameterContainer;
	}

	public ActionContainer<FunctionDto> getFunctions() {
		return functionContainer;
	}

	/*------------------------------------------------------------------------------------------------------------*/

	public void setToUpdate(ParameterDto p) {
		// ParamCacheManager.put reaches this for every stored parameter, using the parameter's own
		// session id.
		parameterContainer.setToUpdate(p);
	}

	public void setToUpdate(FunctionDto f) {
		functionContainer.setToUpdate(f);
	}

	/**
	 * The parameter is not removed from the update list here.
	 */
	public void setToDelete(ParameterDto p) {
		parameterContainer.setToDelete(p);
	}

	public void setToDelete(FunctionDto f) {
		functionContainer.setToDelete(f);
	}

	/*------------------------------------------------------------------------------------------------------------*/

	public List<ParameterDto> getParamsToUpdate() {
		return parameterContainer.getToUpdate();
	}

	public List<FunctionDto> getFunctionsToUpdate() {
		return functionContainer.getToUpdate();
	}

	public List<ParameterDto> getParamsToDelete() {
		return parameterContainer.getToDelete();
	}

	public List<FunctionDto> getFunctionsToDelete() {
		return functionContainer.getToDelete();
	}

	/*------------------------------------------------------------------------------------------------------------*/

	public boolean isParamMarkedToUpdate(String code, String ver) {
		// Looks up by code and region version number, not by id, so it matches any entry with that
		// pair.
		return parameterContainer.isToUpdate(code, ver);
	}

	public boolean isFunctionMarkedToUpdate(String code, String ver) {
		return functionContainer.isToUpdate(code, ver);
	}

	public boolean isParamMarkedToDelete(String code, String ver) {
		return parameterContainer.isToDelete(code, ver);
	}

	public boolean isFunctionMarkedToDelete(String code, String ver) {
		return functionContainer.isToDelete(code, ver);
	}

    /*------------------------------------------------------------------------------------------------------------*/

	/**
	 * Remove parameter from both lists.
	 */
	public void removeParameter(int pid) {
        log.debug("enter removeParameter, pid={}", pid);
		// Per its doc this clears the parameter from both lists. ParamCacheManager.remove calls it
		// only when sid > 0, while removeFromSession and revertDelete call it for any sid.
		parameterContainer.remove(pid);
	}

	/**
	 * Remove function from both lists.
	 */
	public void removeFunction(int fid) {
        log.debug("enter removeFunction, fid={}", fid);
		functionContainer.remove(fid);
	}

	/*================================================================================================================*/

	public boolean isEmpty() {
		// True only when neither parameters nor functions have pending actions.
		return parameterContainer.isEmpty() && functionContainer.isEmpty();
	}


	/*================================================================================================================*/

	@Override
	public String toString() {
        // Lists only non-empty containers, so an idle session with sid 7 prints as "Session[sid=7
        // content:]".
        StringBuilder sb = new StringBuilder();
        sb.append("Session[sid=").append(sid);
        sb.append(" content:");

        if (!parameterContainer.isEmpty()) {
            sb.append("\nparam container: ").append(parameterContainer);
        }

		if (!functionContainer.isEmpty()) {
            sb.append("\nfunction container: ").append(functionContainer);
        }

        sb.append(']');
        return sb.toString();
    }
}
