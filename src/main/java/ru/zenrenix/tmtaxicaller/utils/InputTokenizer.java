/*
 * Turns a free-text address query into tokens and splits them into street/city words and one house
 * number. tokenize runs a fixed pipeline: delimiters become spaces, numbers are separated from
 * adjacent letters, street prefixes from mStreetPrefixes are dropped, and the string is split on
 * whitespace. The order matters: deleteStreetPrefix rebuilds the string so that a number left
 * after a prefix sits at the start, where the start-anchored insertSpaceAfterFirstNumber can reach
 * it.
 */
package ru.zenrenix.tmtaxicaller.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class InputTokenizer {

    /**
     * Any character that is not a Unicode letter, an ASCII word character or a hyphen counts as a
     * delimiter.
     */
    private static final String DELIMITING_REGEX = "[^\\p{L}\\w\\-]";
    /**
     * E.g. "Ленина5" becomes "Ленина 5"; a digit after whitespace or after another digit is left
     * alone.
     */
    private static final String PRE_NUMBER_SPLIT_REGEX = "([^\\d\\s])(\\d)";
    /**
     * Anchored at the very start of the string, so only a leading number is split, e.g. "12лет"
     * becomes "12 лет".
     */
    private static final String POST_NUMBER_SPLIT_REGEX = "(^\\d+)([^\\d\\s])";
    /**
     * Only the first digit-hyphen pair is split, e.g. "5-а" becomes "5 -а".
     */
    private static final String POST_NUMBER_BEFORE_SCORE_REGEX = "(\\d)(\\-)";

    public static class SplitResult {
        private List<String> mStreetAndCityTokens;
        private String mHouseToken;

        public SplitResult(List<String> streetAndCityTokens, String houseToken) {
            this.mStreetAndCityTokens = streetAndCityTokens;
            this.mHouseToken = houseToken;
        }

        public List<String> getStreetAndCityTokens() {
            return this.mStreetAndCityTokens;
        }

        public String getHouseToken() {
            return this.mHouseToken;
        }
    }

    private Set<String> mStreetPrefixes;

    public InputTokenizer() {
        setStreetPrefixes(getDefaultStreetPrefixes());
    }

    private Set<String> getDefaultStreetPrefixes() {

        String[] streetPrefixes = new String[] { "ул", "улица" };
        return new HashSet<String>(Arrays.asList(streetPrefixes));
    }

    public void setStreetPrefixes(Set<String> streetPrefixes) {
        this.mStreetPrefixes = streetPrefixes;
    }

    public String stripOfDelimitingCharacters(String s) {

        return s.replaceAll(DELIMITING_REGEX, " ");
    }

    public String insertSpaceBeforeNumbers(String s) {
        Pattern pattern = Pattern.compile(PRE_NUMBER_SPLIT_REGEX);

        return pattern.matcher(s).replaceAll("$1 $2");
    }

    public String insertSpaceAfterFirstNumber(String s) {
        Pattern pattern = Pattern.compile(POST_NUMBER_SPLIT_REGEX);

        return pattern.matcher(s).replaceFirst("$1 $2");
    }

    public String insertSpaceAfterNumberBeforeScore(String s) {
        Pattern pattern = Pattern.compile(POST_NUMBER_BEFORE_SCORE_REGEX);

        return pattern.matcher(s).replaceFirst("$1 $2");
    }

    public String deleteStreetPrefix(String s) {

        String[] tokens = s.split("\\s+");
        StringBuilder resultStringBuilder = new StringBuilder();

        for (String token : tokens) {
            if (!StringUtils.containsIgnoreCase(mStreetPrefixes, token)) {
                resultStringBuilder.append(token);
                resultStringBuilder.append(" ");
            }
        }

        return resultStringBuilder.toString();
    }

    /**
     * Needed before the final split: String.split keeps a leading empty token but drops trailing
     * ones, and deleteStreetPrefix leaves a trailing space.
     */
    public String removeLeadingSpaces(String s) {
        return s.replaceAll("^\\s+", "");
    }

    public List<String> tokenize(String inputString) {

        inputString = stripOfDelimitingCharacters(inputString);
        inputString = insertSpaceBeforeNumbers(inputString);
        inputString = insertSpaceAfterNumberBeforeScore(inputString);
        inputString = deleteStreetPrefix(inputString);
        // Example: "ул 12лет" reaches this step as "12лет " once the prefix is dropped, and
        // becomes "12 лет ". The second deleteStreetPrefix removes any prefix exposed by this
        // split.
        inputString = insertSpaceAfterFirstNumber(inputString);
        inputString = deleteStreetPrefix(inputString);
        inputString = removeLeadingSpaces(inputString);

        String[] tokens = inputString.split("\\s+");

        // Arrays.asList gives a fixed-size list: it can be sorted or have elements set, but add
        // and remove throw.
        return Arrays.asList(tokens);
    }

    /**
     * The house token is the first token from index 1 onward that starts with a digit. Index 0 is
     * skipped so a leading number stays in the street part, e.g. [12, лет, 5] gives street [12,
     * лет] and house "5". Tokens after the house are dropped, and the street part is a subList
     * view of tokens.
     */
    public SplitResult splitToStreetWithCityAndHouseTokens(List<String> tokens) {

        if (tokens.size() > 1) {
            for (int i = 1; i < tokens.size(); i++) {
                if (Character.isDigit(tokens.get(i).charAt(0))) {
                    List<String> streetAndCityTokens = tokens.subList(0, i);
                    String houseToken = tokens.get(i);

                    return new SplitResult(streetAndCityTokens, houseToken);
                }
            }
        }

        // No house number was found, so all tokens form the street part and the house token is
        // empty.
        List<String> streetAndCityTokens = tokens;
        String houseToken = "";
        return new SplitResult(streetAndCityTokens, houseToken);

    }

    /**
     * Same split as the list overload, applied to the output of tokenize.
     */
    public SplitResult splitToStreetWithCityAndHouseTokens(String inputString) {

        List<String> tokens = tokenize(inputString);
        if (tokens.size() > 1) {
            for (int i = 1; i < tokens.size(); i++) {
                if (Character.isDigit(tokens.get(i).charAt(0))) {
                    List<String> streetAndCityTokens = tokens.subList(0, i);
                    String houseToken = tokens.get(i);

                    return new SplitResult(streetAndCityTokens, houseToken);
                }
            }
        }

        List<String> streetAndCityTokens = tokens;
        String houseToken = "";
        return new SplitResult(streetAndCityTokens, houseToken);
    }
}
