/*
 * Checks three pure helpers with fixed inputs: phone normalisation to +55 form, accent stripping,
 * and whole-hour timestamp differences.
 */
package com.dordaro.securitycare.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pure-Java rules: no Android classes are loaded, so plain JUnit runs them. */
public class RulesTest {

    @Test
    public void phoneNumbersBecomeInternationalByLength() {
        // Punctuation is dropped, a leading 015 or 0 is removed before the area code, and an
        // 8-digit subscriber gets a 9 in front, e.g. +551187654321 gives +5511987654321.
        assertEquals("+5511987654321", PhoneManager.convertToInternational("+55 (11) 98765-4321"));
        assertEquals("+5511987654321", PhoneManager.convertToInternational("01511987654321"));
        assertEquals("+5511987654321", PhoneManager.convertToInternational("+551187654321"));
        assertEquals("+5511987654321", PhoneManager.convertToInternational("011987654321"));
        // +55 numbers without an area code get the DDD placeholder, while bare local numbers only
        // get +55.
        assertEquals("+55DDD987654321", PhoneManager.convertToInternational("+55987654321"));
        assertEquals("+55DDD987654321", PhoneManager.convertToInternational("+5587654321"));
        assertEquals("+55987654321", PhoneManager.convertToInternational("98765-4321"));
        assertEquals("+55987654321", PhoneManager.convertToInternational("8765-4321"));
    }

    @Test
    public void phoneNumbersOfNoKnownShapeBecomeEmpty() {
        // Lengths or prefixes outside the shapes above give an empty string.
        assertEquals("", PhoneManager.convertToInternational("1234567"));
        assertEquals("", PhoneManager.convertToInternational("5511987654321"));
        assertEquals("", PhoneManager.convertToInternational("11987654321"));
        assertEquals("", PhoneManager.convertToInternational("55119876543210"));
        assertEquals("", PhoneManager.convertToInternational("123456789012345"));
    }

    @Test
    public void filterDropsAccentsCedillasAndSpaces() {
        assertEquals("SaoJoaodaBarra", StringFilter.filter("São João da Barra"));
        assertEquals("AcaiGoiania", StringFilter.filter("Açaí Goiânia"));
    }

    @Test
    public void timeStampsCompareInWholeHours() {
        // Differences truncate to whole hours: 5399000 ms is 1 h 29 min 59 s and gives 1. The sign
        // follows first minus second.
        assertEquals(1, Utils.compareTwoTimeStamps(5399000, 0));
        assertEquals(0, Utils.compareTwoTimeStamps(3599999, 0));
        assertEquals(12, Utils.compareTwoTimeStamps(1000 + 12 * 3600000L, 1000));
        assertEquals(-2, Utils.compareTwoTimeStamps(0, 7200000));
    }
}
