/*
 * Computes hex digests of streams, files and strings with any MessageDigest algorithm, and checks
 * a file against an expected MD5. The string and file helpers feed into sum(InputStream, String),
 * which reads to the end of the stream and hex-encodes the digest with bytes2hex. hex2bytes
 * reverses that encoding.
 */
package com.evlerio.core.sys;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class DigestUtils
{
	public static final int MD5_BITS  = 128;
	public static final int MD5_BYTES = MD5_BITS  / 8;
	/**
	 * MD5_CHARS is 32 and SHA1_CHARS is 40, the lengths of the hex strings bytes2hex produces for
	 * those digests.
	 */
	public static final int MD5_CHARS = MD5_BYTES * 2;
	
	public static final int SHA1_BITS  = 160;
	public static final int SHA1_BYTES = SHA1_BITS  / 8;
	public static final int SHA1_CHARS = SHA1_BYTES * 2;
	
	/**
	 * The expected value is compared ignoring case, so uppercase hex matches; a missing file, a
	 * read error or a null digest all give false.
	 */
	public static boolean md5Check(String fileUri, String md5Value)
	{
		File targetFile = new File(Uri.parse(fileUri).getPath());
		
		if (!targetFile.exists())
		{
			return false;
		}
		
		FileInputStream fileStream = null;
		
		try
		{
			fileStream = new FileInputStream(targetFile);
			
			String fileMd5 = DigestUtils.sum(fileStream, "md5");
			if (!TextUtils.isEmpty(fileMd5) && md5Value.equalsIgnoreCase(fileMd5))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fileStream != null)
			{
				try
				{
					fileStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	public static String sum(InputStream stream, String algorithm)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			
			int len;
			byte[] buffer = new byte[1024];
			// Reads until read signals end of stream; the result is lowercase hex, or null if the
			// algorithm is unknown or reading fails.
			while ((len = stream.read(buffer)) > 0)
			{
				md.update(buffer, 0, len);
			}
			
			byte[] sum = md.digest();
			return bytes2hex(sum);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String sum(File file, String algorithm)
	{
		// Returns an empty string for a null file or one that cannot be opened, but null if
		// reading fails inside the stream overload.
		if (file == null)
		{
			return "";
		}
		
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
			return sum(fis, algorithm);
		}
		catch (Throwable t)
		{
			return "";
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Throwable t)
				{
					// do nothing
				}
			}
		}
	}

	public static String sum(String text, String algorithm) {
		return sum(text, "utf-8", algorithm);
	}

	public static String sum(String text, String charsetName, String algorithm) {
		try {
			InputStream is = new ByteArrayInputStream(text.getBytes(charsetName));
			return sum(is, algorithm);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String bytes2hex(byte[] data)
	{
		StringBuilder builder = new StringBuilder(2 * data.length);
		for (int i = 0; i < data.length; ++i)
		{
			// %02x formats a negative byte as its unsigned value, so (byte)-1 gives "ff" and every
			// byte yields exactly two characters.
			builder.append(String.format("%02x", data[i]));
		}
		return builder.toString();
	}
	
	public static byte[] hex2bytes(String hex)
	{
		// An odd trailing character is ignored; for example, "0aff" gives {10, -1}.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte)Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).intValue();
		}
		return bytes;
	}
}
