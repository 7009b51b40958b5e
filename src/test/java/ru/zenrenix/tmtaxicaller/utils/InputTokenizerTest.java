/*
 * Checks how InputTokenizer.splitToStreetWithCityAndHouseTokens divides typed text into street or
 * city tokens and a house token. It uses the default street prefixes and one custom prefix set.
 */
package ru.zenrenix.tmtaxicaller.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/** Splitting the typed address into street/city tokens and a house. */
public class InputTokenizerTest
{
    @Test
    public void streetPrefixDroppedAndHouseSplitFromStreet()
    {
        InputTokenizer.SplitResult result =
                new InputTokenizer().splitToStreetWithCityAndHouseTokens("ул. Ленина12а");
        // With default prefixes, "ул." is dropped, and "Ленина12а" is split where the digits
        // begin: street "Ленина", house "12а".
        assertEquals(Collections.singletonList("Ленина"), result.getStreetAndCityTokens());
        assertEquals("12а", result.getHouseToken());
    }

    @Test
    public void firstTokenIsNeverTheHouse()
    {
        InputTokenizer tokenizer = new InputTokenizer();
        // Replaces the prefix set with just "street", which removes "Street" in the input below
        // despite the capital letter.
        tokenizer.setStreetPrefixes(new HashSet<>(Arrays.asList("street")));
        InputTokenizer.SplitResult result = tokenizer.splitToStreetWithCityAndHouseTokens("8 Marta Street");
        // "8" stays a street token because it comes first, and the house token is the empty
        // string.
        assertEquals(Arrays.asList("8", "Marta"), result.getStreetAndCityTokens());
        assertEquals("", result.getHouseToken());
    }
}
