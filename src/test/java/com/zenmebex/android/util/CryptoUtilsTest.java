/*
 * Checks the hex output of hmacSha256 against a fixed key, message and expected digest.
 */
package com.zenmebex.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoUtilsTest {

    @Test public void givesRfc4231Case2() throws Exception {
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                CryptoUtils.hmacSha256("what do ya want for nothing?", "Jefe"));
    }
}
