/*
 * Keeps the list of recently shown views, newest first, in the inherited elements collection. A
 * show is recorded only through the EventBusGlobal overload of processRecent, and only for a
 * presenter annotated Recent whose parameters carry an "other" value. An earlier entry for the
 * same element is removed first, so a repeat moves to the front. The list is trimmed to MAX, and
 * getRecent hands back the newest entries in oldest-first order.
 */
package pl.dormezo.mpp.ui.bus;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.dto.worksession.OpenElementDto;
import pl.dormezo.mpp.ui.bus.event.Event;
import pl.dormezo.mpp.ui.bus.event.ShowEventParameters;

public class RecentHistory extends AbstractRecentHistory {


	/**
	 * Trimming runs after each push, so the list holds at most 10 entries once processRecent
	 * returns.
	 */
	public static final int MAX = 10;


	/**
	 * Does nothing; matching entries are instead removed inside isValid.
	 */
	@Override
	protected void removeDuplicatedElementsFromHistory(ShowEventParameters currentEventParameters) {

	}

	@Override
	protected void processRecentBefore(Event event, EventBusGlobal bus, ShowEventParameters params) {
		processRecent(event, bus, params);
	}

	/**
	 * Empty, so a show passed through a plain EventBus is never recorded.
	 */
	@Override
	protected void processRecent(Event event, EventBus bus, ShowEventParameters params) {

	}

	@Override
	protected void processRecent(Event event, EventBusGlobal bus, ShowEventParameters params) {
		if (isRecent(params, event.getType())) {
			elements.push(Event.newRecentShow(params));
			bus.fireEvent(Event.newRecent());
			while (elements.size() > MAX) {
				elements.removeLast();
			}
		}
	}

	/**
	 * The short-circuit order matters: the null check protects isAnnotationPresent, and isValid,
	 * which removes entries, runs only for Recent presenters.
	 */
	private boolean isRecent(ShowEventParameters params, Event.Type type) {
		return
			params.getPresenterClass() != null &&
				params.getPresenterClass().isAnnotationPresent(Recent.class) &&
				isValid(params, type);
	}

	/**
	 * Returns false only when "other" is null. Otherwise it removes the first entry with the same
	 * event type and presenter whose "other" is an OpenElementDto with an equal selected element
	 * name; two null names count as equal. Example: reopening presenter P on element "A" drops the
	 * old P/"A" entry, and the following push puts it at the front.
	 */
	private boolean isValid(ShowEventParameters params, Event.Type type) {
		if (params.getOther() == null) {
			return false;
		}

		Object newObject = params.getOther();
		Class newPresenter = params.getPresenterClass();

		Event toRemove = null;

		for (Event rec : elements) {
			if (rec.getType() == type) {
				Object recObject = ((ShowEventParameters) rec.getParameter()).getOther();
				Class recPresenter = ((ShowEventParameters) rec.getParameter()).getPresenterClass();
				if (recPresenter.equals(newPresenter) && recObject instanceof OpenElementDto && newObject instanceof OpenElementDto) {
					if (StringUtils.equals(((OpenElementDto) recObject).getSelectedElementName(), ((OpenElementDto) newObject).getSelectedElementName())) {
						toRemove = rec;
						break;
					}
				}
			}
		}

		if (toRemove != null) {
			elements.remove(toRemove);
		}

		return true;
	}

	/**
	 * Copies entries from the newest until howMany are taken, then reverses them. Example: entries
	 * [e3, e2, e1] with howMany 2 give [e2, e3]. Because the break is tested after adding, a
	 * howMany of 0 or less still returns one entry when the list is not empty.
	 */
	List<Event> getRecent(int howMany) {
		List<Event> result = new ArrayList<>();
		if (elements.size() == 0) {
			return result;
		}
		int index = 1;
		for (Event aRecent : elements) {
			result.add(aRecent);
			index++;
			if (index > howMany) {
				break;
			}
		}

		// Guava's reverse returns a reversed view backed by result.
		return Lists.reverse(result);
	}


}
