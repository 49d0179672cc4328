package VelroRia;

import java.util.StringTokenizer;

/**
 * Splits a text at any of its delimiter characters; empty tokens are skipped.
 */
class Tokenizer {

    private StringTokenizer tokens;

    /**
     * start must be called before hasMore or next, which otherwise meet a null tokenizer.
     */
    public void start(String text, String delimiters) {
        tokens = new StringTokenizer(text, delimiters);
    }

    public boolean hasMore() {
        return tokens.hasMoreTokens();
    }

    /**
     * Calling this past the last token throws NoSuchElementException.
     */
    public String next() {
        return tokens.nextToken();
    }
}
