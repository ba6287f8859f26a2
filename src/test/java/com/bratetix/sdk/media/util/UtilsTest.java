/*
 * Checks three helpers: Utils' HMAC-SHA256 signature, ErrorCodes' texts for error numbers, and
 * BratetixUri's query parsing. The texts come from the Robolectric application's resources.
 */
package com.bratetix.sdk.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void qoeSignatureIsHmacSha256() {
        // RFC 4231 test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                Utils.generateHmacSHA256("Jefe", "what do ya want for nothing?"));
    }

    @Test
    public void errorMessagesForDialogs() {
        Context context = RuntimeEnvironment.getApplication();
        ErrorCodes codes = ErrorCodes.getInstance(context);
        // The HTTP status appears in the text for -8404.
        assertEquals("The server answered with HTTP status 404.", codes.getErrorString(-8404));
        // VideoView formats -8683 with a duration text
        assertEquals("This content can be played again in 1m 30s.",
                String.format(codes.getErrorString(-8683), Utils.stringForTime("d", "h", "m", "s", 90000)));
        // The error number itself is put into the text for -1.
        assertEquals("An error occurred while playing (-1).", codes.getErrorString(-1));
    }

    @Test
    public void returnUrlIsLeftEncodedForTheCaller() {
        BratetixUri uri = BratetixUri.parse("page://download?url=x&ret_url=http%3A%2F%2Fa%3Fb%3D1%2B2#top");
        // getQueryParameter gives the value still percent-encoded, so the caller decodes it
        // itself.
        assertEquals("http%3A%2F%2Fa%3Fb%3D1%2B2", uri.getQueryParameter("ret_url"));
        // The text after "#" is a fragment and not a query parameter, so no parameter named "top"
        // is found.
        assertNull(uri.getQueryParameter("top"));
    }
}
