/*
 * Tokenizes the whole text eagerly in the constructor, scanning left to right and choosing each
 * token's kind from its first character; each token keeps the offset where it starts. Whitespace
 * and -- comments produce no token, and the list always ends with an END token at the text's
 * length, which SqlParser's clamped reads depend on.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL text into tokens: words (keywords and bare names), quoted names ([name], "name" or
 * `name`), 'strings', numbers, symbols and ? parameters, ending with an END token. Text it can't
 * read (an unclosed quote, a stray character) is an INVALID token.
 */
public class SqlTokenizer {

    /**
     * END marks the end of the text; INVALID is also the kind SqlParser's current() gives before
     * any read.
     */
    public static final int END = -1;
    public static final int INVALID = 0;
    public static final int WORD = 1;
    public static final int NAME = 2;
    public static final int STRING = 3;
    public static final int NUMBER = 4;
    public static final int SYMBOL = 5;
    public static final int PARAMETER = 6;

    private final String text;
    private final List<Token> tokens = new ArrayList<>();

    public SqlTokenizer(String text) {
        this.text = text;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && text.startsWith("--", i)) {
                // A -- comment runs to the newline, which the next pass skips as whitespace, or to
                // the end of the text.
                i = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i);
            } else if (Character.isLetter(c) || c == '_' || c == '@' && i + 1 < text.length() && Character.isLetter(text.charAt(i + 1))) {
                i++;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '$')) {
                    i++;
                }
                tokens.add(new Token(WORD, text.substring(start, i), start));
            } else if (Character.isDigit(c) || c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                // Digits and dots are taken together, so .5 and 1.2.3 are each one number; an e or
                // E with an optional sign then takes the following digits, so 1e-3 is one token.
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                if (i < text.length() && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    i++;
                    if (i < text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
                        i++;
                    }
                    while (i < text.length() && Character.isDigit(text.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token(NUMBER, text.substring(start, i), start));
            } else if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                StringBuilder value = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < text.length()) {
                    if (text.charAt(i) == close) {
                        // A doubled closing character stands for one of it: 'it''s' reads as it's
                        // and [a]]b] as a]b.
                        if (i + 1 < text.length() && text.charAt(i + 1) == close) {
                            value.append(close);
                            i += 2;
                            continue;
                        }
                        closed = true;
                        i++;
                        break;
                    }
                    value.append(text.charAt(i++));
                }
                // Only ' gives a STRING, while ", ` and [ give a NAME; an unclosed quote keeps the
                // text read so far but becomes INVALID.
                tokens.add(new Token(!closed ? INVALID : c == '\'' ? STRING : NAME, value.toString(), start));
            } else {
                String symbol = String.valueOf(c);
                // At most one two-character operator can match at i, and it wins over its first
                // character alone.
                for (String two : new String[] { "<>", "<=", ">=", "!=", "||" }) {
                    if (text.startsWith(two, i)) {
                        symbol = two;
                    }
                }
                i += symbol.length();
                // ? is a parameter; a character outside the listed set, such as #, becomes a
                // one-character INVALID token.
                int type = "()[],.;*+-/%=<>!|@".indexOf(c) >= 0 || symbol.length() == 2 ? SYMBOL : c == '?' ? PARAMETER : INVALID;
                tokens.add(new Token(type, symbol, start));
            }
        }
        tokens.add(new Token(END, "", text.length()));
    }

    public String getText() {
        return text;
    }

    public List<Token> getTokens() {
        return tokens;
    }

    /**
     * A name as SQL: bare when it is a plain word, else in brackets.
     */
    public static String quote(String name) {
        // Doubles ] the way the tokenizer undoes it, so quote("a]b") gives [a]]b], which reads
        // back as the name a]b; the test is only the pattern, so a keyword-shaped name stays bare.
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : "[" + name.replace("]", "]]") + "]";
    }
}
