// Stand-in for the c5277_interfaces library: raw packet exchanged with an interface.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

import java.util.Arrays;

public class Packet{
	protected EProcResult result;
	protected byte[] data;
	protected int length;
	protected Object seq_num;
	protected long timestamp;

	public Packet() {}

	public Packet(EProcResult l_result) {result = l_result;}

	public Packet(byte[] l_data) {set(l_data, l_data.length);}

	public Packet(EProcResult l_result, byte[] l_data, int l_length) {
		result = l_result;
		set(l_data, l_length);
	}

	public void set(byte[] l_data, int l_length) {
		data = Arrays.copyOf(l_data, l_length);
		length = l_length;
	}

	public byte[] get_data() {return data;}
	public int get_length() {return length;}
	public EProcResult get_result() {return result;}
	public void set_result(EProcResult l_result) {result = l_result;}
	public Object get_seq_num() {return seq_num;}
	public void set_seq_num(Object l_seq_num) {seq_num = l_seq_num;}
	public long get_timestamp() {return timestamp;}
	public void set_timestamp(long l_timestamp) {timestamp = l_timestamp;}

	@Override
	public String toString() {
		return result + (null == data ? "" : " [" + length + "]" + Utils.Bytes2Hex(data));
	}
}
