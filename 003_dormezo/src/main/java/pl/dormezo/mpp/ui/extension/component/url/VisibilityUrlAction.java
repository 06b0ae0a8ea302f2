package pl.dormezo.mpp.ui.extension.component.url;

/**
 * Url action for visibility checks: once a property is accepted, it forces parsed response
 * handling and turns redirect on, overriding any values the user gave.
 */
public class VisibilityUrlAction extends UrlAction {

    @Override
    public boolean resolveProperty(final String property, final String value) {
        if (super.resolveProperty(removeActionPrefix(property), value)) {
            //visibility response must be parsed
            super.resolveProperty(RESPONSE_PROPERTY, UrlResponseAction.PARSE.toString());
            //visibility url action must redirect
            super.resolveProperty(REDIRECT_PROPERTY, Boolean.TRUE.toString());
            return true;
        }
        return false;
    }
}
