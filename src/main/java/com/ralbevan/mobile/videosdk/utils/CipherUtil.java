/*
 * Decrypts protected files and streams into raw bytes or Android Bitmaps. The first byte of a
 * stream picks the scheme. Value 1 means a series of length-prefixed AES chunks, handled by
 * aesDecode. Value 2 means a header line that decodeString decrypts into a repeating XOR key for
 * the rest of the stream. readSecString does this dispatch, and getDecodeBitmap opens a file, runs
 * it through readSecString and hands the bytes to BitmapFactory. Key, salt (used as the IV) and
 * algorithm names come either from explicit arguments or from the CipherInfoGetter set through
 * init, which the overloads without key arguments need first.
 */
package com.ralbevan.mobile.videosdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherUtil {
    public static final String TAG = "CipherUtil";
    /**
     * Set only by init and null until then; while it is null, the overloads that read it return
     * null without touching the stream.
     */
    public static CipherInfoGetter sCipherInfoGetter;
    /**
     * Values of the first byte of an encrypted stream, which select the scheme in readSecString.
     */
    public static final int SEC_AES = 1;
    public static final int SEC_OR = 2;


    public static void init(CipherInfoGetter cipherInfoGetter) {
        sCipherInfoGetter = cipherInfoGetter;
    }

    /**
     * Returns null if init has not run, the file is missing, reading or decryption fails, or the
     * bytes are not a decodable image, since BitmapFactory returns null in that case.
     */
    public static Bitmap getDecodeBitmap(String path) {
        if (sCipherInfoGetter == null) {
            return null;
        }
        FileInputStream inputStream = null;
        File file = new File(path);

        try {
            inputStream = new FileInputStream(file);
            byte[] bytes = readSecString(sCipherInfoGetter.getSecMethod(),
                    sCipherInfoGetter.getSecKeys(),
                    sCipherInfoGetter.getCipherMethod(),
                    sCipherInfoGetter.getSecSalt(),
                    inputStream);
            if (null != bytes) {
                int length = bytes.length;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, length);
                return bitmap;
            }
        } catch (FileNotFoundException e) {
            Log.i(TAG, "getDecodeBitmap:" + e.getMessage());
        } catch (IOException e) {
            Log.i(TAG, "getDecodeBitmap:" + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Same as the overload above, but takes the key material as arguments, so it works without
     * init.
     */
    public static Bitmap getDecodeBitmap(String secMethod, byte[] sk, String cipherMethod, byte[] salt, String path) {
        FileInputStream inputStream = null;
        File file = new File(path);

        try {
            inputStream = new FileInputStream(file);
            byte[] bytes = readSecString(secMethod, sk, cipherMethod, salt, inputStream);
            if (null != bytes) {
                int length = bytes.length;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, length);
                return bitmap;
            }
        } catch (FileNotFoundException e) {
            Log.i(TAG, "getDecodeBitmap:" + e.getMessage());
        } catch (IOException e) {
            Log.i(TAG, "getDecodeBitmap:" + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Consumes the scheme byte and then the rest of the stream. It returns null for an unknown
     * scheme byte, a failed AES decode, a header that will not decrypt, or running out of memory.
     */
    public static byte[] readSecString(String secMethod, byte[] sk, String cipherMethod, byte[] salt,
            InputStream inputStream) throws IOException {
        try {
            // available() is only a sizing hint for the initial buffer, which grows as bytes are
            // written.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(inputStream.available());
            int sec = inputStream.read();
            if (sec == SEC_AES) {
                if (aesDecode(secMethod, sk, cipherMethod, salt, inputStream, outputStream)) {
                    return outputStream.toByteArray();
                }
            } else if (sec == SEC_OR) {
                byte[] bytes = new byte[1024];
                // The header runs up to the first newline, which is dropped, and its decrypted
                // bytes become the XOR key.
                byte[] headK = readHeads(inputStream);
                byte[] k = decodeString(secMethod, sk, cipherMethod, salt, headK);
                if (null == k) {
                    return null;
                }

                int kl = k.length;

                int len;
                while ((len = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, len);
                }

                byte[] toDecode = outputStream.toByteArray();
                // Each byte is XORed with the key repeated end to end; with a 16-byte key, byte 17
                // (index 16) uses k[0] and index 17 uses k[1].
                for (int i = 0; i < toDecode.length; i++) {
                    toDecode[i] ^= k[i % kl];
                }

                return toDecode;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Expects repeated pairs of a 2-byte big-endian length followed by that many ciphertext bytes,
     * and appends each chunk's plaintext to outputStream. It returns true when the stream ends at
     * a length prefix or a chunk, and false on null arguments, I/O errors or any crypto failure.
     */
    public static boolean aesDecode(String secMethod, byte[] sk, String cipherMethod, byte[] salt,
            InputStream inputStream, ByteArrayOutputStream outputStream) {

        if (secMethod == null || cipherMethod == null || sk == null || salt == null) {
            return false;
        }

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(sk, secMethod);

            Cipher cipher = Cipher.getInstance(cipherMethod);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(salt));

            byte[] encode = new byte[1040];
            boolean flag = true;
            int tmpSize = -1;
            byte[] size = new byte[2];
            boolean finished = false;
            // flag alternates each pass: when true, the next read is a length prefix; when false,
            // it is a chunk of tmpSize bytes.
            while (!finished) {
                if (flag) {
                    if (inputStream.read(size) == -1) {
                        finished = true;
                    } else {
                        tmpSize = byte2Size(size);
                    }
                } else {
                    // The buffer starts at 1040 bytes and is replaced only when a chunk is larger;
                    // smaller chunks reuse it.
                    if (tmpSize != -1 && tmpSize > encode.length) {
                        encode = new byte[tmpSize];
                    }
                    int len = inputStream.read(encode, 0, tmpSize);
                    if (len == -1) {
                        finished = true;
                    } else {
                        // doFinal resets the cipher to its initialized state, so every chunk is
                        // decrypted on its own from the same IV, and the plaintext overwrites the
                        // buffer in place.
                        int decodeLen = cipher.doFinal(encode, 0, len, encode);
                        outputStream.write(encode, 0, decodeLen);
                    }
                }

                flag = !flag;
            }

            return true;
        } catch (IndexOutOfBoundsException | IOException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | InvalidKeyException | BadPaddingException | ShortBufferException
                | IllegalBlockSizeException | NoSuchPaddingException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Decrypts a whole byte array in one doFinal call. It returns null on any checked crypto
     * exception, for example when the padding is wrong because the key does not match.
     */
    public static byte[] decodeString(String secMethod, byte[] sk, String cipherMethod, byte[] salt,
            byte[] head) {

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(sk, secMethod);

            Cipher cipher = Cipher.getInstance(cipherMethod);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(salt));

            return cipher.doFinal(head, 0, head.length);
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException
                | InvalidKeyException | BadPaddingException | IllegalBlockSizeException
                | NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads single bytes up to a newline or end of stream. A stream that starts with a newline
     * gives an empty array.
     */
    public static byte[] readHeads(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int ret;
        while (((ret = inputStream.read()) != '\n') && (ret != -1)) {
            outputStream.write(ret);
        }
        return outputStream.toByteArray();
    }

    /**
     * Combines the two bytes big-endian; for example, {0x01, 0x10} gives (1 << 8) | 16 = 272.
     */
    public static int byte2Size(byte[] bytes) {
        if (null == bytes || bytes.length != 2) {
            throw new IllegalArgumentException("bytes need 2 length");
        }
        return (bytes[0] << 8) | (bytes[1] & 0xFF);
    }

    /**
     * Convenience form that takes the key material from the getter set by init and returns null
     * until init has run.
     */
    public static byte[] readSecString(InputStream inputStream) throws IOException {
        if (sCipherInfoGetter == null) {
            return null;
        }

        return readSecString(sCipherInfoGetter.getSecMethod(),
                sCipherInfoGetter.getSecKeys(),
                sCipherInfoGetter.getCipherMethod(),
                sCipherInfoGetter.getSecSalt(),
                inputStream);
    }


    /**
     * Returns the same names that VideoCipherProvider supplies: the key algorithm here, and the
     * transformation (AES in CBC mode with PKCS5 padding) below.
     */
    public static String getSecMethod() {
        return "AES";
    }

    public static String getCipherMethod() {
        return "AES/CBC/PKCS5Padding";
    }
}
