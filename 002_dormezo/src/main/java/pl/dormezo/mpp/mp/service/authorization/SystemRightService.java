package pl.dormezo.mpp.mp.service.authorization;

import java.util.List;
import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.authorization.SystemRightDto;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemRole;

public interface SystemRightService {

	/**
     * @return all existing rights
     */
    List<SystemRightDto> getRights();

    void delete(Integer rightId);

    /**
     * primaryRole is the set of roles the right had before. Roles in it that are absent from the
     * DTO lose the right, and roles listed in the DTO gain it.
     */
    void save(SystemRightDto rightDto, Set<SystemRole> primaryRole);

    /**
     * With a null idToSkip every right counts. Otherwise the right with that id is excluded, so an
     * edited right does not clash with its own code.
     */
    boolean isCodeUsed(String code, Integer idToSkip);

    /**
     * Returns codes of access controlling rights of logged in user with given direction of
     * operations (read/write)
     *
     * @param write pass true to get only write rights
     */
    Set<String> findAllControllingAccess(boolean write);

    /**
     * When new category entity is added we must create corresponding rights as well.
     *
     * @param categoryName unique Category code
     */
    void addCategoryAccessRights(String categoryName);

    /**
     * When category entity is updated, we need to change rights codes to keep access to this entity.
     *
     * @param previousCode   previous category code
     * @param categoryName   new code
     */
    void changeCategoryAccessRights(String previousCode, String categoryName);

    /**
     * just remove rights
     *
     * @param previousCode category code
     */
    void deleteCategoryAccessRights(String previousCode);

    void importRight(SystemRightDto right);

    /**
     * Renames the PROD_R_ and PROD_W_ rights from previousCode to the new code.
     */
    void changeProfileRights(String previousCode, String categoryName);

    void addProfileRights(String categoryName);

    /**
     * just remove rights
     *
     * @param code profile code
     */
    void deleteProfileAccessRights(String code);

	/**
	 * True only when both the PROD_R_ and PROD_W_ rights exist for the code.
	 */
	boolean isRightsForProfile(String categoryCode);	
}
