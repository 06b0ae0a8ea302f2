/*
 * Decides which copy of each parameter or function the current user sees. It reads the code groups
 * of the parameter and function caches, the in-memory session of the work session bound to the
 * thread, and the version cache. The parameter and function methods mirror each other: each passes
 * its cache's group and the matching Session accessor to one shared resolver. Every resolver
 * except visibleHead first asks sessionCopy for a changed copy, then falls back to heads. The user
 * name and profile are read from LoginHelper on every call, and view lists are rebuilt and sorted
 * by code each time.
 */
package pl.dormezo.mpp.mp.service.perspective;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionDto;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.manager.ActionContainer;
import pl.dormezo.mpp.mp.manager.FunctionCacheManager;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.manager.Session;
import pl.dormezo.mpp.mp.manager.SessionManager;
import pl.dormezo.mpp.mp.manager.VersionCacheManager;
import pl.dormezo.mpp.mp.manager.group.CodeGroup;
import pl.dormezo.mpp.mp.manager.group.GroupElement;

/**
 * What the current user sees of the parameters and functions held in the caches. For a code the
 * user sees:
 * <ul>
 * <li>the copy changed or created in the work session bound to the thread ({@link SessionManager}),
 * if there is one in a version the user sees;</li>
 * <li>else the head (published version) in the version of its region the user sees (the user's own
 * choice of version, else the region's active version), in the user's profile;</li>
 * <li>else the global head (one attached to no region);</li>
 * </ul>
 * and nothing when the bound session has marked the element to delete.
 */
@Service
public class PerspectiveProvider {

    /**
     * Orders every view list by code through String.compareTo, so each listed element needs a
     * non-null code or the sort throws NullPointerException.
     */
    private static final Comparator<Parameterisable> BY_CODE = Comparator.comparing(Parameterisable::getCode);

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private FunctionCacheManager functionCacheManager;

    @Autowired
    private VersionCacheManager versionCacheManager;

    /* ============================== parameters ============================== */

    /**
     * @return the parameter the user sees under the code, or null
     */
    public ParameterDto getParameter(String code) {
        // The session is looked up on each call; with no work session bound to the thread only
        // published heads count, and no delete can hide a head.
        return visible(paramCacheManager.getGroup(code), session(), Session::getParams);
    }

    /**
     * @return the published parameter the user sees under the code, ignoring the work session
     */
    public ParameterDto getHeadParameter(String code) {
        // Skips the session entirely, so a copy changed or deleted in the bound work session has
        // no effect on the result.
        return visibleHead(paramCacheManager.getGroup(code));
    }

    /**
     * @param withSession whether a copy in the bound work session counts (and is preferred)
     * @return a parameter of this code in any region and version (a regional one before the global
     *         one), or null
     */
    public ParameterDto getParameterInAnyRegion(String code, boolean withSession) {
        // A null session turns the session lookup off; unlike getParameter, neither profile nor
        // chosen version filters the result, and a head marked to delete is still returned.
        return inAnyRegion(paramCacheManager.getGroup(code), withSession ? session() : null, Session::getParams);
    }

    /**
     * @return every parameter the user sees, ordered by code
     */
    public List<ParameterDto> getParameterView() {
        // Resolved once, so every group in the loop is judged against the same session.
        Session session = session();
        List<ParameterDto> result = new ArrayList<>();
        for (CodeGroup<ParameterDto> group : paramCacheManager.getCodeGroups()) {
            // visible gives null for a code with no head the user sees, or one the session
            // deletes; such codes are left out of the view.
            addIfNotNull(result, visible(group, session, Session::getParams));
        }
        result.sort(BY_CODE);
        return result;
    }

    /**
     * @return the parameters of the given region version, with the bound session's changes
     */
    public List<ParameterDto> getParameterView(String regionCode, String versionNumber) {
        return getParameterView(regionCode, versionNumber, true);
    }

