// Stand-in for the c5277_interfaces library: hex, base64, time and stack trace helpers.
package c5277_interfaces;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class Utils{
	public static String Byte2Hex(int l_value) {return String.format("%02X", l_value & 0xff);}

	public static String Short2Hex(int l_value) {return String.format("%04X", l_value & 0xffff);}

	public static String Long2Hex(long l_value) {return String.format("%016X", l_value);}

	public static String Bytes2Hex(byte[] l_data) {return printHexBinary(l_data);}

	public static String printHexBinary(byte[] l_data) {
		StringBuilder result = new StringBuilder();
		for(byte b : l_data) result.append(Byte2Hex(b));
		return result.toString();
	}

	public static byte[] parseHexBinary(String l_text) {
		byte[] result = new byte[l_text.length() / 2];
		for(int i = 0; i < result.length; i++) result[i] = (byte)Integer.parseInt(l_text.substring(i * 2, i * 2 + 2), 16);
		return result;
	}

	public static String printBase64Binary(byte[] l_data) {return Base64.getEncoder().encodeToString(l_data);}

	public static byte[] parseBase64Binary(String l_text) {return Base64.getDecoder().decode(l_text);}

	public static String Timestamp2Str(long l_timestamp) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(l_timestamp));
	}

	public static String exception_stacktrace(Exception l_ex) {
		StringWriter result = new StringWriter();
		l_ex.printStackTrace(new PrintWriter(result));
		return result.toString();
	}
}
