// Stand-in helper of the p5277 server stand-in: reads the JSON form that wObject.toJSON(wDict.ACTION) prints
// (keys are wDict names) back into a wObject tree, so projects and scenario blocks can be kept as text.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class JsonWObject {
	private final String text;
	private int pos = 0;

	private JsonWObject(String l_text) {
		text = l_text;
	}

	public static wObject parse(String l_text) throws Exception {
		return new JsonWObject(l_text).value(null);
	}

	public static wObject read(String l_filename) throws Exception {
		return parse(new String(Files.readAllBytes(Paths.get(l_filename)), StandardCharsets.UTF_8));
	}

	private wObject value(wDict l_key) throws Exception {
		char ch = skip();
		if('{' == ch || '[' == ch) {
			boolean is_array = '[' == ch;
			wObject result = is_array ? new wArray(l_key) : (null == l_key ? new wObject() : new wObject(l_key));
			pos++;
			while(']' != skip() && '}' != skip()) {
				wDict key = null;
				if(!is_array) {
					key = wDict.valueOf(string());
					skip();
					pos++;
				}
				result.add(value(key));
				if(',' == skip()) {
					pos++;
				}
			}
			pos++;
			return result;
		}
		if('"' == ch) {
			return new wString(l_key, string());
		}
		int start = pos;
		while(pos < text.length() && ",]} \t\r\n".indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		String token = text.substring(start, pos);
		if("true".equals(token) || "false".equals(token)) {
			return new wNumber(l_key, Boolean.valueOf(token));
		}
		if("null".equals(token)) {
			return new wNumber(l_key, (Number)null);
		}
		// Unlike JSON, a number such as 1e5, with an exponent but no point, reaches Long.valueOf
		// and throws.
		return new wNumber(l_key, token.contains(".") ? (Number)Double.valueOf(token) : (Number)Long.valueOf(token));
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while('"' != text.charAt(pos)) {
			char ch = text.charAt(pos++);
			sb.append('\\' == ch ? text.charAt(pos++) : ch);
		}
		pos++;
		return sb.toString();
	}

	private char skip() {
		while(Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return text.charAt(pos);
	}
}
