package ru.p5277.controller.base;
import c5277_interfaces.enums.EInterfaceType;
import java.util.HashMap;
import org.junit.Test;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.interfaces.I2C;
public class Scratch6Test {
	@Test public void scratch() throws Exception {
		Harness h = new Harness("").start(5277);
		for (int t : new int[]{3,5,8}) {
			try { h.project("{\"TIMESTAMP\":1,\"CONTROLLER\":{\"SERIAL\":1,\"TYPE_ID\":"+t+"},\"GATEWAYS\":[]}"); System.out.println("SCRATCH "+t+" built"); }
			catch (Throwable ex) { System.out.println("SCRATCH "+t+" -> "+ex); ex.printStackTrace(System.out); }
		}
		I2C i2c = new I2C(h.inst, 0); HashMap<Integer,String> p = new HashMap<>(); p.put(2, "32"); i2c.init(p);
		System.out.println("SCRATCH i2c connect " + i2c.connect(null));
		Project pc = h.project("{\"TIMESTAMP\":1,\"CONTROLLER\":{\"SERIAL\":1,\"TYPE_ID\":1},\"GATEWAYS\":[]}");
		System.out.println("SCRATCH bt ...");
		try { System.out.println("SCRATCH bt " + pc.get_controller().get_real_iface(EInterfaceType.BLUETOOTH, 0)); } catch (Throwable ex) { System.out.println("SCRATCH bt -> " + ex); }
		h.stop();
	}
}
