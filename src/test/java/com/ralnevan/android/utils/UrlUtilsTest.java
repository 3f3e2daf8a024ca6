/*
 * Checks that UrlUtils.parseUrl reads both the query and the fragment into one Bundle, decoding
 * percent escapes and '+' as a space, with the fragment's value kept when a key appears in both.
 */
package com.ralnevan.android.utils;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

    @Test
    public void readsQueryAndFragmentDecodedWithTheFragmentWinning() {
        Bundle b = UrlUtils.parseUrl("ngcommand://ralnevan/session?user_id=7&please_login&oauth_token=a%2Bb+c"
                + "#user_id=8&bad=50%&&app_info=%7B%7D");
        assertEquals("8", b.getString("user_id"));
        // A key without '=' is stored with an empty value.
        assertEquals("", b.getString("please_login"));
        assertEquals("a+b c", b.getString("oauth_token"));
        // A '%' without two hex digits is left as it is and does not fail the parse.
        assertEquals("50%", b.getString("bad"));
        assertEquals("{}", b.getString("app_info"));
        // Five keys: user_id is counted once, and the empty piece between "&&" adds none.
        assertEquals(5, b.size());
    }
}
