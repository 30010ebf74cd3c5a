/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using an IV of eight zero
 * bytes. Ciphertext travels as Base64 in which +, / and = are swapped for fixed text tokens. Each
 * EncryptDES/DecryptDES pair uses either encryptKey or a caller key trimmed to its last eight
 * characters, and both directions must use the same key form and tokens. Failures never throw:
 * encryption falls back to the input text, and decryption to the input or its token-restored form.
 */
package com.eltera.weplay.util;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**DES加密解密算法**/
public class EncryptDecrypt 
{
	/**
	 * Key bytes come from getBytes with the default charset; DESKeySpec uses the first 8 bytes and
	 * fails if there are fewer.
	 */
	static String encryptKey = "YOUR_KEY";

	//加密
	public static String EncryptDES(String encryptString)
    {  
		String encryptedData = encryptString;
		try
		{  
            // The IV is eight zero bytes on every call; DecryptDES builds the same IV, which is
            // what lets it decrypt.
            byte[] b = new byte[8];
            
            // If CBCEncrypt fails it returns null, Base64.encode then throws, and encryptedData
            // stays as the plaintext.
            byte[] bt = CBCEncrypt(encryptString.getBytes(), encryptKey.getBytes(), b);
            // 进行BASE64编码
            encryptedData = new String(Base64.encode(bt, Base64.DEFAULT));
		}
		catch (Exception e)
		{  
            e.printStackTrace(System.out);  
		}
		
		// The tokens are also applied to the plaintext fallback, replacing + first, then /, then
		// =.
		return encryptedData.replace("+", "JIaHaO").replace("/", "XiEGaN").replace("=", "DEngHaO");
    }
	
	//加密
	public static String EncryptDES(String encryptString,String keyCode)
    {  
		// Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", and its last eight characters give
		// "CCDDEEFF". A key shorter than 8 after stripping fails in DESKeySpec, and the input
		// comes back with only the token swaps.
		keyCode = keyCode.replace("-", "").replace(" ", "").replace(":", "");
		if(keyCode.length()>8)
		{
			keyCode = keyCode.substring(keyCode.length()-8, keyCode.length());
		}
		
		String encryptedData = encryptString;
		try
		{  
            byte[] b = new byte[8];
            
            byte[] bt = CBCEncrypt(encryptString.getBytes(), keyCode.getBytes(), b);
            // 进行BASE64编码
            encryptedData = new String(Base64.encode(bt, Base64.DEFAULT));
		}
		catch (Exception e)
		{  
            e.printStackTrace(System.out);  
		}
		
		return encryptedData.replace("+", "JIaHaO").replace("/", "XiEGaN").replace("=", "DEngHaO");
    }
  
	//解密
    public static String DecryptDES(String encryptString)
    {
    	String DES = encryptString;
    	// Tokens must be swapped back before decoding, because the decoder would otherwise read
    	// their letters as data.
    	DES = DES.replace("JIaHaO", "+").replace("XiEGaN", "/").replace("DEngHaO", "=");
    	
        String decryptedData = encryptString;
        try
        {  
        	// 进行BASE64解码
        	byte[] b2 = new byte[8];
        	
        	byte[] buf = Base64.decode(DES.getBytes(), Base64.DEFAULT);
            byte[] bt = CBCDecrypt(buf, encryptKey.getBytes(), b2);
            // new String uses the default charset to match getBytes when encrypting; a null from
            // CBCDecrypt throws here and triggers the fallback.
            decryptedData = new String(bt);
        }
        catch (Exception e)
        {  
            e.printStackTrace(System.out);  
        }
       
        // On failure, the original argument is returned with its tokens still in place.
        return decryptedData;
    }
    
