/*
 * Encrypts and decrypts strings and whole files with AES in CBC mode with block padding, using one
 * cipher and key built in the constructor. Every public method funnels into the synchronized
 * encrypt or decrypt, which re-init the shared cipher for its direction and then run callCipher
 * over the whole input at once. Strings travel as hex text, while files are read whole,
 * transformed, and written beside the source.
 */
package com.android.obar.tool;

import com.android.obar.util.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class AESTool {
	private static final String TAG = "AESUtil";
	private BufferedBlockCipher cipher;
	private KeyParameter keyParameter;

	/**
	 * If building the cipher or key throws, the error is only logged and both fields stay null.
	 */
	public AESTool() {
		try {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
			keyParameter = new KeyParameter("YOUR_AES_KEY_16B".getBytes());
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}
	}


	private byte[] callCipher(byte[] src) {
		byte[] desData = null;

		try{
			// getOutputSize is an upper bound. Encrypting 5 bytes gives 16. Decrypting those 16
			// bytes also reserves 16, but removing the padding leaves 5, hence the trim below. Any
			// failure, such as bad padding on decrypt, yields null.
			final int outputSize = cipher.getOutputSize(src.length);
			desData = new byte[outputSize];

			int offset = 0;
			int olen = cipher.processBytes(src, 0, src.length, desData, 0);
			offset += olen;
			olen = cipher.doFinal(desData, offset);
			offset += olen;

			// trim the buffer to the bytes actually produced
			if (offset < desData.length) {
				byte[] tmp = new byte[offset];
				System.arraycopy(desData,0,tmp,0,offset);
				desData = tmp;
			}
		}catch(Exception e){
			MyLog.e(TAG, e.getMessage(), e);
			desData = null;
		}

		return desData;

	}

	private File bytesToFile(byte[] b, String outputFile) {
		File file = null;
		try {
			file = new File(outputFile);
			FileOutputStream fstream = new FileOutputStream(file);
			fstream.write(b);
			fstream.flush();
			fstream.close();

		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
			file = null;
		}
		return file;
	}

	private byte[] fileToBytes(File file) {
		byte[] buffer = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			int length = fis.available();

			buffer = new byte[length];
			fis.read(buffer);
			fis.close();
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
			buffer = null;
		}
		return buffer;
	}

	/**
	 * Synchronized together with decrypt because both re-init the one shared cipher, and
	 * interleaved calls would mix directions. Null or empty input returns an empty array without
	 * touching the cipher.
	 */
	private synchronized byte[] encrypt(byte[] src) {

		byte[] desData = null;
		if (src == null || src.length == 0) {
			MyLog.i(TAG, "encrypt error, because src data is error");
			return new byte[0];
		}

		cipher.init(true, keyParameter);
		desData = callCipher(src);

		return desData;
	}

	private synchronized byte[] decrypt(byte[] src) {

		byte[] desData = null;
		if (src == null || src.length == 0) {
			return new byte[0];
		}

		cipher.init(false, keyParameter);
		desData = callCipher(src);

		return desData;
	}

	public String encryptString(String src){
		String ret = "";

		try{
			byte[] desData = encrypt(src.getBytes());
			if(desData == null){
				ret = "";
			}else{
				// Hex doubles the length, so five ASCII characters become one 16-byte block and
				// then 32 hex characters.
				ret = new String(Hex.encode(desData));
			}

		}catch(Exception e){
			MyLog.e(TAG, e.getMessage(), e);
		}

		return ret;
	}

	public String decryptString(String src){
		String ret = "";
		try{
			// Input that is not valid hex throws here and, like a failed decrypt, gives an empty
			// string.
			byte[] desData = decrypt(Hex.decode(src.getBytes()));
			if(desData == null){
				ret = "";
			}else{
				ret = new String(desData);
			}

		}catch(Exception e){
			MyLog.e(TAG, e.getMessage(), e);
		}
		return ret;
	}

	public File encryptFile(File srcFile) {

		File ret = null;

		if (srcFile == null || srcFile.length() == 0) {
			MyLog.e(TAG, "encryptFile error, because src file is error");
			return null;
		}
		byte[] src = fileToBytes(srcFile);
		byte[] desData = encrypt(src);
		ret = bytesToFile(desData, srcFile.getPath() + ".enc");
		// the original goes only once its encrypted copy is written
		if (ret == null || ret.length() == 0) {
			return null;
		}
		srcFile.delete();
		return ret;
	}

	public File decryptFile(File srcFile) {
		File ret = null;

		if (srcFile == null || srcFile.length() == 0) {
			return null;
		}
		byte[] src = fileToBytes(srcFile);
		byte[] desData = decrypt(src);
		// Every ".enc" in the path is dropped, so dir/a.enc.txt.enc becomes dir/a.txt. Unlike
		// encryptFile, this does not delete the source.
		ret = bytesToFile(desData, srcFile.getPath().replace(".enc", ""));

		return ret;
	}

}