    /**
     * @param withSession false: the published parameters of the version only
     */
    public List<ParameterDto> getParameterView(String regionCode, String versionNumber, boolean withSession) {
        Session session = withSession ? session() : null;
        List<ParameterDto> result = new ArrayList<>();
        for (CodeGroup<ParameterDto> group : paramCacheManager.getCodeGroups()) {
            // Only codes with an element in exactly this region code and version number appear; a
            // code with only a global head is left out, as inVersion never falls back to it.
            addIfNotNull(result, inVersion(group, regionCode, versionNumber, session, Session::getParams));
        }
        result.sort(BY_CODE);
        return result;
    }

    /* ============================== functions ============================== */

    public FunctionDto getFunction(String code) {
        // Same resolution as getParameter, over the function cache and the session's functions.
        return visible(functionCacheManager.getGroup(code), session(), Session::getFunctions);
    }

    public FunctionDto getHeadFunction(String code) {
        return visibleHead(functionCacheManager.getGroup(code));
    }

    public FunctionDto getFunctionInAnyRegion(String code, boolean withSession) {
        // As getParameterInAnyRegion: any region or version, with no profile check and no delete
        // check.
        return inAnyRegion(functionCacheManager.getGroup(code), withSession ? session() : null, Session::getFunctions);
    }

    public List<FunctionDto> getFunctionView() {
        Session session = session();
        List<FunctionDto> result = new ArrayList<>();
        for (CodeGroup<FunctionDto> group : functionCacheManager.getCodeGroups()) {
            addIfNotNull(result, visible(group, session, Session::getFunctions));
        }
        result.sort(BY_CODE);
        return result;
    }

    public List<FunctionDto> getFunctionView(String regionCode, String versionNumber) {
        return getFunctionView(regionCode, versionNumber, true);
    }

    public List<FunctionDto> getFunctionView(String regionCode, String versionNumber, boolean withSession) {
        Session session = withSession ? session() : null;
        List<FunctionDto> result = new ArrayList<>();
        for (CodeGroup<FunctionDto> group : functionCacheManager.getCodeGroups()) {
            addIfNotNull(result, inVersion(group, regionCode, versionNumber, session, Session::getFunctions));
        }
        result.sort(BY_CODE);
        return result;
    }

    /* ============================== common ============================== */

    /**
     * The in-memory session of the work session bound to the thread; parameters and functions share
     * the session cache, so either cache manager gives it.
     */
    private Session session() {
        // Null when no work session is bound to the thread; the resolvers then skip every session
        // step.
        WorkSession workSession = SessionManager.current();
        // The in-memory session is keyed by the work session's id.
        return workSession != null ? paramCacheManager.getSession(workSession.getId()) : null;
    }

    /**
     * Order of precedence: a session copy of an element the user sees, then the visible head, then
     * nothing if the session marks that head to delete. A session copy found first wins even when
     * a delete is also recorded.
     */
    private <E extends GroupElement & Parameterisable & Trackable> E visible(
            CodeGroup<E> group, Session session, Function<Session, ActionContainer<E>> container) {
        if (session != null) {
            // isSeen is tested on the group element the copy replaces, not on the copy, so a copy
            // counts only when its original is in the user's profile and chosen version.
            E inSession = sessionCopy(group, session, container, this::isSeen);
            if (inSession != null) {
                return inSession;
            }
        }
        E head = visibleHead(group);
        // The delete is looked up by the head's code and region version number, so a delete
        // recorded for another version of the same code does not hide this head.
        if (head != null && session != null && container.apply(session).isToDelete(head.getCode(), head.getRegionVersionNumber())) {
            return null;
        }
        return head;
    }

    private <E extends GroupElement & Parameterisable> E visibleHead(CodeGroup<E> group) {
        // Heads are tried in the group's order and the first regional one the user sees wins;
        // isSeen accepts one version number per region, so several heads compete only when several
        // of the code's regions lie in the user's profile.
        for (E head : group.getHeads()) {
            if (isRegional(head) && isSeen(head)) {
                return head;
            }
        }
        // Falls back to the group's own head, which may be null; the caller then gets null.
        return group.getHead();
    }

