/*
 * Answers whether a function or parameter with a given name already exists and, if it does, which
 * region version it belongs to, as an ExistenceStatus. Two UI-scoped Spring components implement
 * the single lookup method with the same steps. Each binds the current work session to
 * SessionManager, then asks PerspectiveProvider for the element twice: once in the current
 * perspective and once in any region. It builds the status from the two results and unbinds the
 * session in a finally block. The binding must happen before the provider calls, and the unbind
 * runs even when a lookup throws.
 */
package pl.dormezo.mpp.ui.mp.util;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.region.RegionService;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionService;

/**
 * Interface for getting access to existing parameters and functions from different resources.
 */
public interface GetsExistingGroupElement {

    /**
     * Returns a new status on each call, and the region version stays null when no match carries
     * one.
     */
    ExistenceStatus getStatus(String elementName);

    /**
     * Delivers access to current <code>FunctionDto</code> if it has been defined for already existing set/region.
     */
    @SpringComponent
    @UIScope
    class GetsExistingFunction implements GetsExistingGroupElement {
        @Autowired
        WorkSessionService workSessionService;
        @Autowired
        PerspectiveProvider perspectiveProvider;
        @Autowired
        private RegionService regionService;

        /**
         * Used by Spring, which then fills the autowired fields.
         */
        public GetsExistingFunction() {
        }

        /**
         * Lets the three collaborators be passed in directly instead of through field injection.
         */
        GetsExistingFunction(WorkSessionService workSessionService, PerspectiveProvider perspectiveProvider, RegionService regionService) {
            this.workSessionService = workSessionService;
            this.perspectiveProvider = perspectiveProvider;
            this.regionService = regionService;
        }

        @Override
        public ExistenceStatus getStatus(String functionName) {
            return getExistingElement(functionName);
        }

        private ExistenceStatus getExistingElement(String functionName) {
            try {
                WorkSession session = workSessionService.getWorkSession(false);
                // Bound before both provider lookups and released in the finally block, so the
                // unbind runs on every exit path, including exceptions.
                SessionManager.bind(session);
                FunctionDto myFunction = perspectiveProvider.getFunction(functionName);
                FunctionDto allRegionFunction = perspectiveProvider.getFunctionInAnyRegion(functionName, true);
                // The element counts as existing when it is found in either place. For example, a
                // function found only in another region gives exist true, with its version filled
                // in by the branch below.
                ExistenceStatus status = new ExistenceStatus(myFunction != null || allRegionFunction != null);
                // The current perspective's match takes precedence, and its own region version is
                // copied directly. Otherwise the any-region match's version is not copied but
                // looked up again through RegionService by that element's region code. When
                // neither match has a region version, the status keeps a null version.
                if (myFunction != null && myFunction.getRegionVersion() != null) {
                    status.setRegionVersion(myFunction.getRegionVersion());
                } else if (allRegionFunction != null && allRegionFunction.getRegionVersion() != null) {
                    status.setRegionVersion(regionService.findVersionBy(allRegionFunction.getRegionCode()));
                }
                return status;
            } finally {
                SessionManager.unbind();
            }
        }
    }

    /**
     * Delivers access to current <code>ParameterDto</code> if it has been defined for already existing set/region.
     */
    @SpringComponent
    @UIScope
    class GetsExistingParameter implements GetsExistingGroupElement {
        @Autowired
        WorkSessionService workSessionService;
        @Autowired
        PerspectiveProvider perspectiveProvider;
        @Autowired
        private RegionService regionService;

        public GetsExistingParameter() {
        }

        GetsExistingParameter(WorkSessionService workSessionService, PerspectiveProvider perspectiveProvider, RegionService regionService) {
            this.workSessionService = workSessionService;
            this.perspectiveProvider = perspectiveProvider;
            this.regionService = regionService;
        }

        @Override
        public ExistenceStatus getStatus(String paramName) {
            return getExistingElement(paramName);
        }

        /**
         * Unlike the function variant, this lookup is public and can be called directly as well as
         * through getStatus.
         */
        public ExistenceStatus getExistingElement(String elementName) {
            try {
                WorkSession session = workSessionService.getWorkSession(false);
                SessionManager.bind(session);
                ParameterDto myFunction = perspectiveProvider.getParameter(elementName);
                ParameterDto allRegionFunction = perspectiveProvider.getParameterInAnyRegion(elementName, true);
                ExistenceStatus status = new ExistenceStatus(myFunction != null || allRegionFunction != null);
                if (myFunction != null && myFunction.getRegionVersion() != null) {
                    status.setRegionVersion(myFunction.getRegionVersion());
                } else if (allRegionFunction != null && allRegionFunction.getRegionVersion() != null) {
                    // Same fallback as for functions, except the region code is read from the
                    // parameter's region object.
                    status.setRegionVersion(regionService.findVersionBy(allRegionFunction.getRegion().getCode()));
                }
                return status;
            } finally {
                SessionManager.unbind();
            }

        }
    }
}
