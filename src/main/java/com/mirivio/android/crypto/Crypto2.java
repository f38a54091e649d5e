/*
 * Unwraps Base64 content keys and runs content decryption through the native bridge. For
 * account-bound content, the key is first decrypted with a device key. That device key is SHA-256
 * of the device ID followed by the user ID, cut to its last 16 bytes. Sideloaded and raw calls
 * skip that step and pass the key straight to native code. The public decrypt methods log any
 * failure and rethrow it wrapped in the app's unchecked exception.
 */
package com.mirivio.android.crypto;

import com.garridex.jni.KoboDecryptBridge;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.KoboException;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypto2 {


    /**
     * When force is true the Base64-decoded bytes are returned unchanged; otherwise they are
     * decrypted with the key derived from the current device ID and the current user's ID.
     */
    public static byte[] extractKey(boolean force, String base64EncodedShortCoverKey) {
        byte[] shortCoverKey = Base64.decode(base64EncodedShortCoverKey);
        if (!force) {
            final SaxLiveContentProvider cp = SaxLiveContentProvider.getInstance();
            String userID = UserProvider.getInstance().getUser().getUserID();
            String deviceID = cp.getDeviceId(true);
            byte[] deviceKey = generateDeviceKey(deviceID, userID);
            shortCoverKey = decode(shortCoverKey, deviceKey);
        }
        return shortCoverKey;
    }

    /**
     * Same device-key unwrapping as extractKey with force false, then native decryption of the
     * content; any exception along the way, including Base64 or lookup failures, is logged and
     * rethrown wrapped.
     */
    public static byte[] decode(byte[] encryptedContent, String base64EncodedShortCoverKey) {
        try {
            final SaxLiveContentProvider cp = SaxLiveContentProvider.getInstance();
            String userID = UserProvider.getInstance().getUser().getUserID();
            String deviceID = cp.getDeviceId(true);
            // User and device IDs are written to the log only when log saving is enabled.
            if(Log.shouldSaveLogs()) {
                Log.e("decrypt", "userid:" + userID);
                Log.e("decrypt", "deviceId:" + deviceID);
            }
            byte[] dkey = generateDeviceKey(deviceID, userID);
            byte[] shortCoverKey = decode(Base64.decode(base64EncodedShortCoverKey), dkey);
            byte[] result = KoboDecryptBridge.nativeDecryptContent(encryptedContent, shortCoverKey);
            return result;
        } catch(Exception e) {
            Log.e(Crypto2.class.getName(), "Failed to decrypt data.", e);
            throw new KoboException("Failed to decrypt data.", e);
        }
    }

    /**
     * For callers that already hold the unwrapped content key, such as one returned by extractKey;
     * no Base64 or device-key step is applied.
     */
    public static byte[] rawDecode(byte[] encryptedContent, byte[] shortCoverKey) {
        try {
            byte[] result = KoboDecryptBridge.nativeDecryptContent(encryptedContent, shortCoverKey);
            return result;
        } catch(Exception e) {
            Log.e(Crypto2.class.getName(), "Failed to decrypt data.", e);
            throw new KoboException("Failed to decrypt data.", e);
        }
    }


    /**
     * The Base64 key is decoded and used as is, with no device-key step, unlike decode.
     */
    public static byte[] sideLoadedDecode(byte[] encryptedContent, String base64EncodedShortCoverKey) {
        try {
            byte[] result = KoboDecryptBridge.nativeDecryptContent(encryptedContent, Base64.decode(base64EncodedShortCoverKey));
            return result;
        } catch(Exception e) {
            Log.e(Crypto2.class.getName(), "Failed to decrypt data.", e);
            throw new KoboException("Failed to decrypt data.", e);
        }
    }

    /**
     * Example: SHA-256 yields 32 bytes, so x runs from 16 to 31 and those bytes land in
     * deviceKey[0] to deviceKey[15]. If UTF-8 or SHA-256 is unavailable, the exception is
     * swallowed and null is returned, because both can only throw before deviceKey is allocated.
     */
    private static byte[] generateDeviceKey(String deviceID, String userID) {
        byte[] deviceKey = null;
        try {
            // Concatenated with no separator, device ID first; swapping the order gives a
            // different hash and so a different key.
            String dkey = deviceID+userID;
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(dkey.getBytes("UTF-8"));
            deviceKey = new byte[16];
            byte[] hashedKey = sha.digest();
            for(int x=hashedKey.length-16; x<hashedKey.length; x++) {
                deviceKey[x-(hashedKey.length-16)] = hashedKey[x];
            }
        } catch (UnsupportedEncodingException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        return deviceKey;
    }

    /**
     * The output has the same length as the input, and each 16-byte block is decrypted on its own
     * with the same key.
     */
    private static byte[] decode(byte[] shortCover, byte[] key) {
        byte[] decrypted = new byte[shortCover.length];
        Rijndael decryptor = new Rijndael();
        Object decryptkey = null;
        try {
            decryptkey = decryptor.makeKey(key, 16);
        } catch(InvalidKeyException e){

        }

        // The loop steps in whole 16-byte blocks, so the input length is expected to be a multiple
        // of 16.
        for (int i = 0; i < shortCover.length; i += 16) {
            decryptor.decrypt(shortCover, i, decrypted, i, decryptkey, 16);
        }
        return decrypted;
    }
}
