/*
 * Turns definition text into a BundleDef in two stages. The Lexer first converts the whole text
 * into a token list that always ends with one EOF token, then the parser walks that list with a
 * position index, reading each entity heading, its body and each attribute in turn. Attribute
 * types are collected while parsing and checked only after every entity has been read, so an
 * attribute may name an entity defined later in the text. Every failure is the persistence
 * exception, carrying the line and column of the token at fault.
 */
package pl.dormezo.hyperon.persistence.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.dormezo.hyperon.persistence.exception.HyperonPersistenceException;
import pl.dormezo.hyperon.persistence.model.def.AttributeDef;
import pl.dormezo.hyperon.persistence.model.def.BundleDef;
import pl.dormezo.hyperon.persistence.model.def.EntityDef;
import pl.dormezo.hyperon.persistence.sandbox.SandboxAttrGmoPersistence;
import pl.dormezo.hyperon.runtime.helper.HyperonConstantsUtil;

/**
 * Reads the context definition text that {@link DefinitionPrinter} writes. Line breaks are plain
 * white space, ';' after an attribute is optional and '#' starts a comment that runs to the end of
 * the line. The description of an attribute, if any, follows its type; "column", "binding" and
 * "suggest" follow in any order. Every attribute type must be an engine type
 * ({@link HyperonConstantsUtil#getTypes()}) or the name of an entity of the text.
 */
public class DefinitionParser {

    /**
     * Keywords match only as unquoted names, so a backtick-quoted word is always read as a name,
     * never as a keyword.
     */
    private static final String ENTITY = "entity";
    private static final String ROOT = "root";
    private static final String TABLE = "table";
    private static final String COLUMN = "column";
    private static final String BINDING = "binding";
    private static final String SUGGEST = "suggest";

    /**
     * Built once in the constructor, so lexing errors are thrown from the constructor, not from
     * parse.
     */
    private final List<Token> tokens;
    /**
     * Index of the next token. next never moves past the final EOF token, so peek always stays in
     * range.
     */
    private int pos;

    public DefinitionParser(String text) {
        this.tokens = new Lexer(text).tokenize();
    }

    /**
     * @throws HyperonPersistenceException for text that is not a valid definition, naming the line
     *                                     and column of the fault
     */
    public BundleDef parse() {
        // Reset so that parse can be called again on the same tokens, each time building a new
        // BundleDef.
        pos = 0;
        BundleDef def = new BundleDef();
        // Keeps the type tokens, not just their text, so the later check can report where an
        // unknown type was written.
        List<Token> typeTokens = new ArrayList<>();
        while (peek().kind != Kind.EOF) {
            Token start = peek();
            expectWord(ENTITY);
            String name = expectName("entity name");
            // A second entity with the same name fails here, pointing at its 'entity' keyword.
            if (def.getEntity(name) != null) {
                throw error(start, "entity " + name + " defined twice");
            }
            boolean root = false;
            String table = null;
            String description = null;
            // Heading words may come in any order. root twice does no harm and a second table
            // replaces the first, but a second description string, or the end of text before '{',
            // falls to the error branch.
            while (!isSymbol(peek(), "{")) {
                Token t = next();
                if (isWord(t, ROOT)) {
                    root = true;
                } else if (isWord(t, TABLE)) {
                    table = expectName("table name");
                } else if (t.kind == Kind.STRING && description == null) {
                    description = t.text;
                } else {
                    throw error(t, "unexpected " + t.describe() + " in the heading of entity " + name);
                }
            }
            expectSymbol("{");
            EntityDef entity = new EntityDef(name, description, root);
            // Attribute names only need to be unique within one entity; the same name in two
            // entities is allowed.
            Set<String> attributeNames = new HashSet<>();
            // A missing '}' surfaces inside parseAttribute as "expected attribute name but found
            // end of text".
            while (!isSymbol(peek(), "}")) {
                Token attrStart = peek();
                AttributeDef attribute = parseAttribute(typeTokens);
                if (!attributeNames.add(attribute.getName())) {
                    throw error(attrStart, "attribute " + attribute.getName() + " defined twice in entity " + name);
                }
                entity.addAttribute(attribute);
            }
            expectSymbol("}");
            // table is null when the heading had none.
            def.addEntity(entity, table);
        }
        for (Token typeToken : typeTokens) {
            // Runs once all entities exist, so either an engine type or any entity of the text
            // passes; for example a type Address is accepted even if entity Address comes later.
            if (def.getEntity(typeToken.text) == null && !HyperonConstantsUtil.getTypes().contains(typeToken.text)) {
                throw error(typeToken, "unknown type " + typeToken.text
                        + ", neither an engine type " + HyperonConstantsUtil.getTypes() + " nor an entity");
            }
        }
        return def;
    }

