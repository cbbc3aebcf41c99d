/*
 * Checks how ClientUtils.buildHeaderForService rewrites caller headers: names starting with X in
 * either case stay as they are, other names get the X-Original- prefix, entries with a null name
 * or value are dropped, and null input gives an empty map.
 */
package com.jalrenor.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClientUtilsTest {

    @Test
    void keepsXHeadersRenamesOthersAndDropsNulls() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Trace", "1");
        headers.put("x-lower", "2");
        headers.put("Accept", "3");
        headers.put("Empty", null);
        headers.put(null, "4");
        assertEquals(Map.of("X-Trace", "1", "x-lower", "2", "X-Original-Accept", "3"), ClientUtils.buildHeaderForService(headers));
        assertEquals(Map.of(), ClientUtils.buildHeaderForService(null));
    }
}
