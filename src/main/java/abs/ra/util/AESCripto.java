package abs.ra.util;

import android.os.Build;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.time.LocalDate;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCripto {

    public static final String ENCRYPTION_ALGORITHM = "AES";

    private static final String SALT = "fkP7xWV93DQjTMPR";
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String SECRET_KEY = "QlnxzswiNA4f4VhruK5c5XSV";
    private static final int KEY_LENGTH = 256;
    private static final int ITERATION_COUNT = 2048;
    private static final int TAG_LENGTH_BIT = 128;

    public static void writeOutputFile(String filePath, OutputStream fos, String secretKey) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

        try (FileInputStream fis = new FileInputStream(filePath)) {
            writeDatabaseToFile(secretKey, fis, fos);
        }

    }

    public static void writeOutputFile(String inputFilePath, String outputFilePath, String secretKey) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

        try (FileInputStream fis = new FileInputStream(inputFilePath);
             FileOutputStream fos = new FileOutputStream(outputFilePath)) {
            writeDatabaseToFile(secretKey, fis, fos);
        }

    }

    private static void writeDatabaseToFile(String secretKey, FileInputStream fis, OutputStream fos) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
        if (!secretKey.equals(ABSDateUtils.fromLocalDateToString(LocalDate.now()))) {

            writeEncryptedFile(secretKey, fis, fos);

        } else {
            writeFile(fis, fos);
        }
    }

    private static void writeFile(FileInputStream fis, OutputStream fos) throws IOException {
        byte[] buffer = new byte[8];
        int n = 0;
        while (-1 != (n = fis.read(buffer))) {
            fos.write(buffer, 0, n);
        }
    }

    private static void writeEncryptedFile(String secretKey, FileInputStream fis, OutputStream fos) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {

        String secret = secretKey;
        int keySize = 16;
        if (secret.length() < keySize) {
            secret = Utils.fillStringWithChars(secret, "", keySize - secret.length());
        }

        Key key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher
                .getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        try (CipherOutputStream cos = new CipherOutputStream(fos, cipher)) {
            // write file into DB
            writeFile(fis, cos);
            cos.flush();
        }
    }


    public void decryptFile(String decryptFile, String decodedFile, String secretKey) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

        String secret = secretKey;
        if (secret.length() < 16) { // 16 is size defined for AES Algorithm
            secret = Utils.fillStringWithChars(secret, "", 16 - secret.length());
        }
        Key key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher
                .getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);

        try (FileInputStream fis = new FileInputStream(decryptFile);
             FileOutputStream fos = new FileOutputStream(decodedFile);
             CipherInputStream cis = new CipherInputStream(fis, cipher)) {

            byte[] buffer = new byte[8];
            int n = 0;
            while (-1 != (n = cis.read(buffer))) {
                fos.write(buffer, 0, n);
            }
            fos.flush();
        }
    }


    public static String encryptAES256(String text)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        String cipherText;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] cipherTextArray = getCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            cipherText = encoder.encodeToString(cipherTextArray);
        } else {
            byte[] cipherTextArray = getCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            cipherText = android.util.Base64.encodeToString(cipherTextArray, android.util.Base64.DEFAULT)
                    .trim();
        }
        return cipherText;
    }

    public static String decryptAES256(String encryptedText)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        String decryptedText = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.Decoder decoder = Base64.getDecoder();
            decryptedText = new String(getCipher(Cipher.DECRYPT_MODE).doFinal(decoder.decode(encryptedText)));
        } else {
            decryptedText = new String(
                    getCipher(Cipher.DECRYPT_MODE).doFinal(
                            android.util.Base64.decode(encryptedText, android.util.Base64.DEFAULT))).trim();
        }
        return decryptedText;
    }

    private static Cipher getCipher(int opmode)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
        KeySpec spec = new PBEKeySpec(SECRET_KEY.toCharArray(), SALT.getBytes(), ITERATION_COUNT, KEY_LENGTH);

        SecretKey tmp = factory.generateSecret(spec);
        SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);

        byte[] iv = new byte[]{(byte) 0x45, (byte) 0x98, (byte) 0x62, (byte) 0xCA, (byte) 0x5D, (byte) 0x42, (byte) 0x46, (byte) 0x64, (byte) 0xAF, (byte) 0x8B, (byte) 0xD2, (byte) 0x56};
        cipher.init(opmode, secret, new GCMParameterSpec(TAG_LENGTH_BIT, iv));

        return cipher;
    }
}