	//解密
    public static String DecryptDES(String encryptString,String keyCode)
    {  
    	String DES = encryptString;
    	DES = DES.replace("JIaHaO", "+").replace("XiEGaN", "/").replace("DEngHaO", "=");

		keyCode = keyCode.replace("-", "").replace(" ", "").replace(":", "");
		if(keyCode.length()>8)
		{
			keyCode = keyCode.substring(keyCode.length()-8, keyCode.length());
		}
        
    	// Unlike the one-argument version, this fallback is the token-restored text.
    	String decryptedData = DES;
        try
        {  
        	// 进行BASE64解码
        	byte[] b2 = new byte[8];
        	
        	byte[] buf = Base64.decode(DES.getBytes(), Base64.DEFAULT);
            byte[] bt = CBCDecrypt(buf, keyCode.getBytes(), b2);
            decryptedData = new String(bt);
        }
        catch (Exception e)
        {  
            e.printStackTrace(System.out);  
        }
       
        return decryptedData;
    }
   
	/** 
     * ECB加密
     */  
    private static byte[] ECBEncrypt(byte[] data, byte[] key) throws Exception 
    {  
        // DES算法要求有一个可信任的随机数源  
        SecureRandom sr = new SecureRandom();  
       
        // 从原始密匙数据创建DESKeySpec对象  
        DESKeySpec dks = new DESKeySpec(key);  
       
        // 创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象  
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
        // "DES" without a mode uses the provider's default transformation, so output here does not
        // match the CBC helpers.
        SecretKey securekey = keyFactory.generateSecret(dks);  
       
        // Cipher对象实际完成加密操作  
        Cipher cipher = Cipher.getInstance("DES");  
       
        // 用密匙初始化Cipher对象  
        cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);  
       
        // 现在，获取数据并加密  
        // 正式执行加密操作  
        return cipher.doFinal(data);  
    } 
    
    /** 
     * ECB解密
     */  
    private static byte[] ECBDecrypt(byte[] data, byte[] key) throws Exception 
    {  
        // DES算法要求有一个可信任的随机数源  
        SecureRandom sr = new SecureRandom();  
       
        // 从原始密匙数据创建DESKeySpec对象  
        DESKeySpec dks = new DESKeySpec(key);  
       
        // 创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象  
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
        SecretKey securekey = keyFactory.generateSecret(dks);  
       
        // Cipher对象实际完成解密操作  
        Cipher cipher = Cipher.getInstance("DES");  
       
        // 用密匙初始化Cipher对象  
        cipher.init(Cipher.DECRYPT_MODE, securekey, sr);  
       
        // 现在，获取数据并解密 
        // 正式执行解密操作  
        return cipher.doFinal(data);  
    }  
   
    /** 
     * CBC加密
     */  
    public static byte[] CBCEncrypt(byte[] data, byte[] key,byte[] ivBytes) 
    {  
    	// Returns null after printing to stderr on any failure, so callers must handle null.
    	byte[] encryptedData = null;
        try 
        {  
        	DESKeySpec dks = new DESKeySpec(key);  
        	  
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
            SecretKey secretKey = keyFactory.generateSecret(dks);  
        	  
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding"); 

            // DES needs an 8-byte IV; any other length makes init throw, and null is returned.
            IvParameterSpec param = new IvParameterSpec(ivBytes); 
            
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, secretKey,param);

	        // 现在，获取数据并加密 
            // 正式执行加密操作 
            encryptedData = cipher.doFinal(data); 
		} 
        catch (Exception e) 
        {
            System.err.println("DES算法，加密数据出错!");  
            e.printStackTrace();  
        }  
        return encryptedData;  
    } 
    
    /** 
     * CBC解密
     */  
    public static byte[] CBCDecrypt(byte[] data, byte[] key,byte[] ivBytes) 
    {  
    	byte[] decryptedData = null;
        try 
        {  
        	DESKeySpec dks = new DESKeySpec(key);  
        	  
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
            SecretKey secretKey = keyFactory.generateSecret(dks);  
        	  
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec param = new IvParameterSpec(ivBytes); 
            // 用密匙初始化Cipher对象  
            cipher.init(Cipher.DECRYPT_MODE, secretKey,param);

            // 现在，获取数据并解密 
            // 正式执行解密操作  
            decryptedData = cipher.doFinal(data); 
		} 
        catch (Exception e) 
        {
            System.err.println("DES算法，解密出错。");  
            e.printStackTrace();  
        }  
        return decryptedData;  
    }  
}
