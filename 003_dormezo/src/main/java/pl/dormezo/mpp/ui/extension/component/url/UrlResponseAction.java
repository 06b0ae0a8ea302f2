package pl.dormezo.mpp.ui.extension.component.url;

/**
 * PRINT shows the response in a dialog; labels and visibility actions require PARSE.
 */
public enum UrlResponseAction {
    PRINT, PARSE
}
