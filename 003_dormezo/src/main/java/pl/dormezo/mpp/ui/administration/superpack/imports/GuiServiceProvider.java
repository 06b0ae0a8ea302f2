/*
 * Import service provider that also exposes a GUI event bus, which implementations may return as
 * null.
 */
package pl.dormezo.mpp.ui.administration.superpack.imports;

import pl.dormezo.mpp.superpack.imports.ServiceProvider;
import pl.dormezo.mpp.ui.bus.EventBus;

/**
 * Superpack's import GUI service provider.
 *
 */
public interface GuiServiceProvider extends ServiceProvider {

	EventBus getEventBus();
}
