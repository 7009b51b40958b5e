/*
 * String helpers for UI text and input cleanup: a three-form word choice by count, a chained
 * builder that joins non-blank parts with separators, phone and card number normalization, city
 * extraction and stripping for addresses, case-insensitive comparisons, list joining, number
 * formatting, dotted IPv4 validation and a character-overlap similarity test. All members are
 * static and share no state beyond three constants. stripOfCity relies on getCityFromAddress, the
 * similarity check relies on clearString, and Builder relies on isEmpty to skip null or blank
 * parts.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class StringUtils {
    /**
     * DecimalFormat pattern for formatDistance: at least one integer digit and at most one
     * fraction digit.
     */
    private final static String DISTANCE_FORMAT = "0.#";
    /**
     * DecimalFormat pattern for formatCommission: at most two fraction digits.
     */
    private static final String COMMISSION_FORMAT = "#.##";
    /**
     * The Tanimoto coefficient must strictly exceed this threshold for two strings to count as
     * similar.
     */
    private static final double TANIMOTO_COEFFICIENT_LIMIT = 0.8;

    /**
     * Picks one of three word forms: index 0 for last digit 1, index 1 for last digits 2 to 4,
     * index 2 otherwise, and counts 10 through 20 always take index 2. For example, 21 has last
     * digit 1 and gives variants[0], 24 gives variants[1] and 13 gives variants[2]; variants needs
     * at least three entries.
     */
    public static String getWordByCount(int count, String[] variants) {
        String result;
        // A negative count gives a negative remainder, which matches no case and falls to
        // variants[2].
        int lastDigit = count % 10;
        if (10 <= count && count <= 20) {
            result = variants[2];
        } else {
            switch (lastDigit) {
                case 1:
                    result = variants[0];
                    break;
                case 2:
                case 3:
                case 4:
                    result = variants[1];
                    break;
                default:
                    result = variants[2];
                    break;
            }
        }

        return result;
    }

    /**
     * Chained builder over one StringBuilder. Each add method skips a null or blank argument
     * through isEmpty and writes its separator only when text is already present, so the result
     * never starts with a separator. For example, adding "a", then "  ", then "b" through
     * addWithCommaAndSpaceIfNotEmpty gives "a, b".
     */
    public static class Builder {
        private StringBuilder mInternalBuilder;

        public Builder() {
            mInternalBuilder = new StringBuilder();
        }

        /**
         * The three private separator helpers return the internal builder rather than this, so the
         * caller can append its text right after the separator.
         */
        private StringBuilder addSemicolonIfNotEmpty() {
            if (mInternalBuilder.length() > 0) {
                mInternalBuilder.append("; ");
            }
            return mInternalBuilder;
        }

        private StringBuilder addNewLineIfNotEmpty() {
            if (mInternalBuilder.length() > 0) {
                mInternalBuilder.append("\n");
            }
            return mInternalBuilder;
        }

        private StringBuilder addCommaANdSpaceIfNotEmpty() {
            if (mInternalBuilder.length() > 0) {
                mInternalBuilder.append(", ");
            }
            return mInternalBuilder;
        }

        /**
         * Formats the Android string resource resId with arg as its single format argument and
         * puts the result on a new line.
         */
        public Builder addLineIfNotEmpty(Context context, int resId, String arg) {
            if (!isEmpty(arg)) {
                addNewLineIfNotEmpty().append(context.getString(resId, arg));
            }
            return this;
        }

        public Builder addWithCommaAndSpaceIfNotEmpty(Context context, int resId, String arg) {
            if (!isEmpty(arg)) {
                addCommaANdSpaceIfNotEmpty().append(context.getString(resId, arg));
            }
            return this;
        }

        public Builder addWithCommaAndSpaceIfNotEmpty(String arg) {
            if (!isEmpty(arg)) {
                addCommaANdSpaceIfNotEmpty().append(arg);
            }
            return this;
        }

        /**
         * Unlike the other line methods, this one appends a newline of its own after the
         * separator. On a non-empty builder the formatted text therefore follows an empty line,
         * and on an empty builder it starts with a newline.
         */
        public Builder addLineIfNotEmpty(String format, String arg) {
            if (!isEmpty(arg)) {
                addNewLineIfNotEmpty().append("\n").append(String.format(format, arg));
            }
            return this;
        }

        public Builder addLineIfNotEmpty(String arg) {
            if (!isEmpty(arg)) {
                addNewLineIfNotEmpty().append(arg);
            }
            return this;
        }

        /**
         * Appends arg as is, with no separator and no blank check.
         */
        public Builder addString(String arg) {
            mInternalBuilder.append(arg);
            return this;
        }

        /**
         * Uppercases only the first character of everything built so far and does nothing when the
         * builder is empty.
         */
        public Builder capitalize() {
            if (mInternalBuilder.length() > 0) {
                mInternalBuilder.replace(0, 1, mInternalBuilder.substring(0, 1).toUpperCase());
            }
            return this;
        }

        /**
         * Uses "; " as the separator, for example "a; b".
         */
        public Builder addSemicolonIfNotEmpty(String arg) {
            if (!isEmpty(arg)) {
                addSemicolonIfNotEmpty().append(arg);
            }
            return this;
        }

        public String build() {
            return mInternalBuilder.toString();
        }
    }

    /**
     * Returns "" for null or empty input; otherwise only the first character is changed, through
     * Character.toUpperCase.
     */
    public static String capitalize(String string) {
        if ((string == null) || (string.length() == 0)) {
            return "";
        }
        StringBuilder builder = new StringBuilder(string);
        builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
        return builder.toString();
    }

    /**
     * Keeps digits, turns each '+' into its URL-encoded form and deletes every other character in
     * place, so i only moves past kept text. Example: "+7 (912) 345-67" becomes "%2B791234567".
     */
    public static String cleanPhoneNumber(String input) {
        StringBuilder resultBuilder = new StringBuilder(input);
        int i = 0;
        while (i < resultBuilder.length()) {
            char currentChar = resultBuilder.charAt(i);
            if (('0' <= currentChar) && (currentChar <= '9')) {
                i++;
                continue;
            }
            if (currentChar == '+') {
                // "+" заменяется его URL-кодом
                resultBuilder.deleteCharAt(i);
                resultBuilder.insert(i, "%2B");
                // Skipping the three inserted characters is required, because otherwise '%' would
                // be read next and deleted as a non-digit.
                i += "%2B".length();
                continue;
            }
            // i is not advanced after a deletion, because the next character has shifted into
            // position i.
            resultBuilder.deleteCharAt(i);
        }
        return resultBuilder.toString();
    }

    /**
     * Same scan as cleanPhoneNumber but without the plus handling, so "+7 (912)" becomes "7912".
     */
    public static String cleanPhoneNumberWithoutPlus(String input) {
        StringBuilder resultBuilder = new StringBuilder(input);
        int i = 0;
        while (i < resultBuilder.length()) {
            char currentChar = resultBuilder.charAt(i);
            if (('0' <= currentChar) && (currentChar <= '9')) {
                i++;
            } else {
                resultBuilder.deleteCharAt(i);
            }
        }
        return resultBuilder.toString();
    }

    /**
     * Returns the text before the first comma, or the whole string when there is no comma. For
     * example, "Kazan, Lenina 5" gives "Kazan".
     */
    public static String extractCity(String addressString) {
        int firstCommaIndex = addressString.indexOf(",");
        return firstCommaIndex >= 0 ? addressString.substring(0, firstCommaIndex) : addressString;
    }

    /**
     * Whitespace-only text also counts as empty, so "  " gives true.
     */
    public static boolean isEmpty(String text) {
        return (text == null) || (text.trim().length() == 0);
    }

    public static boolean isTextViewEmpty(TextView textView) {
        return (textView == null) || isEmpty(textView.getText().toString());
    }

    /**
     * Each caption is followed by a newline, including the last one; an empty list gives "".
     */
    public static String toAddressesString(List<Address> addresses) {
        StringBuilder addrBuilder = new StringBuilder();
        for (Address curAddress : addresses) {
            addrBuilder.append(curAddress.getCaption());
            addrBuilder.append("\n");
        }
        return addrBuilder.toString();
    }

    /**
     * Accepts a comma as the decimal separator, so "3,5" gives 3.5. An empty string or any parse
     * failure yields defaultValue. text must be non-null, since equals is called on it.
     */
    public static double parseDouble(String text, double defaultValue) {
        double result = defaultValue;
        if (!text.equals("")) {
            try {
                result = Double.valueOf(text.replace(",", "."));
            } catch (Throwable e) {
            }
        }
        return result;
    }

    /**
     * Удаляет из адреса часть, относящуюся к городу (в скобках), если она присутствует.
     *
     * @param address адрес, из которого нужно убрать городскую часть, если она присутствует.
     * @return адрес без указания города
     */
    public static String stripOfCity(String address) {
        // A null or empty address yields null rather than the input.
        String result = null;
        if (address != null && address.length() > 0) {
            String city = getCityFromAddress(address);
            if (city != null) {
                // Example: "Lenina 1 (Kazan), 2" has city "(Kazan)", which first gives "Lenina 1 ,
                // 2" and then "Lenina 1, 2". replace removes every occurrence of the bracketed
                // text, not only the last one.
                result = address.replace(city, "").replaceAll("\\s?,", ","); //после удаления города могут появиться лишние пробелы перед знаками препинания
            } else {
                result = address;
            }
        }
        return result;
    }

    /**
     * @param address строка, из которой надо попробовать достать часть, относящуюся к городу.
     * @return часть адреса в последних скобках, являющаяся названием города, или null.
     */
    public static String getCityFromAddress(String address) {
        String result = null;
        if (address != null && address.length() > 0) {
            try {
                if (address.contains(")")) {
                    int openBracketCount = 0;
                    int openBracketPos = 0;
                    int closeBracketPos = 0;
                    // Walks backward from the end, counting ')' up and '(' down. closeBracketPos
                    // keeps the last ')' in the string, openBracketPos keeps the most recent '(',
                    // and the walk stops once the counts balance. For example, "Lenina (Kazan
                    // (center))" yields "(Kazan (center))". Index 0 is never examined, so a group
                    // that opens at the first character is not found.
                    for (int i = address.length() - 1; i > 0; i--) {
                        char c = address.charAt(i);
                        if (c == ')') {
                            openBracketCount++;
                            if (closeBracketPos == 0) {
                                closeBracketPos = i;
                            }
                        } else if (c == '(') {
                            openBracketCount--;
                            openBracketPos = i;
                            if (openBracketCount == 0) {
                                break;
                            }
                        }
                    }
                    // Unbalanced brackets leave the count non-zero, and a '(' that was never
                    // reached leaves openBracketPos at 0; either case gives null. The returned
                    // substring includes both brackets.
                    if (openBracketCount == 0 && openBracketPos != 0) {
                        result = address.substring(openBracketPos, closeBracketPos + 1);
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Compares lowercased copies using the default locale; both arguments must be non-null.
     */
    public static boolean equalsIgnoreCase(String str1, String str2) {
        return str1.toLowerCase().equals(str2.toLowerCase());
    }

    /**
     * Linear scan that returns on the first case-insensitive match.
     */
    public static boolean containsIgnoreCase(Set<String> set, String someStr) {
        for (String curStr : set) {
            if (StringUtils.equalsIgnoreCase(curStr, someStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Собирает строку из элементов списка, разделенных указанным разделителем
     *
     * @param strings список строк, которые нужно соединить разделителем
     * @param delim   разделитель
     * @return строка, полученная объединением строк из массива разделителем.
     */
    public static String joinWith(List<String> strings, String delim) {
        // Example: ["a","b","c"] joined with "-" gives "a-b-c"; a single element is returned as
        // is.
        StringBuilder builder = new StringBuilder();
        String result;
        if (strings.size() == 0) {
            result = "";
        } else if (strings.size() == 1) {
            result = strings.get(0);
        } else {
            builder.append(strings.get(0));
            for (int i = 1; i < strings.size(); i++) {
                builder.append(delim);
                builder.append(strings.get(i));
            }
            result = builder.toString();
        }

        return result;
    }

    /**
     * Собирает строку из элементов массива, разделяет их указанным разделителем и оборачивает в разделитель с двух сторон
     *
     * @param strings список строк, из которых нужно собрать одну.
     * @param delim   разделитель
     */
    public static String joinWithWrap(List<String> strings, String delim) {
        // Example: ["a","b"] with "/" gives "/a/b/"; an empty list gives the delimiter twice.
        return delim + joinWith(strings, delim) + delim;
    }

    public static boolean startsWithIgnoreCase(String str1, String str2) {
        return str1.toLowerCase().startsWith(str2.toLowerCase());
    }

    /**
     * Удаляет тире, которыми разделяется номер карты, чтобы получить чистую строку для сравнения
     *
     * @param cardNumber исходный номер карты с тире
     * @return очищенный номер карты
     */
    public static String cleanCardNumber(String cardNumber) {
        // Removes only hyphens, so "4111-1111" gives "41111111" and any spaces remain.
        return cardNumber.replaceAll("\\-", "");
    }

    public static boolean containsWithIgnoreCase(String inMe, String what) {
        return inMe.toLowerCase().contains(what.toLowerCase());
    }

    /**
     * Сравнивает маску карты вида 4111-****-****-1111 с реальным номером 4111111111111111
     *
     * @param cardMask маска карты
     * @param card     настоящий номер карты
     * @return true, если в маске правильно указаны первые и последние цифры.
     */
    public static boolean matchCardNumbers(String cardMask, String card) {
        boolean result;
        // Splitting on runs of non-digits leaves the digit groups, so "4111-****-****-1111" gives
        // ["4111","1111"]. A mask that starts with non-digits yields a leading empty string:
        // "****1111" gives ["","1111"], and the empty prefix always matches.
        List<String> detailedMask = Arrays.asList(cardMask.split("[^\\d]+"));
        // A mask with three or more digit groups is never accepted.
        if (detailedMask.size() > 2) {
            result = false;
        } else if (detailedMask.size() == 2) {
            result = card.startsWith(detailedMask.get(0)) && card.endsWith(detailedMask.get(1));
        } else {
            // With one group, for example "4111****" giving ["4111"], the card matches if it
            // starts or ends with that group.
            result = card.startsWith(detailedMask.get(0)) || card.endsWith(detailedMask.get(0));
        }
        return result;
    }

    /**
     * At most two fraction digits, rounded half-even, with the default locale's decimal separator:
     * 12.0 gives "12" and 12.5 gives "12.5".
     */
    public static String formatCommission(double commission) {
        DecimalFormat formatter = new DecimalFormat(COMMISSION_FORMAT);
        return formatter.format(commission);
    }

    /**
     * Formats with the customization's float format, then parses the result back with the comma
     * swapped for a dot to drop a zero fraction. If the format yields "150,00", the result is
     * "150"; a result such as "12,50" is kept as formatted.
     */
    public static String formatBonusForPromoCode(double bonus) {
        String result = String.format(Customization.getFloatFormat(), bonus);
        Double check = Double.valueOf(result.replaceAll(",", "\\."));
        if (check % 1.0 == 0.0) {
            result = String.valueOf(check.intValue());
        }
        return result;
    }

    public static boolean isValid(final String ip) {
        Pattern pattern = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
        return pattern.matcher(ip).matches();
    }

    /**
     * Clears both strings, counts the characters of str2, repeats included, that occur anywhere in
     * str1, and computes common / (len1 + len2 - common). Example: "Lenina" vs "Lenin" has 5
     * common characters, and 5 / (6 + 5 - 5) = 0.83 > 0.8 gives true.
     */
    public static boolean checkStringsSimilarity(String str1, String str2) {
        boolean result = false;
        // Null or empty input is never similar.
        if (str1 != null && str2 != null && !str1.isEmpty() && !str2.isEmpty() ) {
            str1 = clearString(str1);
            str2 = clearString(str2);
            int countCommonChar = 0;

            char[] arr2 = str2.toCharArray();
            for (char c : arr2) {
                if (str1.indexOf(c) >= 0) {
                    countCommonChar++;
                }
            }

            // коэффициент Танимото
            double Tc = (double) countCommonChar / (str1.length() + str2.length() - countCommonChar);

            if (Tc > TANIMOTO_COEFFICIENT_LIMIT) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Removes every digit before lowercasing and trimming, so "12 Lenina" gives "lenina".
     */
    private static String clearString(String str) {
        return str.replaceAll("\\d", "").toLowerCase().trim();
    }

    /**
     * True when str1 is similar to at least one set element; the loop still checks every element.
     */
    public static boolean checkContainingByTanimoto(String str1, Set<String> set1) {
        boolean result = false;
        for (String str2 : set1) {
            if (checkStringsSimilarity(str1, str2)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Rounds half-even to one fraction digit with the locale's separator: 3.14 gives "3.1" and 5.0
     * gives "5".
     */
    public static String formatDistance(double distanceInKm) {
        DecimalFormat formatter = new DecimalFormat(DISTANCE_FORMAT);
        return formatter.format(distanceInKm);
    }
}
