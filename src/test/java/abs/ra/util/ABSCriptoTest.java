/*
 * Round-trip checks, under Robolectric, for the app's password helper and its AES-256 text helper.
 */
package abs.ra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Passwords are stored and sent encrypted; what is encrypted decrypts to itself. */
@RunWith(RobolectricTestRunner.class)
public class ABSCriptoTest {

    @Test
    public void passwordDecryptsToItself() throws Exception {
        String encrypted = ABSCripto.encryptPassword("Secret#42");
        // Only checks that the output differs from the input; the exact ciphertext is not pinned.
        assertNotEquals("Secret#42", encrypted);
        assertEquals("Secret#42", ABSCripto.decryptPassword(encrypted));
        // Empty input encrypts to an empty string, not to a ciphertext.
        assertEquals("", ABSCripto.encryptPassword(""));
    }

    @Test
    public void passwordsStayReadableAfterADecryptWithOtherParameters() throws Exception {
        String stored = ABSCripto.encryptPassword("Secret#42");
        // A decrypt with a different setup must not change later results: the same password must
        // encrypt to the same text as before, and the stored text must still decrypt.
        ABSCripto.decryptPasswordReInitCipher("", "PBEWithMD5AndDES", new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 1000);
        assertEquals(stored, ABSCripto.encryptPassword("Secret#42"));
        assertEquals("Secret#42", ABSCripto.decryptPassword(stored));
    }

    @Test
    public void aes256TextDecryptsToItself() throws Exception {
        String encrypted = AESCripto.encryptAES256("DRIVER1");
        assertNotEquals("DRIVER1", encrypted);
        assertEquals("DRIVER1", AESCripto.decryptAES256(encrypted));
    }
}
