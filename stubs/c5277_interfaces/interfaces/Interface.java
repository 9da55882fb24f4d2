// Stand-in for the c5277_interfaces library: base of a hardware or virtual interface.
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.InterfaceReceiveHandler;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Interface{
	protected final EInterfaceType type;
	protected HashMap<Integer, String> params;
	protected long timeout;
	protected final AtomicBoolean connected = new AtomicBoolean(false);
	protected InterfaceReceiveHandler handler;

	public Interface(EInterfaceType l_type, HashMap<Integer, String> l_params, long l_timeout) {
		type = l_type;
		params = l_params;
		timeout = l_timeout;
	}

	public EInterfaceType get_type() {return type;}
	public AtomicBoolean get_connected() {return connected;}

	public abstract EProcResult connect(HashMap<Integer, String> l_params);
	public abstract EProcResult disconnect();
	public abstract Packet communicate(Packet l_request, int l_expected_size, long l_timeout, boolean l_silent);

	// a fresh interface of the same kind and parameters; null when the kind has none
	public Interface create_instance() throws Exception {return null;}
}
