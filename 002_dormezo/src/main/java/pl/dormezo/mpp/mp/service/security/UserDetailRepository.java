/*
 * Spring Security UserDetailsService, registered under the bean name userDetailsService, that
 * loads a user by login. It reads the JPA user through UserManagementDao and converts it with the
 * simple DTO conversion. It then pairs that user with the entry UsersCacheManager holds for the
 * same login to build an MppUserDetails. The lookup runs in one transaction.
 */
package pl.dormezo.mpp.mp.service.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.cache.users.UsersCacheManager;
import pl.dormezo.mpp.dao.user.UserManagementDao;
import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.user.SystemUserConverter;

@Component(value = "userDetailsService")
public class UserDetailRepository implements UserDetailsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserDetailRepository.class);
    private UserManagementDao usersManagementDao;
    private UsersCacheManager userCache;

    private SystemUserConverter userConverter;

    @Autowired
    public UserDetailRepository(UserManagementDao usersManagementDao, UsersCacheManager userCache) {
        this.usersManagementDao = usersManagementDao;
        this.userCache = userCache;

        // The converter is built here with new, so only the DAO and the cache manager come from
        // Spring.
        this.userConverter = new SystemUserConverter();
    }

    @Override
    @Transactional
    public MppUserDetails loadUserByUsername(String login) throws UsernameNotFoundException {
        LOGGER.trace("enter loadUserByUsername(login={})", login);
        SystemUserJPA u = usersManagementDao.findByLogin(login);
        // An unknown login becomes a UsernameNotFoundException that carries the login, as the
        // UserDetailsService contract expects.
        if (u == null) {
            throw new UsernameNotFoundException(login);
        }

        SystemUser user = userConverter.toDtoSimple(u);
        // A null cache entry is passed through as is; MppUserDetails then reports no authorities
        // and no rights.
        return new MppUserDetails(user, userCache.getUserCacheEntry(login));
    }
}
