// Stand-in for a field device on a serial line: serves the one-line text protocol of standin.devices.StandinDevice on
// a tty, e.g. one end of a socat pty pair whose other end the controller opens as a USB interface (SERIAL_PORT_NAME).
// Run: socat pty,raw,echo=0,link=/tmp/ttyC pty,raw,echo=0,link=/tmp/ttyD &  java standin.devices.SerialDevice /tmp/ttyD
package standin.devices;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SerialDevice {
	public static void main(String[] l_args) throws Exception {
		serve(new StandinDevice("S1", "TEMPERATURE=19.5", "STATE=0"), l_args[0]);
	}

	public static void serve(StandinDevice l_device, String l_tty) throws IOException {
		try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(l_tty), StandardCharsets.UTF_8));
			FileOutputStream out = new FileOutputStream(l_tty)) {
			for(String line = in.readLine(); null != line; line = in.readLine()) {
				String reply = l_device.answer(line);
				if(null != reply) out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
	}
}
