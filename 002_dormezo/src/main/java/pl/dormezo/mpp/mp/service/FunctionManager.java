/*
 * Staging of function edits in the work session. Edits, renames, copies and deletes are recorded
 * as session changes. markFunctionAsHead, detachFromHead and the two revert methods carry out the
 * publish or withdrawal of those changes. All int arguments are function ids.
 */
package pl.dormezo.mpp.mp.service;

import java.util.List;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.region.RegionVersionDto;
import pl.dormezo.mpp.mp.service.util.ProcessProgressListener;

/**
 * Changes of functions made within the current work session: each change is a new non-head copy of
 * the function recorded in the session, which publishing makes the head of its code.
 */
public interface FunctionManager {

    /**
     * @return the cached function with this id, or null
     */
    FunctionDto getFunction(int id);

    /**
     * Saves a new function, or the changes of an existing one, as the session's copy of its code.
     *
     * @return the id of the session's copy
     */
    int createOrUpdateFunction(FunctionDto function);

    /**
     * Saves an imported function unless it equals the function now visible under its code.
     */
    ImportResult importFunction(FunctionDto function);

    /**
     * Gives the function a new code: the new code gets a copy, the old one is marked to delete.
     */
    void changeName(int fid, String newName);

    /**
     * @return whether a function with this code is visible to the user in any region
     */
    boolean isDuplicate(String code);

    /**
     * Whether the current user may change the function; the shown implementation asks the category
     * authorisation service.
     */
    boolean isWriteAccess(FunctionDto function);

    /**
     * Stages a delete in the work session; a copy the session itself holds is withdrawn instead of
     * marked.
     */
    void markFunctionToDelete(int fid);

    /**
     * Applies markFunctionToDelete to each id in list order. In the shown implementation the first
     * failure stops the loop and earlier marks stay.
     */
    void markFunctionsToDelete(List<Integer> fids);

    /**
     * Saves a copy of the function in the given region version, in the work session.
     *
     * @param replaceExisting true: a function of the same code published in that version is the
     *                        base the copy changes; false: the copy is a new function of the version
     */
    void copyToRegionVersion(FunctionDto function, RegionVersionDto version, boolean replaceExisting);

    /**
     * Replaces a regional function by a global one: the regional function is marked to delete and a
     * global copy (of the replacement, if given) is saved.
     */
    void detachRegion(int fid, FunctionDto replacement, ProcessProgressListener listener);

    /**
     * true as soon as one listed function found in the cache has a region version id; ids not in
     * the cache count as unassigned.
     */
    boolean isAnyFunctionWithRegionAssign(List<Integer> fids);

    /**
     * Publish: makes the function the head of its code in its region version.
     */
    void markFunctionAsHead(int fid);

    /**
     * Publish of a delete: the function stops being a head.
     */
    void detachFromHead(int fid);

    /**
     * Withdraws the session's change (create or update) of the function.
     */
    void revertFunctionChange(int fid);

    /**
     * Withdraws the session's delete mark of the function.
     */
    void revertFunctionDelete(int fid);

    /**
     * Reloads the function from the database into the caches.
     */
    void reload(int fid);
}
