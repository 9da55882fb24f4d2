// Stand-in for the wprot library: keyed tree of numbers, booleans, strings, bytes, arrays and objects with its binary encoding.
package ru.pp.w5277c.wprot;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import ru.pp.w5277c.wprot.links.WLink;

public class wObject {
	static final int NO_ID = 0xffff;
	static final int T_OBJ = 0, T_ARR = 1, T_LONG = 2, T_DOUBLE = 3, T_BOOL = 4, T_STR = 5, T_BYTES = 6, T_NULL = 0x80;

	protected int id = NO_ID;
	protected Object value;
	protected final List<wObject> items = new ArrayList<>();

	public wObject() {
	}

	public wObject(Enum<?> l_id) {
		set_id(l_id);
	}

	public void set_id(Enum<?> l_id) {
		id = (null == l_id) ? NO_ID : l_id.ordinal();
	}

	protected int get_type() {
		return T_OBJ;
	}

	public void add(wObject l_obj) {
		items.add(l_obj);
	}

	public void put(wObject l_obj) {
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i).id == l_obj.id) {
				items.set(i, l_obj);
				return;
			}
		}
		items.add(l_obj);
	}

	public boolean contains(Enum<?> l_id) {
		return null != get(l_id);
	}

	public wObject get(Enum<?> l_id) {
		for(wObject obj : items) {
			if(obj.id == l_id.ordinal()) return obj;
		}
		return null;
	}

	public List<wObject> getItems() {
		return items;
	}

	public Object get_value() {
		return value;
	}

	public Integer getInteger() {
		return (null == value) ? null : ((Number)value).intValue();
	}

	public Long getLong() {
		return (null == value) ? null : ((Number)value).longValue();
	}

	public Boolean getBoolean() {
		return (null == value || value instanceof Boolean) ? (Boolean)value : 0 != ((Number)value).longValue();
	}

	public String getString() {
		return (String)value;
	}

	public byte[] getBytes() {
		return (byte[])value;
	}

	public void write(WLink l_link) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		encode(new DataOutputStream(bos));
		l_link.write(bos.toByteArray());
	}

	void encode(DataOutputStream l_dos) throws IOException {
		int type = get_type();
		l_dos.writeShort(id);
		l_dos.writeByte((T_ARR < type && null == value) ? type | T_NULL : type);
		if(T_ARR >= type) {
			l_dos.writeInt(items.size());
			for(wObject obj : items) obj.encode(l_dos);
		}
		else if(null != value) {
			switch(type) {
				case T_LONG: l_dos.writeLong(((Number)value).longValue()); break;
				case T_DOUBLE: l_dos.writeDouble(((Number)value).doubleValue()); break;
				case T_BOOL: l_dos.writeBoolean((Boolean)value); break;
				default:
					byte[] data = (T_STR == type) ? ((String)value).getBytes("UTF-8") : (byte[])value;
					l_dos.writeInt(data.length);
					l_dos.write(data);
			}
		}
	}

	public static wObject parse(WLink l_link) throws IOException {
		return decode(l_link.get_in());
	}

	static wObject decode(DataInputStream l_dis) throws IOException {
		int id = l_dis.readUnsignedShort();
		int tag = l_dis.readUnsignedByte();
		int type = tag & ~T_NULL;
		wObject result = (T_OBJ == type) ? new wObject() : (T_ARR == type) ? new wArray(null) :
				(T_STR == type) ? new wString(null, null) : (T_BYTES == type) ? new wBytes(null, null) : new wNumber((Number)null);
		result.id = id;
		if(T_ARR >= type) {
			for(int n = l_dis.readInt(); n > 0; n--) result.items.add(decode(l_dis));
		}
		else if(0 == (tag & T_NULL)) {
			switch(type) {
				case T_LONG: result.value = l_dis.readLong(); break;
				case T_DOUBLE: result.value = l_dis.readDouble(); break;
				case T_BOOL: result.value = l_dis.readBoolean(); break;
				default:
					byte[] data = new byte[l_dis.readInt()];
					l_dis.readFully(data);
					result.value = (T_STR == type) ? new String(data, "UTF-8") : data;
			}
		}
		return result;
	}

	public String toJSON(Enum<?> l_dict) {
		StringBuilder sb = new StringBuilder();
		json(sb, l_dict.getDeclaringClass().getEnumConstants());
		return sb.toString();
	}

	private void json(StringBuilder l_sb, Object[] l_names) {
		int type = get_type();
		if(T_ARR >= type) {
			l_sb.append(T_ARR == type ? '[' : '{');
			for(int i = 0; i < items.size(); i++) {
				wObject obj = items.get(i);
				if(0 != i) l_sb.append(',');
				if(T_OBJ == type && NO_ID != obj.id) l_sb.append('"').append(obj.id < l_names.length ? l_names[obj.id] : obj.id).append("\":");
				obj.json(l_sb, l_names);
			}
			l_sb.append(T_ARR == type ? ']' : '}');
		}
		else if(value instanceof String) l_sb.append('"').append(((String)value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		else if(value instanceof byte[]) l_sb.append('"').append(Base64.getEncoder().encodeToString((byte[])value)).append('"');
		else l_sb.append(value);
	}
}
