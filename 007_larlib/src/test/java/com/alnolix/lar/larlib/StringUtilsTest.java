package com.alnolix.lar.larlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void expirationEndsOnTheLastDayOfItsMonth() {
        // the day of the month that the test runs on must not move a short month
        assertEquals("240229", StringUtils.extractExpiration("4111111111111111=2402201"));
        assertEquals("250228", StringUtils.extractExpiration("4111111111111111D2502201"));
        assertEquals("250430", StringUtils.extractExpiration("4111111111111111=2504"));
        assertEquals("271231", StringUtils.extractExpiration("4111111111111111=2712"));
    }
}
