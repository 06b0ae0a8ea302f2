/*
 * Stand-in for the AceEditor add-on, which no registry here serves: own code written from the calls
 * the UI makes. The colour themes the UI offers (one preview image each in UITheme), plus "kr", which
 * the theme dialog leaves out. Each theme is light or dark; the stand-in editor shows it through the
 * style names it sets (see ace-editor.css).
 */
package org.vaadin.aceeditor;

public enum AceTheme {
    ambiance(true),
    chrome(false),
    clouds(false),
    clouds_midnight(true),
    cobalt(true),
    crimson_editor(false),
    dawn(false),
    dreamweaver(false),
    eclipse(false),
    github(false),
    idle_fingers(true),
    katzenmilch(false),
    kr(true),
    kuroir(false),
    merbivore(true),
    merbivore_soft(true),
    mono_industrial(true),
    monokai(true),
    pastel_on_dark(true),
    solarized_dark(true),
    solarized_light(false),
    terminal(true),
    textmate(false),
    tomorrow(false),
    tomorrow_night(true),
    tomorrow_night_blue(true),
    tomorrow_night_bright(true),
    tomorrow_night_eighties(true),
    twilight(true),
    vibrant_ink(true),
    xcode(false);

    private final boolean dark;

    AceTheme(boolean dark) {
        this.dark = dark;
    }

    boolean isDark() {
        return dark;
    }
}
