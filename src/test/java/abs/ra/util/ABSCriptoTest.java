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
        assertNotEquals("Secret#42", encrypted);
        assertEquals("Secret#42", ABSCripto.decryptPassword(encrypted));
        assertEquals("", ABSCripto.encryptPassword(""));
    }

    @Test
    public void aes256TextDecryptsToItself() throws Exception {
        String encrypted = AESCripto.encryptAES256("DRIVER1");
        assertNotEquals("DRIVER1", encrypted);
        assertEquals("DRIVER1", AESCripto.decryptAES256(encrypted));
    }
}
