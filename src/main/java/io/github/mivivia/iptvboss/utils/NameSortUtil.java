package io.github.mivivia.iptvboss.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Natural name order for the Layout Editor's A-Z sorting: runs of digits compare by value and
 * text compares without case, so "Ch 2" sorts before "Ch 10".
 */
public class NameSortUtil {

    private NameSortUtil() {
    }

    /**
     * Where a digit run meets text at the same place, numbersFirst puts the number first ("1A"
     * before "A1"); otherwise the text comes first. A name that is a prefix of the other sorts
     * first, and a null name counts as empty.
     */
    public static <T> Comparator<T> comparing(Function<T, String> nameOf, boolean numbersFirst) {
        return (first, second) -> compareNames(nameOf.apply(first), nameOf.apply(second), numbersFirst);
    }

    static int compareNames(String first, String second, boolean numbersFirst) {
        List<Object> parts1 = partsOf(first == null ? "" : first);
        List<Object> parts2 = partsOf(second == null ? "" : second);
        int count = Math.min(parts1.size(), parts2.size());
        for (int i = 0; i < count; i++) {
            Object part1 = parts1.get(i);
            Object part2 = parts2.get(i);
            int cmp;
            if (part1 instanceof java.math.BigInteger number1 && part2 instanceof java.math.BigInteger number2) {
                cmp = number1.compareTo(number2);
            } else if (part1 instanceof String text1 && part2 instanceof String text2) {
                cmp = text1.compareToIgnoreCase(text2);
            } else {
                boolean firstIsNumber = part1 instanceof java.math.BigInteger;
                cmp = firstIsNumber == numbersFirst ? -1 : 1;
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return Integer.compare(parts1.size(), parts2.size());
    }

    /**
     * Removes {...}, (...) and [...] parts and trims, so "{UK} Sky (HD)" gives "Sky".
     */
    public static String removeBracketedPrefixSuffix(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("\\{.*?}", "")
                .replaceAll("\\(.*?\\)", "")
                .replaceAll("\\[.*?]", "")
                .trim();
    }

    private static List<Object> partsOf(String name) {
        List<Object> parts = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= name.length(); i++) {
            if (i == name.length() || Character.isDigit(name.charAt(i)) != Character.isDigit(name.charAt(start))) {
                String part = name.substring(start, i);
                parts.add(Character.isDigit(part.charAt(0)) ? new java.math.BigInteger(part) : part);
                start = i;
            }
        }
        return parts;
    }
}
