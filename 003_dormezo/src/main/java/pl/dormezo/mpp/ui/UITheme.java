/*
 * Holds static UI constants: theme and title names, theme image resources, a read-only map from
 * theme names to images, and nested CSS style names with a skin enum. All members are static and
 * both classes have private constructors, so nothing is instantiated. Image paths are
 * ThemeResource paths, which Vaadin resolves relative to the active theme folder rather than the
 * classpath, so each file must exist under the theme in use.
 */
package pl.dormezo.mpp.ui;

import com.vaadin.server.ThemeResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UITheme {
    /**
     * Theme name as a plain string; it is a compile-time constant, so classes that read it keep
     * the old value until they are recompiled.
     */
    public static final String THEME_NAME = "dormezo";
    /**
     * Title text kept next to the theme name; like every String constant here it is inlined at
     * compile time.
     */
    public static final String APPLICATION_TITLE = "HYPERON";
    /**
     * Each ThemeResource is created once at class load, and the same instance is shared by every
     * caller and session.
     */
    public static final ThemeResource MPP_START_LOGO = new ThemeResource("img/hyperon-logo-start-screen.png");
    public static final ThemeResource ICON_USER = new ThemeResource("img/user.png");
    public static final ThemeResource FOOTER_LOGO = new ThemeResource("img/footer-logo.png");
    public static final ThemeResource VERSION = new ThemeResource("img/wersje.png");
    public static final ThemeResource POWERED_BY_DORMEZO = new ThemeResource("img/powered_by_dormezo.png");
    public static final ThemeResource BUTTON_HOME_ICO = new ThemeResource("img/home_iko.png");
    /**
     * Images for the top-view buttons live in their own img/topView subfolder.
     */
    public static final ThemeResource BUTTON_PARAM = new ThemeResource("img/topView/parametry.png");
    public static final ThemeResource BUTTON_HOUSE = new ThemeResource("img/topView/majatek.png");
    public static final ThemeResource BUTTON_HEART = new ThemeResource("img/topView/zycie.png");
    public static final ThemeResource BUTTON_VERSIONS = new ThemeResource("img/topView/publikacje.png");
    public static final ThemeResource BUTTON_SYMULACJA = new ThemeResource("img/topView/symulacja.png");
    public static final ThemeResource BUTTON_DICT = new ThemeResource("img/topView/slownik.png");

    /**
     * Accordion arrows, kept in img/accordion; ICON_ARROW_RIGHT further down is a different file
     * under img/icons.
     */
    public static final ThemeResource ARROW_RIGHT = new ThemeResource("img/accordion/arrow_right.png");
    public static final ThemeResource ARROW_DOWN  = new ThemeResource("img/accordion/arrow_down.png");

    /**
     * Same folder as the arrows; the names MAXIMIZE and MINIMAZE map to the arrow_out and arrow_in
     * images respectively.
     */
    public static final ThemeResource MAXIMIZE = new ThemeResource("img/accordion/arrow_out.png");
    public static final ThemeResource MINIMAZE = new ThemeResource("img/accordion/arrow_in.png");

    /**
     * General-purpose icons, all under img/icons; the constant name does not always match the file
     * name, for example ICON_TRANSMIT_SPECIAL points at transmit_error.png and ICON_HOME at
     * house.png.
     */
    public static final ThemeResource ICON_CROSS = new ThemeResource("img/icons/cross.png");
    public static final ThemeResource ICON_ADD = new ThemeResource("img/icons/add.png");
    public static final ThemeResource ICON_DELETE = new ThemeResource("img/icons/delete.png");
    public static final ThemeResource ICON_BULLET_STAR = new ThemeResource("img/icons/bullet_star.png");
    public static final ThemeResource ICON_PENCIL = new ThemeResource("img/icons/pencil.png");
    public static final ThemeResource ICON_TICK = new ThemeResource("img/icons/tick.png");
    public static final ThemeResource ICON_TEXT_LIST_BULLETS = new ThemeResource("img/icons/text_list_bullets.png");
    public static final ThemeResource ICON_BULLET_BLUE = new ThemeResource("img/icons/bullet_blue.png");
    public static final ThemeResource ICON_BULLET_BLACK = new ThemeResource("img/icons/bullet_black.png");
    public static final ThemeResource ICON_BULLET_RED = new ThemeResource("img/icons/bullet_red.png");
    public static final ThemeResource ICON_BULLET_YELLOW = new ThemeResource("img/icons/bullet_yellow.png");
    public static final ThemeResource ICON_BULLET_GREEN = new ThemeResource("img/icons/bullet_green.png");
    public static final ThemeResource ICON_BULLET_WHITE = new ThemeResource("img/icons/bullet_white.png");
    public static final ThemeResource ICON_BULLET_YELLOW_GREEN = new ThemeResource("img/icons/bullet_yellow_green.png");
    public static final ThemeResource ICON_LOCK_EDIT = new ThemeResource("img/icons/lock_edit.png");
    public static final ThemeResource ICON_PAGE = new ThemeResource("img/icons/page.png");
    public static final ThemeResource ICON_PAGE_SAVE = new ThemeResource("img/icons/page_save.png");
    public static final ThemeResource ICON_UNDO = new ThemeResource("img/icons/arrow_undo.png");
    public static final ThemeResource ICON_FOLDER_PAGE = new ThemeResource("img/icons/folder_page.png");
    public static final ThemeResource ICON_CHART_LINE = new ThemeResource("img/icons/chart_line.png");
    public static final ThemeResource ICON_COG = new ThemeResource("img/icons/cog.png");
    public static final ThemeResource ICON_TABLE = new ThemeResource("img/icons/table.png");
    public static final ThemeResource ICON_MAGNIFIER = new ThemeResource("img/icons/magnifier.png");
    public static final ThemeResource ICON_FOLDER_ADD = new ThemeResource("img/icons/folder_add.png");
    public static final ThemeResource ICON_BULLET_GO = new ThemeResource("img/icons/bullet_go.png");
    public static final ThemeResource ICON_LOCK = new ThemeResource("img/icons/lock.png");
    public static final ThemeResource ICON_TRANSMIT = new ThemeResource("img/icons/transmit.png");
    public static final ThemeResource ICON_TRANSMIT_BLUE = new ThemeResource("img/icons/transmit_blue.png");
    public static final ThemeResource ICON_TRANSMIT_SPECIAL = new ThemeResource("img/icons/transmit_error.png");
    public static final ThemeResource ICON_PAGE_COPY = new ThemeResource("img/icons/page_white_copy.png");
    /**
     * These two are SVG files, unlike the PNG images around them, so renaming or converting them
     * means changing the extension here too.
     */
    public static final ThemeResource ICON_ICON_NOT_FOUND = new ThemeResource("img/icons/iconNotFound.svg");
    public static final ThemeResource ICON_NULL_ICON = new ThemeResource("img/icons/nullIcon.svg");
    public static final ThemeResource ICON_CANCEL = new ThemeResource("img/icons/cancel.png");
    public static final ThemeResource ICON_ARROW_RIGHT = new ThemeResource("img/icons/arrow_right.png");
    public static final ThemeResource ICON_TAG_BLUE = new ThemeResource("img/icons/tag_blue.png");
    public static final ThemeResource ICON_TABLE_GEAR = new ThemeResource("img/icons/table_gear.png");
    public static final ThemeResource ICON_TABLE_SAVE = new ThemeResource("img/icons/table_save.png");
    public static final ThemeResource ICON_HOME = new ThemeResource("img/icons/house.png");
    public static final ThemeResource ICON_LINK_EDIT = new ThemeResource("img/icons/link_edit.png");

    /**
     * Assigned exactly once, in the static block below, which runs after all the image constants
     * above because static initializers execute in textual order.
     */
    public static final Map<String, ThemeResource> RHINO_THEME_MODE;

    static {
        // Filled as a local map and exposed only through the unmodifiable wrapper, so no reference
        // to the mutable map escapes.
        HashMap<String, ThemeResource> tmpThemes = new HashMap<>();

        // 30 entries; each key equals the base file name of its image under img/aceeditor_themes,
        // e.g. key monokai maps to monokai.png, and a lookup with an unknown name returns null.
        tmpThemes.put("ambiance", new ThemeResource("img/aceeditor_themes/ambiance.png"));
        tmpThemes.put("chrome", new ThemeResource("img/aceeditor_themes/chrome.png"));
        tmpThemes.put("clouds", new ThemeResource("img/aceeditor_themes/clouds.png"));
        tmpThemes.put("clouds_midnight", new ThemeResource("img/aceeditor_themes/clouds_midnight.png"));
        tmpThemes.put("cobalt", new ThemeResource("img/aceeditor_themes/cobalt.png"));
        tmpThemes.put("crimson_editor", new ThemeResource("img/aceeditor_themes/crimson_editor.png"));
        tmpThemes.put("dawn", new ThemeResource("img/aceeditor_themes/dawn.png"));
        tmpThemes.put("dreamweaver", new ThemeResource("img/aceeditor_themes/dreamweaver.png"));
        tmpThemes.put("eclipse", new ThemeResource("img/aceeditor_themes/eclipse.png"));
        tmpThemes.put("github", new ThemeResource("img/aceeditor_themes/github.png"));
        tmpThemes.put("idle_fingers", new ThemeResource("img/aceeditor_themes/idle_fingers.png"));
        tmpThemes.put("katzenmilch", new ThemeResource("img/aceeditor_themes/katzenmilch.png"));
        tmpThemes.put("kuroir", new ThemeResource("img/aceeditor_themes/kuroir.png"));
        tmpThemes.put("merbivore", new ThemeResource("img/aceeditor_themes/merbivore.png"));
        tmpThemes.put("merbivore_soft", new ThemeResource("img/aceeditor_themes/merbivore_soft.png"));
        tmpThemes.put("mono_industrial", new ThemeResource("img/aceeditor_themes/mono_industrial.png"));
        tmpThemes.put("monokai", new ThemeResource("img/aceeditor_themes/monokai.png"));
        tmpThemes.put("pastel_on_dark", new ThemeResource("img/aceeditor_themes/pastel_on_dark.png"));
        tmpThemes.put("solarized_dark", new ThemeResource("img/aceeditor_themes/solarized_dark.png"));
        tmpThemes.put("solarized_light", new ThemeResource("img/aceeditor_themes/solarized_light.png"));
        tmpThemes.put("terminal", new ThemeResource("img/aceeditor_themes/terminal.png"));
        tmpThemes.put("textmate", new ThemeResource("img/aceeditor_themes/textmate.png"));
        tmpThemes.put("tomorrow", new ThemeResource("img/aceeditor_themes/tomorrow.png"));
        tmpThemes.put("tomorrow_night", new ThemeResource("img/aceeditor_themes/tomorrow_night.png"));
        tmpThemes.put("tomorrow_night_blue", new ThemeResource("img/aceeditor_themes/tomorrow_night_blue.png"));
        tmpThemes.put("tomorrow_night_bright", new ThemeResource("img/aceeditor_themes/tomorrow_night_bright.png"));
        tmpThemes.put("tomorrow_night_eighties", new ThemeResource("img/aceeditor_themes/tomorrow_night_eighties.png"));
        tmpThemes.put("twilight", new ThemeResource("img/aceeditor_themes/twilight.png"));
        tmpThemes.put("vibrant_ink", new ThemeResource("img/aceeditor_themes/vibrant_ink.png"));
        tmpThemes.put("xcode", new ThemeResource("img/aceeditor_themes/xcode.png"));

        // Callers get a read-only view: put, remove or clear on it throw
        // UnsupportedOperationException. HashMap iteration order is unspecified, so any list built
        // by iterating this map comes out in no particular order.
        RHINO_THEME_MODE = Collections.unmodifiableMap(tmpThemes);
    }


    /**
     * Private so the constants holder cannot be instantiated.
     */
    private UITheme() {
    }

    /**
     * Style-name strings grouped apart from the image resources; every field is a compile-time
     * constant, inlined into referencing classes.
     */
    public static class CSS {
        /**
         * Each value is the literal style name text; the field names are upper-case Java aliases
         * and do not always follow the value's casing or hyphenation, e.g. LOGGED_OUT_VIEW is
         * loggedOutView while TREE_MENU is tree-menu.
         */
        public static final String LOGINVIEW = "loginview";
        public static final String LOGGED_OUT_VIEW = "loggedOutView";
        public static final String HEADER_LOGO = "header-logo";
        public static final String POWERED_BY_DORMEZO = "poweredByDormezo";
        public static final String BUILD_VERSION = "build-version";
        public static final String TREE_MENU = "tree-menu";
        public static final String TITLE = "title";
        public static final String BOLD_FONT = "boldLabel";
        public static final String ICON_BUTTON = "iconButton";
        public static final String FULL_WIDTH = "full-width";
        public static final String THIN_MARGIN = "thinMargin";
        public static final String PANEL_NO_BORDER = "light";
        public static final String SCROLLBARS_VISIBLE = "scrollsVisible";
        public static final String INVALID_VALUE = "invalidValue";
        public static final String TOP_VIEW_BUTTON = "top-view-button";
        public static final String TOP_VIEW_BUTTON_WINDOW = "top-view-button_window";
        /**
         * Built from TOP_VIEW_BUTTON_WINDOW, giving top-view-button_window_selected; still a
         * constant expression, so it is inlined like the others.
         */
        public static final String TOP_VIEW_BUTTON_WINDOW_SELECTED = TOP_VIEW_BUTTON_WINDOW + "_selected";
        public static final String CATEGORY_ELEMENT = "categoryElement";
        public static final String EDITOR_ALIGN_WITH_LABEL = "editorAlignWithLabel";

        /**
         * Skin names whose toString adds a prefix; name() and valueOf still use the bare constant
         * name.
         */
        public enum SKINS {
            DEFAULT,
            BLUE,
            RED,
            GREEN,
            BLACK,
            MAGENTA,
            GRAPHITE,
            OLIVE,
            GOLD;

            /**
             * Static field shared by all constants; enum static fields are initialized after the
             * constants themselves, so it must not be read from an enum constructor or constant
             * initializer.
             */
            private static String prefix = "skins-";

            /**
             * Example: GOLD.toString() returns skins-GOLD while GOLD.name() stays GOLD, so
             * Enum.valueOf with the toString text would fail.
             */
            @Override
            public String toString() {
                return prefix + super.toString();
            }
        }

        /**
         * Private so CSS serves only as a namespace for constants.
         */
        private CSS() {
        }
    }
}
