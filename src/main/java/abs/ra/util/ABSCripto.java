package abs.ra.util;

import abs.ra.RaLog;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class ABSCripto {

    // Define needed password CRYPTO algorithm
    private static final String PWD_ALGO_KEY_FACTORY = "PBEWithMD5AndDES";
    private static final String PWD_ALGO_CIPHER = "PBEWithMD5AndDES";
    private static final String PWD_ALGO_INFLATE_CRYPTO_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";

    // Define needed password CRYPTO parameters
    private static final String PWD_PBE_PASSWORD = "PASSWORD";
    private static final byte[] PWD_PBE_SALT = {(byte) 0x28, (byte) 0x9A, (byte) 0x7B, (byte) 0xA8, (byte) 0xF4, (byte) 0x4E, (byte) 0x3B, (byte) 0x8A};
    private static final int PWD_PBE_COUNT = 542;

    private static ABSCripto absCripto;
    private Cipher pwdEncoderCipher = null;
    private Cipher pwdDecoderCipher = null;

    /**
     * construct the single global ABSCripto instance
     *
     * @return ABSCripto
     * @throws Exception, init of pwdEncoderCipher and pwdDecoderCipher could produce exception within method
     *                    initCipherForPWDInternal.
     */
    public static synchronized ABSCripto getInstance() throws Exception {
        if (absCripto == null) {
            absCripto = new ABSCripto();
            absCripto.initCipherForPWDInternal();
        }
        return absCripto;
    }

    /**
     * Instantiates the configured crypto provider class and registers it.
     */
    private void initCryptoProviderInternal() {
        Provider p = null;

        try {
            @SuppressWarnings("unchecked")
            Class<? extends Provider> c = (Class<? extends Provider>) Class.forName(PWD_ALGO_INFLATE_CRYPTO_PROVIDER_CLASS);
            p = c.getConstructor().newInstance();
        } catch (Exception e) {
            RaLog.e("ABSCripto", "initCryptoProviderInternal", e);
        }
        Security.addProvider(p);
    }

    public static void initCryptoProvider() {
        try {
            ABSCripto.getInstance().initCryptoProviderInternal();
        } catch (Exception e) {
            RaLog.e("ABSCripto", "initCryptoProvider", e);
        }
    }

    public static void initCipherForPWD() throws Exception {
        ABSCripto.getInstance();
    }

    private void initCipherForPWDInternal() throws Exception {
        initCipherForPWDInternal(ABSCripto.PWD_ALGO_CIPHER, ABSCripto.PWD_PBE_SALT, ABSCripto.PWD_PBE_COUNT);
    }

    private void initCipherForPWDInternal(String pwdAlgo, byte[] pwdSalt, int pwdIterationCount) throws Exception {
        char[] password = ABSCripto.PWD_PBE_PASSWORD.toCharArray();
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PWD_ALGO_KEY_FACTORY);
        SecretKey key = keyFactory.generateSecret(pbeKeySpec);

        PBEParameterSpec p = new PBEParameterSpec(pwdSalt, pwdIterationCount);

        pwdEncoderCipher = Cipher.getInstance(pwdAlgo);
        pwdEncoderCipher.init(Cipher.ENCRYPT_MODE, key, p);

        pwdDecoderCipher = Cipher.getInstance(pwdAlgo);
        pwdDecoderCipher.init(Cipher.DECRYPT_MODE, key, p);
    }

    private synchronized String encryptPasswordInternal(String password) throws Exception {

        if (password != null && !"".equals(password)) {
            byte[] utf8 = password.getBytes(StandardCharsets.UTF_8);
            byte[] enc = pwdEncoderCipher.doFinal(utf8);

            // Encode bytes to base64 to get a string
            return Base64.encodeToString(enc, Base64.NO_WRAP);
        } else {
            return "";
        }

    }

    public static String encryptPassword(String inputPassword) throws Exception {
        return ABSCripto.getInstance().encryptPasswordInternal(inputPassword);
    }

    public static String decryptPassword(String inputPassword) throws Exception {
        return ABSCripto.getInstance().decryptPasswordInternal(inputPassword);
    }

    public static String decryptPasswordReInitCipher(String inputPassword, String pwdAlgo, byte[] pwdSalt, int pwdIterationCount) throws Exception {
        ABSCripto instance = ABSCripto.getInstance();
        synchronized (instance) {
            try {
                instance.initCipherForPWDInternal(pwdAlgo, pwdSalt, pwdIterationCount);
                return instance.decryptPasswordInternal(inputPassword);
            } finally {
                instance.initCipherForPWDInternal();
            }
        }
    }

    private synchronized String decryptPasswordInternal(String password) throws Exception {
        byte[] enc;
        if (password == null) {
            return null;
        }
        if ("".equals(password)) {
            return "";
        } else {
            // Decode base64 to get bytes
            enc = Base64.decode(password, Base64.NO_WRAP);

            byte[] utf8 = pwdDecoderCipher.doFinal(enc);

            // Decode using utf-8
            return new String(utf8, StandardCharsets.UTF_8);
        }

    }


}
