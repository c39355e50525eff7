package com.soldalio.jdsmdj.tools;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5 {

	/**
	 * @return 字符串 UTF-8 字节的 MD5 摘要，32 位大写十六进制
	 */
	public String getMD5ofStr(String inbuf) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(inbuf.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
