package pl.dormezo.mpp.imports.user;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.dormezo.mpp.imports.ImportStatus;
import pl.dormezo.mpp.mp.api.dto.authorization.SystemUser;
import pl.dormezo.mpp.mp.service.user.UserManagementService;

/**
 * Klasa zbiorcza dla importów użytkowników.
 * Przekazuje każdego użytkownika kolejnym elementom łańcucha, aż któryś go skonsumuje.
 */
public class UsersImportChain {

	//1. usu≈Ñ powielone loginy
	private final RemoveDuplicatesElement.RemoveDuplicateLogins duplicateLogins = new RemoveDuplicatesElement.RemoveDuplicateLogins();
	
	//2. usu≈Ñ powielone emaile
	private final RemoveDuplicatesElement.RemoveDuplicateEmails duplicateEmails = new RemoveDuplicatesElement.RemoveDuplicateEmails();
	
	//3. sprawd≈∫ czy emaile przypadkiem ju≈º nie sƒÖ u≈ºywane
	private final UsedEmailsCheck emailsCheck;
	
	//4. sprawd≈∫ czy u≈ºytkownik nie istnieje
	private final NewUsersImporter newUsers;
	
	//5. nadpisz istniejƒÖcych u≈ºytkownik√≥w
	private final ModifiedUsersImporter modifiedUsers;
	
	//6. pozosta≈ÇƒÖ niepotrzebne u≈ºytkownik√≥w
	private final UserImportChainElement unchangedUsers = UserImportChainElement.newAlwaysConsumes();
	
	/**
	 * Elements in the order they see each user. The order decides which element consumes it.
	 */
	private final List<UserImportChainElement> chainList;
	private final Predicate<SystemUser> chainPredicate;
	
	public UsersImportChain(UserManagementService userService) {
		// Each element fetches its own snapshot of persisted users when the chain is built. Users
		// saved during the import are not seen by later checks.
		emailsCheck = new UsedEmailsCheck(userService.getUsers());
		newUsers = new NewUsersImporter(userService);
		modifiedUsers = new ModifiedUsersImporter(userService); 
		// Validators come first, then creation, then update, then the catch-all. Predicates.or
		// stops at the first element whose apply returns true, so each user is consumed by exactly
		// one element.
		chainList = Lists.newArrayList(duplicateLogins, duplicateEmails, emailsCheck, newUsers, modifiedUsers, unchangedUsers);
		chainPredicate = Predicates.or(chainList);
	}
	
	public void processNext(SystemUser user) {
		chainPredicate.apply(user);
	}
	
	/**
	 * Only the validating elements append results. The others contribute empty lists.
	 */
	public List<ImportStatus.FileImportStatus> getAllStatuses() {
		List<ImportStatus.FileImportStatus> ret = new ArrayList<ImportStatus.FileImportStatus>();
		for (UserImportChainElement c:chainList) {
			ret.addAll(c.getImportResults());
		}
		return ret;
	}
	
	/**
	 * Covers only the three validating elements. Rows failing with an exception are counted by the
	 * importer instead.
	 */
	public int getRejectedCount() {
		return duplicateLogins.getConsumedCount() +
			   duplicateEmails.getConsumedCount() +
			   emailsCheck.getConsumedCount();
	}
	
	public int getNewUsersCount() {
		return newUsers.getConsumedCount();
	}
	
	public int getModifiedUsersCount() {
		return modifiedUsers.getConsumedCount();
	}
	
	public int getUnchangedUsersCount() {
		return unchangedUsers.getConsumedCount();
	}

    /**
     * Import u≈ºytkownik√≥w z przekazanej kolekcji
     */
    public void importUsers(Iterable<SystemUser> systemUsers) {
        for (SystemUser u:systemUsers) {
            processNext(u);
        }
    }

    /**
	 * Element karuzeli. Mo≈ºe konsumowaƒá obiekty, a tak≈ºe co≈õ tam zrobiƒá.
	 * Jeśli zwróci null, obiekt zostanie skonsumowany.
	 * Je≈õli zwr√≥ci obiekt, ten obiekt zostanie podany do innych element√≥w karuzeli.
	 */
	public static abstract class UserImportChainElement implements Predicate<SystemUser> {
		/**
		 * Ze wzglƒôd√≥w praktycznych; n-ta karuzela zjada sobie resztƒô
		 */
		public static UserImportChainElement newAlwaysConsumes() {
			// Consumes everything that reaches it, so no user leaves the chain unconsumed and it
			// counts the unchanged ones.
			return new UserImportChainElement() {
				@Override
				public SystemUser process(SystemUser input) {
					return null;
				}
			};
		}
		
		private final List<ImportStatus.FileImportStatus> importResults = new ArrayList<ImportStatus.FileImportStatus>();
		private final List<SystemUser> consumedUsers = new ArrayList<SystemUser>();
		
		public List<SystemUser> getConsumedUsers() { return Collections.unmodifiableList(consumedUsers); }
		public int getConsumedCount() { return consumedUsers.size(); }
		public List<ImportStatus.FileImportStatus> getImportResults() { return importResults; }
		/**
		 * null == skonsumowano
		 */
		protected abstract SystemUser process(SystemUser input);
		
		protected final void appendResult(ImportStatus.FileImportStatus fis) {
			importResults.add(fis);
		}
		
		@Override
		public final boolean apply(SystemUser input) {
			// A null result from process means consumed. The original input, not null, is
			// recorded.
			boolean wasConsumed = process(input) == null;
			if (wasConsumed) {
			    consumedUsers.add(input);
            }
			return wasConsumed;
		}
	}
	
}
