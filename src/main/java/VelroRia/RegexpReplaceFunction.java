/*
 * Implements REGEXP_REPLACE over a value, a pattern and up to four optional arguments: replacement
 * text, 1-based start position, occurrence and match-type letters. The value is normalized, and
 * the result is null when either the value or the pattern is empty. escapeReplacement turns the
 * replacement into java.util.regex.Matcher syntax, and parseFlags turns the match-type letters
 * into Pattern flags. evaluate then copies the text before the start position unchanged and
 * replaces every match after it, or only the chosen occurrence.
 */
package VelroRia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpReplaceFunction extends ScalarFunction
{
    public RegexpReplaceFunction()
    {
        super("REGEXP_REPLACE", 12, 2, 6);
    }

    @Override
    public Object evaluate(EvalContext ec, Object[] arguments) throws Exception
    {
        checkArguments(arguments);

        String value = StringUtil.normalize(Values.asString(arguments[0], (String)null));
        final String pattern = Values.asString(arguments[1], (String)null);
        if ((StringUtil.isEmpty(value)) || (StringUtil.isEmpty(pattern)))
        {
            return null;
        }

        // Defaults: matches are deleted, matching starts at position 1, occurrence 0 means every
        // match, and no flags are set.
        String replace = "";
        int pos = 1;
        int occurrence = 0;
        int flags = 0;
        int n = arguments.length;
        if ((n > 2) && (!isNull(arguments[2])))
        {
            replace = escapeReplacement(Values.asString(arguments[2], ""));
        }
        if ((n > 3) && (!isNull(arguments[3])))
        {
            pos = Values.asInt(arguments[3], 1);
        }
        if ((n > 4) && (!isNull(arguments[4])))
        {
            occurrence = Values.asInt(arguments[4], 0);
        }
        if ((n > 5) && (!isNull(arguments[5])))
        {
            String match_type = Values.asString(arguments[5], "c");
            flags = parseFlags(match_type);
        }

        StringBuffer sb = new StringBuffer();

        // Valid positions run from 1 to length + 1. For example, with "abcabc", position 4 keeps
        // "abc" as the prefix and matches only the last "abc", position 7 matches against the
        // empty string, and 0 or 8 throws.
        if (pos >= 1 && pos - 1 <= value.length())
        {
            if (pos > 1) 
            {
                sb.append(value, 0, pos - 1);
                value = value.substring(pos - 1);
            }

            java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern, flags);
            Matcher m = p.matcher(value);
            int found = 0;
            while(m.find())
            {
                found++;

                // For example, with "a-b-c", pattern "-", replacement "+" and occurrence 2, the
                // first "-" is written back unchanged, the second is replaced and the loop breaks,
                // so the result is "a-b+c". A negative occurrence never matches a count, so
                // nothing is replaced.
                if ((0 == occurrence) || (found == occurrence))
                {
                    m.appendReplacement(sb, replace);

                    if (occurrence > 0)
                    {                  
                        // Ends looping after the selected occurrence of match is replaced.
                        break; 
                    }
                }
                else
                {
                    // Skipped matches are written back through quoteReplacement, so "$" or "\" in
                    // the matched text stays literal.
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                }
            }
            // Appends everything after the last appended match, which after the break includes any
            // later matches left untouched.
            m.appendTail(sb);
        } else {
            // Error
            throw Messages.error("Function",Messages.get("Position is out of range for the expression."));
        }

        return sb.toString();
    }

    /**
     * Converts the replacement text into the replacement syntax of java.util.regex.Matcher.
     */
    private String escapeReplacement(String replace)
    {
        if (StringUtil.isEmpty(replace))
        {
            return replace;
        }

        StringBuilder buf = new StringBuilder();
        int len = replace.length();
        for (int i = 0; i < len; i++)
        {
            char ch = replace.charAt(i);
            // Characters 1 to 9 become group references, for example char 0x03 becomes "$3".
            if (ch >= 1 && ch <= 9)
            {
                // Transforms:
                    // char 0x08 to $8
                    // char 0x01 to $1
                    // etc
                buf.append('$').append((char)(('0' + ch)));
                continue;
            }
            else if (ch == '\\' && (i + 1) < len)
            {
                int nextCh = replace.charAt(i + 1);
                i++; // consume 
                switch (nextCh)
                {
                    case '\\': // \\ -> \\
                        // Two backslashes in the output are read by Matcher as one literal
                        // backslash, so a doubled backslash in the input yields a single one.
                        buf.append("\\\\");
                        continue;

                    case 'r':  // \r -> 0x0d
                        buf.append('\r');
                        continue;

                    case 'n': // \n -> 0x0a
                        buf.append('\n');
                        continue;

                    case 't': // \t -> 0x09
                        buf.append('\t');
                        continue;

                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    // "\0" becomes "$0", which Matcher reads as the whole match.
                    case '9': // \1 -> $1
                        buf.append('$').append((char)nextCh);
                        continue;

                    default: // unknown character keeps an escaped backslash
                        // For example, "\q" becomes a backslash pair followed by "q", which
                        // Matcher writes out as the literal text "\q".
                        buf.append("\\\\").append((char)nextCh);
                        continue;
                }
            }
            else if (ch == '$')
            {
                // Dollar is special character, so escape it
                buf.append("\\$");
                continue;
            }

            // everything else is as-is
            buf.append(ch);
        }

        return buf.toString();
    }

    private int parseFlags(String match_type) throws QueryException
    {   
        // evaluate passes "c" as its fallback, so null only arrives from other callers.
        if (match_type == null)
        {
            return 0;
        }

        int flags = 0;
        // Letters combine and nothing removes a flag once set. For example, "in" gives
        // CASE_INSENSITIVE | DOTALL, and "ic" stays case-insensitive because 'c' adds no flag.
        for (int idx = 0; idx < match_type.length(); ++idx)
        {
            char ch = match_type.charAt(idx);
            switch (ch)
            {
                case 'i':
                    flags = flags | java.util.regex.Pattern.CASE_INSENSITIVE;
                    break;
                case 'c':
                    break;
                case 'x':
                    flags = flags | java.util.regex.Pattern.COMMENTS;                    
                    break;
                case 'n':
                    flags = flags | java.util.regex.Pattern.DOTALL;
                    break;
                case 'm':
                    flags = flags | java.util.regex.Pattern.MULTILINE;
                    break;
                default:
                    // Any other letter, including an upper-case one, rejects the whole match type
                    // with an error naming that character.
                    throw Messages.error("Function", Messages.format("Invalid match type character: '{0}'. Valid characters are 'c', 'i', 'm', 'n', 'x'.", "" + ch));
            }
        }

        return flags;
    }
}
