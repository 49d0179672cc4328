package VelroRia;

/**
 * Matches text against a pattern where * stands for any text, in any case.
 */
public class WildcardMatcher {

    public static boolean matches(String text, String pattern) {
        if (text == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder("(?is)");
        // Limit -1 keeps the empty part after a trailing *, so it still yields ".*".
        for (String part : pattern.split("\\*", -1)) {
            regex.append(java.util.regex.Pattern.quote(part)).append(".*");
        }
        // Cuts the last ".*", so the pattern has to cover the whole text.
        return text.matches(regex.substring(0, regex.length() - 2));
    }
}
