/*
 * Singleton provider without a GUI event bus; returning null makes GuiPackNodes skip its refresh
 * event, which suits the REST upload that injects this bean.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.superpack.imports.ServiceProviderImpl;
import pl.dormezo.mpp.ui.bus.EventBus;

@Service
@Qualifier("guiServiceProvider")
public class GuiServiceProviderImpl extends ServiceProviderImpl implements GuiServiceProvider {
	@Override
	public EventBus getEventBus() {
		return null;
	}
}
