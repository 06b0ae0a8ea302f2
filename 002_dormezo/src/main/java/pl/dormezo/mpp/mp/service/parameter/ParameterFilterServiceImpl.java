/*
 * Stores and queries saved parameter filters through ParameterFilterDao, and converts entities to
 * DTOs with ParameterFilterConverter. Each public method runs in its own transaction, read-only
 * for listing. save resolves the owner from the DTO's login and returns the id of the saved
 * entity. Listing returns the filters that are global or belong to the logged-in user. Renaming
 * rewrites both the name and the filter text of every filter that carries the old name.
 */
package pl.dormezo.mpp.mp.service.parameter;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.LoginHelper;
import pl.dormezo.mpp.dao.mp.ParameterFilterDao;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.mp.ParameterFilter;
import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.service.converter.ParameterFilterConverter;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

@Service
public class ParameterFilterServiceImpl implements ParameterFilterService {

	private final ParameterFilterDao dao;

	private final UserManagementService userService;

	private final ParameterFilterConverter converter;

	@Autowired
	public ParameterFilterServiceImpl(ParameterFilterDao dao, UserManagementService userService, ParameterFilterConverter converter) {
		this.dao = dao;
		this.userService = userService;
		this.converter = converter;
	}

	@Override
	@Transactional
	public Integer save(ParameterFilterDto dto) {

		// The DTO's id is never read, so every call starts from a new entity instance.
		ParameterFilter filter = new ParameterFilter(dto.getName(), dto.getDescription());

		return toEntity(dto, filter);
	}

	private Integer toEntity(ParameterFilterDto dto, ParameterFilter parameterFilter) {
		parameterFilter.setName(dto.getName());
		parameterFilter.setDescription(dto.getDescription());
		parameterFilter.setFilter(dto.getFilter());
		// The owner is a new SystemUserJPA that has only the id set, taken from the user found by
		// the DTO's owner login.
		SystemUserJPA user = new SystemUserJPA();
		user.setId(userService.getUserByLoginCommonData(dto.getOwner()).getId());
		parameterFilter.setOwner(user);
		parameterFilter.setGlobal(dto.isGlobal());

		dao.save(parameterFilter);
		return parameterFilter.getId();
	}

	@Override
	@Transactional(readOnly = true)
	public Collection<ParameterFilterDto> getAllFilters() {

		// Returns the filters that are global or owned by the current login name.
		return converter.toDto(dao.findGlobalOrMy(LoginHelper.getCurrentUserName()));
	}

	@Override
	@Transactional
	public void delete(ParameterFilterDto dto) {
		dao.delete(dto.getId());
	}

    @Override
    @Transactional
    public void updateParametrizationPinName(String name, String newName) {
        List<ParameterFilter> parameterFilter = findByName(name);
        if (!parameterFilter.isEmpty()){
            update(parameterFilter, newName);
        }
    }

    private List<ParameterFilter> findByName(String name) {
        return dao.findByName(name);
    }

    private void update(List<ParameterFilter> parameterFilter, String newName) {
        for (ParameterFilter singleFilter: parameterFilter){
            String filterValue = singleFilter.getFilter();
            // This has to run before setName, because the old name is read from the entity. For
            // example, a filter named A with text A>1 and A<5 becomes B>1 and B<5 after a rename
            // to B. String.replace matches plain substrings.
            String parameterNameReplaced = filterValue.replace(singleFilter.getName(), newName);
            singleFilter.setFilter(parameterNameReplaced);
            singleFilter.setName(newName);
            dao.save(parameterFilter);
        }
    }
}
