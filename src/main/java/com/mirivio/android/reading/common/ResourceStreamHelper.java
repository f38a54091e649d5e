package com.mirivio.android.reading.common;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.crypto.Crypto2;
import com.mirivio.android.crypto.UnobfuscationInputStream;
import com.mirivio.android.util.EPubUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper to return an input stream which either direct reads the original resource or decrypting and then reads the resource.
 */
public class ResourceStreamHelper {

	public static InputStream open(Volume vol, EPubItem perResource) throws FileNotFoundException {
		InputStream inputStream = null;
		String fullPath = perResource.getDecodedFullPath();
		String key = perResource.getDecryptKey();

		if (key != null) {
			// Whether the volume is a side-loaded encrypted fixed-layout EPUB changes how Crypto2
			// turns the stored key string into key bytes.
			boolean side_loaded = EPubUtil.getInstance().isSideLoadedEncryptedFLEPub(vol.getId());
			byte[] keyBytes = Crypto2.extractKey(side_loaded, key);
			Cipher cipher = createCipher(keyBytes);
			// If the cipher cannot be built, the method returns null rather than a stream, so
			// callers must check for null.
			if (cipher == null) {
				return null;
			}
			
			FileInputStream fileInput = new FileInputStream(fullPath);
			inputStream = new CipherInputStream(fileInput, cipher);
		} else {
			inputStream = new FileInputStream(fullPath);
		}
		
		if (perResource.isObfuscated()) {
			inputStream = new UnobfuscationInputStream(inputStream, vol.getContent().getObfuscationKey());
		}
		return inputStream;
	}
	
	private static Cipher createCipher(byte [] secret) {
		Cipher c = null;
		// Any failure in getInstance or init is logged and turned into a null result.
		try {
			c = Cipher.getInstance("AES");
			if (c != null) {
				SecretKeySpec k = new SecretKeySpec(secret, "AES");
				c.init(Cipher.DECRYPT_MODE, k);
			}
		}
		catch (Exception ex) {
			Log.e(ResourceStreamHelper.class.getName(), "ResourceStreamHelper failed", ex);
			c = null;
		}
		return c;
	}
}
