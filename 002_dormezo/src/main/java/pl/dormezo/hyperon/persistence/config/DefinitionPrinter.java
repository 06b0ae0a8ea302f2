/*
 * Turns a BundleDef into the text form of a context definition. One of two factories fixes the
 * bundle and the layout. print then walks the entities in bundle order; printEntity builds each
 * header and brace block, and printAttribute builds one attribute from its optional parts. Every
 * identifier goes through name, which leaves plain identifiers bare and backquotes the rest. Every
 * free text goes through text, and both share quote for escaping.
 */
package pl.dormezo.hyperon.persistence.config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import pl.dormezo.hyperon.persistence.dao.TupleDef;
import pl.dormezo.hyperon.persistence.model.def.AttributeDef;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.model.def.EntityDef;

/**
 * Writes a context definition as text, the form {@link DefinitionParser} reads back:
 *
 * <pre>
 * entity Policy root table POLICY "The policy" {
 *     number : string "Policy number" column POL_NO binding DB_COLUMN
 *     risks  : Risk[] binding YES
 *     status : string suggest statusProvider "{\"values\":\"A,B\"}"
 * }
 * </pre>
 *
 * An entity is "entity", its name, "root" for the context itself, "table" and the table it is
 * stored in, its description, and its attributes in braces. An attribute is its name, ':', its type
 * ("[]" marks a collection), its description, then "column", "binding" and "suggest" (provider and
 * settings) where set. Names that are not plain identifiers are written in backquotes; texts are
 * written in double quotes with '\' escaping '"', '\' and line breaks. The standard form puts one
 * entity on a line, attributes separated by ';'; the pretty form puts each attribute on its own
 * line, aligned.
 */
public final class DefinitionPrinter {

    /**
     * A name that matches this whole pattern is written bare: risks stays risks, while risk-code
     * or 2nd becomes `risk-code` or `2nd`.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");
    private static final String INDENT = "    ";

    private final BundleDef def;
    private final boolean pretty;

    private DefinitionPrinter(BundleDef def, boolean pretty) {
        this.def = def;
        this.pretty = pretty;
    }

    /**
     * One attribute a line, aligned, entities separated by an empty line.
     */
    public static DefinitionPrinter prettyPrinter(BundleDef def) {
        return new DefinitionPrinter(def, true);
    }

    /**
     * One entity a line.
     */
    public static DefinitionPrinter standardPrinter(BundleDef def) {
        return new DefinitionPrinter(def, false);
    }

    public String print() {
        List<String> blocks = new ArrayList<>();
        for (EntityDef entity : def.getEntities()) {
            blocks.add(printEntity(entity));
        }
        // Pretty blocks are separated by a blank line and standard ones by a single line break; a
        // bundle without entities gives the empty string.
        return String.join(pretty ? "\n\n" : "\n", blocks);
    }

    private String printEntity(EntityDef entity) {
        StringBuilder sb = new StringBuilder("entity ").append(name(entity.getName()));
        if (entity.isRoot()) {
            sb.append(" root");
        }
        // The lookup is quiet, so an entity without a table simply gets no table clause instead of
        // an exception.
        TupleDef tuple = def.getTupleDef(entity.getName(), true);
        if (tuple != null) {
            sb.append(" table ").append(name(tuple.getTableName()));
        }
        if (entity.getDescription() != null) {
            sb.append(' ').append(text(entity.getDescription()));
        }
        sb.append(" {");

        List<AttributeDef> attributes = entity.getAttributes();
        int nameWidth = 0;
        int typeWidth = 0;
        // Widths are measured on the written forms, backquotes and "[]" included, so quoted names
        // still line up; for example, the names no and risks give nameWidth 5.
        for (AttributeDef attr : attributes) {
            nameWidth = Math.max(nameWidth, name(attr.getName()).length());
            typeWidth = Math.max(typeWidth, type(attr).length());
        }
        List<String> lines = new ArrayList<>();
        for (AttributeDef attr : attributes) {
            // The standard form passes width 0, which makes pad return its input unchanged.
            lines.add(printAttribute(attr, pretty ? nameWidth : 0, pretty ? typeWidth : 0));
        }
        if (pretty) {
            for (String line : lines) {
                sb.append('\n').append(INDENT).append(line);
            }
            // In pretty form the closing brace always goes on its own line, so an entity with no
            // attributes prints as its header, a brace, a line break and a brace.
            sb.append('\n');
        } else if (!lines.isEmpty()) {
            sb.append(' ').append(String.join("; ", lines)).append(' ');
        }
        return sb.append('}').toString();
    }

    private String printAttribute(AttributeDef attr, int nameWidth, int typeWidth) {
        List<String> parts = new ArrayList<>();
        // Name and type are padded to the column widths, so in pretty form the colons and the
        // parts after the type align across the entity.
        parts.add(pad(name(attr.getName()), nameWidth) + " : " + pad(type(attr), typeWidth));
        if (attr.getDescription() != null) {
            parts.add(text(attr.getDescription()));
        }
        if (attr.getColumn() != null) {
            parts.add("column " + name(attr.getColumn()));
        }
        if (attr.getBinding() != null) {
            parts.add("binding " + name(attr.getBinding()));
        }
        if (attr.getValueProvider() != null) {
            // Settings are printed only together with a provider; settings on an attribute that
            // has no provider are not written.
            parts.add("suggest " + name(attr.getValueProvider())
                    + (attr.getValueProviderSettings() == null ? "" : " " + text(attr.getValueProviderSettings())));
        }
        // The trim drops type padding left at the end when nothing follows the type; for example,
        // "no : number " with typeWidth 7 becomes "no : number".
        return String.join(" ", parts).trim();
    }

    private static String type(AttributeDef attr) {
        return name(attr.getType()) + (attr.isCollection() ? "[]" : "");
    }

    private static String pad(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    static String name(String name) {
        if (name != null && IDENTIFIER.matcher(name).matches()) {
            return name;
        }
        // String.valueOf turns a null name into the text null, which does not match the pattern
        // and is written as `null`.
        return quote(String.valueOf(name), '`');
    }

    static String text(String text) {
        return quote(text, '"');
    }

    /**
     * Each character is copied, except that the quote character and backslash get a leading
     * backslash and tab is written as \t alongside \n and \r. For example, the text say "hi"
     * becomes "say \"hi\"".
     */
    private static String quote(String s, char quote) {
        StringBuilder sb = new StringBuilder().append(quote);
        for (char c : s.toCharArray()) {
            if (c == quote || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else {
                sb.append(c);
            }
        }
        return sb.append(quote).toString();
    }
}
