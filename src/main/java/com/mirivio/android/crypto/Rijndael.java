package com.mirivio.android.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Block-by-block Rijndael with 16-byte blocks (AES), decrypting one block at a time with a session
 * key made by makeKey.
 */
public class Rijndael {

    private static final int AES_BLOCK_SIZE = 16;

    public Object makeKey(byte[] key, int blockSize) throws InvalidKeyException {
        if (key == null || blockSize != AES_BLOCK_SIZE) {
            throw new InvalidKeyException("Unsupported key or block size");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e);
        }
    }

    /**
     * Decrypts the block at in[inOffset] into out[outOffset]. A missing key or a short last block
     * leaves the output untouched.
     */
    public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset, Object sessionKey, int blockSize) {
        if (!(sessionKey instanceof Cipher) || inOffset + blockSize > in.length) {
            return;
        }
        try {
            ((Cipher) sessionKey).doFinal(in, inOffset, blockSize, out, outOffset);
        } catch (GeneralSecurityException e) {
            // Leaves this block undecrypted.
        }
    }
}