    private <E extends GroupElement & Parameterisable & Trackable> E inAnyRegion(
            CodeGroup<E> group, Session session, Function<Session, ActionContainer<E>> container) {
        if (session != null) {
            // Every non-head element is accepted, so a changed copy in any region or version
            // counts.
            E inSession = sessionCopy(group, session, container, e -> true);
            if (inSession != null) {
                return inSession;
            }
        }
        for (E head : group.getHeads()) {
            // The first regional head in group order wins, with no visibility check.
            if (isRegional(head)) {
                return head;
            }
        }
        return group.getHead();
    }

    private <E extends GroupElement & Parameterisable & Trackable> E inVersion(CodeGroup<E> group, String regionCode,
            String versionNumber, Session session, Function<Session, ActionContainer<E>> container) {
        // Used to pick both session copies and heads. The element must be regional, match the
        // region code and version number exactly (a null argument matches only a null value), and
        // lie in the user's profile.
        java.util.function.Predicate<E> inVersion = e -> isRegional(e) && Objects.equals(e.getRegionCode(), regionCode)
                && Objects.equals(e.getRegionVersionNumber(), versionNumber) && isInProfile(e.getRegion());
        if (session != null) {
            E inSession = sessionCopy(group, session, container, inVersion);
            if (inSession != null) {
                return inSession;
            }
        }
        for (E head : group.getHeads()) {
            if (inVersion.test(head)) {
                // Only a head found here is checked against the session's deletes; a session copy
                // returned above is never hidden.
                if (session != null && container.apply(session).isToDelete(head.getCode(), head.getRegionVersionNumber())) {
                    return null;
                }
                return head;
            }
        }
        // No global fallback: a code without an element in this region version yields null.
        return null;
    }

    /**
     * A non-head element of the group that the session holds as changed, a regional one before a
     * global one.
     */
    private <E extends GroupElement & Parameterisable & Trackable> E sessionCopy(CodeGroup<E> group, Session session,
            Function<Session, ActionContainer<E>> container, java.util.function.Predicate<E> accepted) {
        // The accessor picks the session's parameter or function actions, so one method serves
        // both caches.
        ActionContainer<E> actions = container.apply(session);
        E global = null;
        for (E e : group.getAll()) {
            // Only non-head elements that pass accepted are looked up in the session's changes.
            if (e.isHead() || !accepted.test(e)) {
                continue;
            }
            // Gives the session's changed copy for that element id, or null when the session does
            // not change it.
            E changed = actions.getToUpdate(e.getElementId());
            if (changed == null) {
                continue;
            }
            // A regional copy ends the search at once. A global copy is kept and returned only if
            // no regional copy follows; with several global copies, the last in getAll order wins.
            if (isRegional(changed)) {
                return changed;
            }
            global = changed;
        }
        return global;
    }

    private boolean isRegional(GroupElement e) {
        // An element with a region but no region version counts as global, and so isSeen lets
        // everyone see it.
        return e.getRegion() != null && e.getRegionVersion() != null;
    }

    /**
     * A global element is seen by everyone; a regional one when its region is in the user's profile
     * and its version is the one of its region the user sees.
     */
    private boolean isSeen(GroupElement e) {
        if (!isRegional(e)) {
            return true;
        }
        RegionDto region = e.getRegion();
        if (!isInProfile(region)) {
            return false;
        }
        // Looked up for each element on each call, by region code, current user name and the
        // region's profile code.
        String version = versionCacheManager.getActiveVersion(region.getCode(), LoginHelper.getCurrentUserName(), region.getProfileCode());
        // A null version (none for this user) never equals a real version number, so the element
        // is then not seen.
        return Objects.equals(version, e.getRegionVersion().getNumber());
    }

    /**
     * Without a chosen profile (e.g. a background job) every profile counts.
     */
    private boolean isInProfile(RegionDto region) {
        String profile = LoginHelper.getCurrentProfileCode();
        // A null region passes too, so an element without a region is never excluded by profile.
        return profile == null || region == null || profile.equals(region.getProfileCode());
    }

    private static <E> void addIfNotNull(List<E> list, E element) {
        if (element != null) {
            list.add(element);
        }
    }
}
