/*
 * Builds the outgoing data body in append and later acknowledges exactly what was sent in
 * set_informed. append walks every location of the current project and collects datashots,
 * finished commands, datapackets and inform messages per device and location, then pending orders
 * and log records. Each collected item is kept in a field, and set_informed uses those fields to
 * mark, remove or acknowledge the same items. One instance therefore stands for one send, and
 * append must run first.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.data.Datapacket;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.EPROrder;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.log.LogRecord;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class Data {
	private c5277_instance root_inst;
	/**
	 * Taken when append starts and passed to EPROrder.informed in set_informed.
	 */
	private long timestamp;
	private LinkedList<Datashot> datashots = new LinkedList<>();
	private HashMap<Device, LinkedList<Command>> commands = new HashMap<>();
	private HashMap<Device, LinkedList<Datapacket>> datapackets = new HashMap<>();
	private LinkedList<Order> orders = new LinkedList<>();
	private LinkedList<InformMessage> ims = new LinkedList<>();
	/**
	 * Stays null unless remote logging was on and the log returned records.
	 */
	private LinkedList<LogRecord> records = null;

	public Data(c5277_instance l_root_inst) {
		root_inst = l_root_inst;
	}

	public void append(wObject l_body) throws Exception {
		timestamp = System.currentTimeMillis();
		// Needs a loaded project; a null project throws NullPointerException here.
		HashMap<Location, HashMap<Device, Datashot>> shots = root_inst.get_config().get_project().get_datashots();
		wArray w_locations = new wArray(wDict.LOCATIONS);
		for(Location location : shots.keySet()) {
			wArray w_devices = new wArray(wDict.DEVICES);
			for(Device device : location.get_devices().values()) {
				wObject w_device = null;
				Datashot datashot = shots.get(location).get(device);
				// Device data is serialized only when this location has a datashot for the device.
				if(null != datashot) {
					w_device = device.get_data_wobj();
					datashots.add(datashot);
				}
				LinkedList<Command> done = new LinkedList<>();
				for(Command command : device.get_commands_container().get_commands_copy()) {
					// Only commands with a non-null result are reported; pending ones stay for a
					// later send.
					if(null != command.get_result()) {
						done.add(command);
					}
				}
				LinkedList<Datapacket> dps = device.get_datapackets_copy();
				// A device with nothing to report is left out of the location.
				if(done.isEmpty() && ((null == dps) || dps.isEmpty()) && (null == w_device)) {
					continue;
				}
				if(null == w_device) {
					// A device with commands or datapackets but no datashot gets a bare object
					// carrying only its id.
					w_device = new wObject();
					w_device.add(new wNumber(wDict.ID, device.get_id()));
				}
				if(!done.isEmpty()) {
					wArray w_commands = new wArray(wDict.COMMANDS);
					for(Command command : done) {
						w_commands.add(command.get_wobjs());
					}
					w_device.add(w_commands);
					// These exact commands are kept for removal, so commands added after the copy
					// was taken survive set_informed.
					commands.put(device, done);
				}
				if((null != dps) && !dps.isEmpty()) {
					wArray w_dps = new wArray(wDict.DATA);
					for(Datapacket dp : dps) {
						w_dps.add(dp.get_wobjs());
					}
					w_device.add(w_dps);
					datapackets.put(device, dps);
				}
				w_devices.add(w_device);
			}
			wArray w_ims = new wArray(wDict.ITEMS);
			LinkedList<InformMessage> location_ims = root_inst.get_communicator().get_ims(location.get_id());
			if(null != location_ims) {
				// The communicator's list is locked while it is read, so it cannot change during
				// the copy.
				synchronized(location_ims) {
					for(InformMessage im : location_ims) {
						w_ims.add(im.get_wobjs());
						ims.add(im);
					}
				}
			}
			// A location with neither devices nor messages is left out.
			if(w_devices.isEmpty() && w_ims.isEmpty()) {
				continue;
			}
			wObject w_location = new wObject();
			w_location.add(new wNumber(wDict.ID, location.get_id()));
			w_location.add(w_devices);
			w_location.add(w_ims);
			w_locations.add(w_location);
		}
		if(!w_locations.isEmpty()) {
			l_body.add(w_locations);
		}
		wArray w_orders = new wArray(wDict.ORDERS);
		for(Order order : root_inst.get_communicator().get_orders_copy()) {
			// EPR orders that are already informed are skipped; every other order is sent on every
			// append.
			if(!(order instanceof EPROrder) || !((EPROrder)order).is_informed()) {
				w_orders.add(order.get_wobjs());
				orders.add(order);
			}
		}
		if(!w_orders.isEmpty()) {
			l_body.add(w_orders);
		}
		if(root_inst.get_log().get_remote_logging()) {
			// The records sent here are kept so that only these are acknowledged later.
			records = root_inst.get_log().get_records();
			if(null != records) {
				wArray w_records = new wArray(wDict.LOGGING);
				for(LogRecord record : records) {
					w_records.add(record.get_wobjs());
				}
				l_body.add(w_records);
			}
		}
	}

	public void set_informed() {
		for(Datashot datashot : datashots) {
			datashot.set_informed();
		}
		for(Device device : commands.keySet()) {
			device.get_commands_container().remove_commands(commands.get(device));
		}
		for(Device device : datapackets.keySet()) {
			device.remove_datapackets(datapackets.get(device));
		}
		LinkedList<Order> done = new LinkedList<>();
		for(Order order : orders) {
			// Non-EPR orders are always removed. For each EPR order informed(timestamp) is called,
			// and the order is removed only when that returns true and its result is no longer
			// IN_ORDER, so an order still in progress is sent again.
			if(!(order instanceof EPROrder) || (((EPROrder)order).informed(timestamp) && (EProcResult.IN_ORDER != ((EPROrder)order).get_epr()))) {
				done.add(order);
			}
		}
		root_inst.get_communicator().remove_orders(done);
		for(InformMessage im : ims) {
			// Messages are marked sent before the communicator is told which ones were delivered.
			im.set_sent();
		}
		root_inst.get_communicator().set_ims_informed(ims);
		if(null != records) {
			root_inst.get_log().set_informed(records);
		}
	}
}