    /**
     * Reads name ':' type, then an optional '[]', an optional description string, options in any
     * order and an optional ';'.
     */
    private AttributeDef parseAttribute(List<Token> typeTokens) {
        String name = expectName("attribute name");
        expectSymbol(":");
        Token typeToken = peek();
        String type = expectName("attribute type");
        // Recorded before the type is known to be valid; the check waits until the whole text is
        // read.
        typeTokens.add(typeToken);
        boolean collection = false;
        // '[' must be followed directly by ']'; together they mark a collection.
        if (isSymbol(peek(), "[")) {
            next();
            expectSymbol("]");
            collection = true;
        }
        String description = null;
        // A description is taken only straight after the type or the '[]'. A string anywhere else,
        // other than straight after a suggest provider, ends the attribute and then fails as the
        // next attribute's name.
        if (peek().kind == Kind.STRING) {
            description = next().text;
        }
        String column = null;
        String binding = null;
        String provider = null;
        String settings = null;
        // Options may repeat, and a repeated option overwrites the earlier value; through
        // isOption, an attribute named column, binding or suggest still starts the next attribute.
        while (isOption(COLUMN) || isOption(BINDING) || isOption(SUGGEST)) {
            Token option = next();
            if (isWord(option, COLUMN)) {
                column = expectName("column name");
            } else if (isWord(option, BINDING)) {
                Token bindingToken = peek();
                binding = expectName("binding");
                // valueOf failing with IllegalArgumentException is turned into a parse error at
                // the binding token.
                try {
                    SandboxAttrGmoPersistence.valueOf(binding);
                } catch (IllegalArgumentException e) {
                    throw error(bindingToken, "unknown binding " + binding);
                }
            } else {
                provider = expectName("suggested values provider");
                // The settings string is optional and is taken only directly after the provider
                // name.
                if (peek().kind == Kind.STRING) {
                    settings = next().text;
                }
            }
        }
        // Because ';' is optional, attributes may be separated by white space alone.
        if (isSymbol(peek(), ";")) {
            next();
        }
        return new AttributeDef(name, type, collection, description, column, binding, provider, settings);
    }

    /**
     * An option word followed by ':' starts the next attribute instead.
     */
    private boolean isOption(String word) {
        // Looks one token ahead, clamped to the final EOF token so the lookahead never leaves the
        // list. Example: 'column: string' starts an attribute named column, while 'column amount'
        // is the column option.
        return isWord(peek(), word) && !isSymbol(tokens.get(Math.min(pos + 1, tokens.size() - 1)), ":");
    }

    private Token peek() {
        return tokens.get(pos);
    }

    /**
     * Stays on EOF, so repeated reads at the end keep returning it and error messages name the end
     * of text.
     */
    private Token next() {
        Token t = tokens.get(pos);
        if (t.kind != Kind.EOF) {
            pos++;
        }
        return t;
    }

    private void expectWord(String word) {
        Token t = next();
        if (!isWord(t, word)) {
            throw error(t, "expected '" + word + "' but found " + t.describe());
        }
    }

    private String expectName(String what) {
        Token t = next();
        if (t.kind != Kind.NAME) {
            throw error(t, "expected " + what + " but found " + t.describe());
        }
        return t.text;
    }

    private void expectSymbol(String symbol) {
        Token t = next();
        if (!isSymbol(t, symbol)) {
            throw error(t, "expected '" + symbol + "' but found " + t.describe());
        }
    }

    private static boolean isWord(Token t, String word) {
        return t.kind == Kind.NAME && !t.quoted && t.text.equals(word);
    }

    private static boolean isSymbol(Token t, String symbol) {
        return t.kind == Kind.SYMBOL && t.text.equals(symbol);
    }

    private static HyperonPersistenceException error(Token t, String message) {
        return new HyperonPersistenceException("context definition, line " + t.line + ", column " + t.column + ": " + message);
    }

    private enum Kind {
        NAME, STRING, SYMBOL, EOF
    }

    /**
     * line and column are 1-based and point at the token's first character, which for a quoted
     * token is its opening quote.
     */
    private static final class Token {
        final Kind kind;
        final String text;
        final boolean quoted;
        final int line;
        final int column;

        Token(Kind kind, String text, boolean quoted, int line, int column) {
            this.kind = kind;
            this.text = text;
            this.quoted = quoted;
            this.line = line;
            this.column = column;
        }

        /**
         * Wording used in error messages; an empty EOF text is described as "end of text".
         */
        String describe() {
            switch (kind) {
                case EOF:
                    return "end of text";
                case STRING:
                    return "text \"" + text + "\"";
                default:
                    return "'" + text + "'";
            }
        }
    }

    private static final class Lexer {
        private final String text;
        private int i;
        private int line = 1;
        private int lineStart;

        Lexer(String text) {
            // null text is treated as empty, which gives a single EOF token, so parse returns an
            // empty bundle.
            this.text = text == null ? "" : text;
        }

        List<Token> tokenize() {
            List<Token> result = new ArrayList<>();
            while (true) {
                skipBlanks();
                // Taken after blanks are skipped, so it points at the token's first character.
                int column = i - lineStart + 1;
                if (i >= text.length()) {
                    result.add(new Token(Kind.EOF, "", false, line, column));
                    return result;
                }
                char c = text.charAt(i);
                // Names start with a letter, '_' or '$' and go on with letters, digits, '_' or
                // '$'; a leading digit therefore fails as an unexpected character.
                if (isNameStart(c)) {
                    int start = i;
                    while (i < text.length() && isNamePart(text.charAt(i))) {
                        i++;
                    }
                    result.add(new Token(Kind.NAME, text.substring(start, i), false, line, column));
                } else if (c == '`') {
                    result.add(new Token(Kind.NAME, quoted('`', column), true, line, column));
                } else if (c == '"') {
                    result.add(new Token(Kind.STRING, quoted('"', column), true, line, column));
                } else if ("{}[]:;".indexOf(c) >= 0) {
                    result.add(new Token(Kind.SYMBOL, String.valueOf(c), false, line, column));
                    i++;
                } else {
                    throw new HyperonPersistenceException("context definition, line " + line + ", column " + column
                            + ": unexpected character '" + c + "'");
                }
            }
        }

        private void skipBlanks() {
            while (i < text.length()) {
                char c = text.charAt(i);
                // A comment stops before its '\n', so the next pass of the loop still counts that
                // line break.
                if (c == '#') {
                    while (i < text.length() && text.charAt(i) != '\n') {
                        i++;
                    }
                } else if (Character.isWhitespace(c)) {
                    i++;
                    // Only '\n' starts a new line; a '\r' before it is plain white space, so text
                    // with CRLF endings gets the same line numbers.
                    if (c == '\n') {
                        line++;
                        lineStart = i;
                    }
                } else {
                    return;
                }
            }
        }

        /**
         * Reads up to the matching quote and returns the content without the quotes. \n, \r and \t
         * become control characters, and any other escaped character stands for itself, so "a\"b"
         * gives a"b.
         */
        private String quoted(char quote, int column) {
            int startLine = line;
            StringBuilder sb = new StringBuilder();
            i++;
            while (i < text.length()) {
                char c = text.charAt(i++);
                if (c == quote) {
                    return sb.toString();
                }
                // A backslash as the very last character is kept as it is, the loop then ends, and
                // the token is reported as unterminated.
                if (c == '\\' && i < text.length()) {
                    char e = text.charAt(i++);
                    sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
                } else {
                    sb.append(c);
                }
            }
            throw new HyperonPersistenceException("context definition, line " + startLine + ", column " + column
                    + ": unterminated " + (quote == '"' ? "text" : "name"));
        }

        private static boolean isNameStart(char c) {
            return Character.isLetter(c) || c == '_' || c == '$';
        }

        private static boolean isNamePart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$';
        }
    }
}
