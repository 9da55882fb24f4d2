/*
 * Represents one configured field device: it is built from a wObject record, loads a driver
 * instance for its vendor and device ids, and binds that driver either straight to a controller
 * interface or through a chain of gateways. After init, inquiry_request queues the device on an
 * interrogator, which later calls inquiry to fill a Datashot. Results and asynchronous packets
 * reach set_datashot, which also clears the inquiring flag. When the controller type is BY_CLIENT,
 * results go to the measures event handler and are not stored. Commands pass through a
 * CommandsContainer that is shared per device id and gated by the device mode in exec.
 */
package ru.p5277.controller.base.local;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.DeviceHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterrogatePeriod;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.ArchEvent;
import c5277_interfaces.events.ButtonEvent;
import c5277_interfaces.events.CommandEvent;
import c5277_interfaces.events.Event;
import c5277_interfaces.events.EventEvent;
import c5277_interfaces.events.StartEvent;
import c5277_interfaces.instances.BridgeInstance;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.DeviceInstance;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimerTask;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datapacket;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.database.CntrInterface;
import ru.p5277.controller.base.database.DeviceType;
import ru.p5277.controller.base.database.GatewayInterface;
import ru.p5277.controller.base.enums.EAggregationEvent;
import ru.p5277.controller.base.enums.EAggregationPeriod;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EDeviceType;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.p5277.controller.base.enums.EUIDeviceMode;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.commands.CommandByDevice;
import ru.p5277.controller.base.local.commands.CommandByScenario;
import ru.p5277.controller.base.local.commands.CommandsContainer;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.ServerBridge;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Device extends CommonDevice
{
	/**
	 * Keyed by device id. The constructor reuses an entry already here, so a Device constructed
	 * again with the same id shares the earlier container, including its queued commands and
	 * schedule tasks.
	 */
	private static final HashMap<Long, CommandsContainer>commands_by_device_id = new HashMap<>();
	private Location location;
	private DeviceType type;
	/**
	 * BY_LOCATION means the device has no period of its own, and inquiry_request then never
	 * promotes a frequent request to a full one.
	 */
	private EInterrogatePeriod eip = EInterrogatePeriod.BY_LOCATION;
	private EAggregationPeriod eap = EAggregationPeriod.BY_LOCATION;
	private EAggregationEvent eae = EAggregationEvent.DISABLED;
	private Long place_id;
	private boolean disabled = false;
	/**
	 * Only stored and returned here; callers set it through set_inq_timestamp.
	 */
	private long inq_timestamp = 0;
	private boolean extrascan = false;
	/**
	 * Both delays are in milliseconds, taken from device params; 0 means connect does not sleep.
	 */
	private long before_conn_delay = 0;
	private long after_conn_delay = 0;
	/**
	 * exec and set_mode rely on the numeric order of mode ids, not only on equality.
	 */
	private EUIDeviceMode mode = EUIDeviceMode.SCENARIOS;

	private String name;
	private String icon = "default";
	private Gateway root_gateway = null;
	private Interrogator interrogator = null;
	private Datashot datashot;
	private CommandsContainer commands = null;
	/**
	 * Guarded by synchronized(datapackets). bridge_communicate and get_datapackets_copy append to
	 * it, and remove_datapackets drains it.
	 */
	private final LinkedList<Datapacket> datapackets = new LinkedList<>();
	/**
	 * Guarded by its own monitor; inquiry caps it so the oldest presses are dropped first.
	 */
	private final LinkedList<ButtonEvent> button_events = new LinkedList<>();
	private HashMap<Integer,ConfigurationRecord>crs = null;
	/**
	 * True from the moment the device is handed to an interrogator until the next set_datashot.
	 */
	private boolean inquiring = false;
	/**
	 * While set, inquiry_request publishes a LIMIT status instead of inquiring.
	 */
	private boolean limit = false;
	/**
	 * Updated only when a frequent request is promoted to a full inquiry.
	 */
	private long last_inquiry = 0;
	private long start_timestamp = 0;
	/**
	 * Registered with event-capable drivers through receiver_init and called for each unsolicited
	 * packet they receive.
	 */
	private DeviceHandler handler = new DeviceHandler()
	{
		@Override
		public EProcResult event(DeviceInstance l_instance, Packet l_packet)
		{
			EProcResult result = EProcResult.REJECTED;
			// A fresh Datashot is used, so each accepted packet replaces the stored snapshot as a
			// whole rather than merging into it.
			Datashot datashot = new Datashot(root_inst);
			result = ((DeviceEvInstance)l_instance).event(l_packet, datashot.get_measures());
			if (EProcResult.OK == result)
			{
				// Drivers may leave the MODE measure out; the device's own mode id is filled in so
				// the snapshot always carries it after an OK result.
				if (null == datashot.get_measures().get(EIntMeasureType.MODE.get_id()))
					datashot.get_measures().put(EIntMeasureType.MODE.get_id(), mode.get_id());
				datashot.set_network_status(ENetworkStatus.OK);
			}
			else
			{
				// REJECTED, FAULT and any other result not listed fall to the default branch and
				// mark the link UNSTABLE.
				switch (result)
				{					
					case BAD_CONNECTION:
						datashot.set_network_status(ENetworkStatus.UNSTABLE);
						break;
					case INVALID_DATA:
						datashot.set_network_status(ENetworkStatus.INVALID_DATA);
						break;
					case SENSELESS:
						return result; // неинформативные пакеты и не меняют состояние связи
					default:
						datashot.set_network_status(ENetworkStatus.UNSTABLE);
						break;
				}
			}
			// For local controllers the snapshot is stored and pushed through the communicator.
			// For BY_CLIENT it is only forwarded as full measures to the handler, if one exists.
			if (EControllerType.BY_CLIENT != project.get_controller().get_type())
			{
				set_datashot(datashot);
				// A missing communicator is only logged; the snapshot has already been stored by
				// set_datashot.
				if (null != root_inst.get_communicator())
				{
					root_inst.get_communicator().force();
				}
				else
				{
					root_inst.log(ELogType.ERR, toString(), "Communicator is null");
				}
			}
			else
			{
				InformEventHandler me_handler = root_inst.get_me_handler();
				if (null != me_handler)
					me_handler.measures_event(id, datashot.get_full_measures());
			}
			return result;
		}
	};

	/**
	 * Reads the record keys that get_wobjs writes back. Optional keys keep the field defaults when
	 * absent.
	 */
	public Device(c5277_instance l_root_inst, Project l_project, Location l_location, wObject l_wobj, HashMap<String, Device>l_pnps) throws Exception
	{
		super(l_root_inst, l_project, l_wobj);
		location = l_location;
		datashot = new Datashot(l_root_inst);
		// используется контейнер команд, уже созданный
		// для устройства с таким id (если такое устройство уже было добавлено)
		commands = commands_by_device_id.get(id);
		// First device with this id creates and registers the container.
		if (null == commands)
		{
			commands = new CommandsContainer(l_root_inst);
			commands_by_device_id.put(id, commands);
		}
		int type_id = l_wobj.get(wDict.TYPE_ID).getInteger();
		type = project.get_dev_types().get(type_id);		
		name = l_wobj.get(wDict.NAME).getString();
		icon = l_wobj.get(wDict.ICON).getString();
		place_id = l_wobj.get(wDict.PLACE_ID).getLong();
		disabled = l_wobj.get(wDict.DISABLED).getBoolean();
		if (l_wobj.contains(wDict.INTERROGATE_PERIOD_ID))
			eip = EInterrogatePeriod.fromInt(l_wobj.get(wDict.INTERROGATE_PERIOD_ID).getInteger());
		if (l_wobj.contains(wDict.AGGREGATION_PERIOD_ID))
			eap = EAggregationPeriod.fromInt(l_wobj.get(wDict.AGGREGATION_PERIOD_ID).getInteger());
		if (l_wobj.contains(wDict.AGGREGATION_EVENT_ID))
			eae = EAggregationEvent.fromInt(l_wobj.get(wDict.AGGREGATION_EVENT_ID).getInteger());
		// A present but null MODE sets SCENARIOS directly. A non-null value goes through set_mode,
		// which clamps ids below MANUAL up to MANUAL.
		if (l_wobj.contains(wDict.MODE))
		{
			if (null != l_wobj.get(wDict.MODE).getInteger())
				set_mode(EUIDeviceMode.fromInt(l_wobj.get(wDict.MODE).getInteger()));
			else
				mode = EUIDeviceMode.SCENARIOS;
		}
		if (l_wobj.contains(wDict.EXTRASCAN))
			extrascan = l_wobj.get(wDict.EXTRASCAN).getBoolean();
		// Devices with a non-empty uid are registered in l_pnps; a later device with the same uid
		// replaces the earlier entry.
		if (null != uid && !uid.isEmpty())
			l_pnps.put(uid, this);
		try
		{
			// The param value is parsed as whole milliseconds, e.g. "500" gives a 500 ms sleep
			// before each connect. A non-numeric value is swallowed and leaves 0.
			Param tmp = get_param_by_type(EParamType.BEFORE_CONNECT_DELAY);
			if (null != tmp) // задержка указывается в мс в параметрах
				before_conn_delay = Integer.parseInt(tmp.get_value());
		}
		catch (Exception e) 
		{	}
		try
		{
			Param tmp = get_param_by_type(EParamType.AFTER_CONNECT_DELAY);
			if (null != tmp) // задержка указывается в мс в параметрах
				after_conn_delay = Integer.parseInt(tmp.get_value());
		}
		catch (Exception e) 
		{	}
	}

	/**
	 * Builds one device per item of the DEVICES list. Vendor 0 with the SCENARIO_BLOCKER device id
	 * gets the ScenarioBlockerDevice subclass; every other item becomes a plain Device.
	 */
	static public ProjectItemsContainer parse(c5277_instance l_root_inst, wObject l_wobj, Project l_project, Location l_location, HashMap<String, Device>l_pnps) throws Exception
	{
		ProjectItemsContainer<Device>result = new ProjectItemsContainer<>(l_root_inst);
		for (wObject witem : l_wobj.get(wDict.DEVICES).getItems())
		{
			int device_id = witem.get(wDict.DEVICE_ID).getInteger();
			int vendor_id = witem.get(wDict.VENDOR_ID).getInteger();
			Device item = null;
			if ((0 == vendor_id) && (EDeviceType.SCENARIO_BLOCKER.get_id() == device_id))
				item = new ScenarioBlockerDevice(l_root_inst, l_project, l_location, witem, l_pnps);
			else
				item = new Device(l_root_inst, l_project, l_location, witem, l_pnps);
			result.put(item.get_id(), item);
		}
		return result;
	}

	/**
	 * Appends this class's fields to the base record using the same keys the constructor reads, so
	 * a written record can be parsed again.
	 */
	@Override
	public wObject get_wobjs() throws Exception
	{
		wObject result = super.get_wobjs();
		result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
		result.add(new wString(wDict.NAME, name));
		result.add(new wString(wDict.ICON, icon));
		result.add(new wNumber(wDict.PLACE_ID, place_id));
		result.add(new wNumber(wDict.DISABLED, disabled));
		result.add(new wNumber(wDict.INTERROGATE_PERIOD_ID, eip.get_id()));
		result.add(new wNumber(wDict.AGGREGATION_PERIOD_ID, eap.get_id()));
		result.add(new wNumber(wDict.AGGREGATION_EVENT_ID, eae.get_id()));
		// A null mode is written as a null number, which the constructor maps back to SCENARIOS.
		result.add(new wNumber(wDict.MODE, (null == mode) ? null : mode.get_id()));
		result.add(new wNumber(wDict.EXTRASCAN, extrascan));
		return result;
	}

	/**
	 * Serializes the current snapshot and tags it with the device id.
	 */
	public wObject get_data_wobj() throws Exception
	{
		wObject result = new wObject();
		datashot.get_wobj(result);
		result.add(new wNumber(wDict.ID, id));
		return result;
	}

	/**
	 * Safe to call repeatedly: it returns at once after a success, and any failure leaves
	 * initialized false so the next inquiry_request retries.
	 */
	public void init()
	{
		if (initialized)
		{
			return;
		}
		root_inst.log(ELogType.ERR, toString(), "init...");
		if (null == instance)
		{
			// Vendor 0 marks built-in types. SCENARIO_LAUNCHER needs no library and counts as
			// initialized at once, NETMON loads a library, and other built-ins stay without an
			// instance.
			if (0 == vendor_id)
			{
				EDeviceType edt = EDeviceType.fromInt(device_id);
				switch (edt)
				{
					case SCENARIO_LAUNCHER:
						initialized = true;
						break;
					case NETMON:
						// Library key packs the vendor into the high 16 bits, e.g. vendor 3 and
						// device 0x21 give 0x30021.
						instance = root_inst.get_loader().create_instance(EContentType.DEVICE_LIBRARY, vendor_id * 0x10000 + device_id, root_inst);
						break;
					default:
						break;
				}
			}
			else
			{
				instance = root_inst.get_loader().create_instance(EContentType.DEVICE_LIBRARY, vendor_id * 0x10000 + device_id, root_inst);
			}
			if ((null == instance) && (0 != vendor_id) && (EDeviceType.SCENARIO_LAUNCHER.get_id() != device_id) && (EDeviceType.SCENARIO_BLOCKER.get_id() != device_id))
				root_inst.log(ELogType.ERR, toString(), "absent instance library");
		}
		if (null != instance)
		{
			// Walks parent links up to the topmost gateway. A null result means the device hangs
			// directly on a controller interface.
			Gateway parent_gateway = (null == gateway_id) ? null : project.get_gateway(gateway_id);
			{
				Gateway tmp = parent_gateway;
				while ((null != tmp) && (null != tmp.get_parent_gateway()))
					tmp = tmp.get_parent_gateway();
				root_gateway = tmp;
			}
			if (null == root_gateway) // прямое подключение устройства к контроллеру
			{
				root_inst.log(ELogType.ERR, toString(), "direct connect to controller");
				CntrInterface owner_iface = project.get_controller_ifaces().get(owner_iface_id);
				// A missing interface record or an unknown real interface leaves iface null, and
				// the driver then gets a null interface.
				iface = (null == owner_iface) ? null
						: project.get_controller().get_real_iface(owner_iface.get_type(), owner_iface.get_num());
				if ((null != iface) && (iface instanceof ServerBridge)) // bridge для работы со встроенным контроллером через ServerBridge
					((ServerBridge)iface).set_device(this);
				// Registers an interrogator for this controller interface; the interface is cast
				// to RealInterface for that.
				interrogator = project.get_controller().add_interrogator(owner_iface, iface_info, (RealInterface)iface);				
				EProcResult epr = (((DeviceInstance)instance).init(project.get_controller(), iface, get_params_map()));
				root_inst.log(ELogType.ERR, toString(), "instance init:"+epr.toString());
				// The asynchronous receiver is attached only when init did not fail and the driver
				// is event-capable.
				if (((EProcResult.OK == epr) || (EProcResult.SENSELESS == epr)) && (instance instanceof DeviceEvInstance))
					((DeviceEvInstance)instance).receiver_init(handler);
				// UNSUPPORTED also counts as initialized. The driver is disconnected right after
				// init, and connect opens it again when needed.
				if ((EProcResult.OK == epr) || (EProcResult.SENSELESS == epr) || (EProcResult.UNSUPPORTED == epr))
				{
					((DeviceInstance)instance).disconnect();
					initialized = true;
				}
			}
			else
			{
				// One interrogator per root gateway. The immediate parent gateway is initialized
				// with it on demand, and a failure there stops device init.
				interrogator = project.get_controller().add_interrogator(root_gateway);
				if (!parent_gateway.is_initialized())
					parent_gateway.init(interrogator);
				if (!parent_gateway.is_initialized())
				{
					root_inst.log(ELogType.ERR, toString(), "gateway instance not initialized");
				}
				else
				{
					try 
					{
						root_inst.log(ELogType.ERR, toString(), "init (gateway is ok)");
						GatewayInterface owner_iface = project.get_gateway_ifaces().get(owner_iface_id);
						// The parent gateway's driver supplies the channel for this device from
						// the owning gateway interface number and this device's iface info.
						iface = (parent_gateway.get_instance().get_next_iface(owner_iface.get_num(), iface_info.get_type(), iface_info.get_num(), iface_info.get_params_map()));
						root_inst.log(ELogType.DBG, toString(), "got next iface:"+((null == iface) ? "null" : iface.toString())+", info:"+iface_info.toString());
						EProcResult epr = ((DeviceInstance)instance).init(parent_gateway.get_instance(), iface, get_params_map());
						root_inst.log(ELogType.ERR, toString(), "instance init:"+epr.toString());
						// Same success rule as the direct path: OK, SENSELESS or UNSUPPORTED.
						initialized = ((EProcResult.OK == epr) || (EProcResult.SENSELESS == epr) || (EProcResult.UNSUPPORTED == epr));						
						root_inst.log(ELogType.ERR, toString(), "initialized:"+Boolean.toString(initialized));
						if (((EProcResult.OK == epr) || (EProcResult.SENSELESS == epr)) && (instance instanceof DeviceEvInstance))
							((DeviceEvInstance)instance).receiver_init(handler);
					}
					catch (Exception ex)
					{
						root_inst.log(ELogType.ERR, toString(), ex);
					}
				}				
			}
		}
	}

	public void inquiry_request(boolean l_frequent)
	{
		inquiry_request(l_frequent, false);
	}

	/**
	 * l_frequent asks for a light poll and l_forced is passed on to the interrogator.
	 */
	public void inquiry_request(boolean l_frequent, boolean l_forced)
	{
		boolean frequent = l_frequent;
		// With an own period, a frequent request is promoted to a full inquiry once at least
		// period minus 10 s has passed. For example, with a 60000 ms period the threshold is 50000
		// ms, so a request 52 s after the last promotion becomes full.
		if (frequent && (EInterrogatePeriod.BY_LOCATION != eip))
		{
			long inquiry = System.currentTimeMillis();
			if ((inquiry - last_inquiry) >= (eip.get_period() - 10L * 1000L))
			{
				last_inquiry = inquiry;
				frequent = false;
			}
		}
		// Limit takes priority over the disabled flag and over initialization.
		if (limit)
		{
			Datashot datashot = new Datashot(root_inst);
			datashot.set_network_status(ENetworkStatus.LIMIT);
			if (EControllerType.BY_CLIENT != project.get_controller().get_type())
			{
				set_datashot(datashot);
				root_inst.get_communicator().force();
			}
			else
			{
				InformEventHandler me_handler = root_inst.get_me_handler();
				if (null != me_handler)
					me_handler.measures_event(id, datashot.get_full_measures());
			}
		}
		else if (!disabled)
		{
			// Lazy init: a device that failed earlier gets another attempt on every request.
			if (!initialized)
			{
				root_inst.log(ELogType.INF, toString(), "init by inquiry request");
				init();
			}
			boolean success = true;
			if (initialized)
			{
				// Scenario launcher and blocker have no driver to poll, so their current snapshot
				// is simply marked OK.
				if ((0 == vendor_id) && (((EDeviceType.SCENARIO_LAUNCHER.get_id() == device_id)) || (EDeviceType.SCENARIO_BLOCKER.get_id() == device_id)))
					datashot.set_network_status(ENetworkStatus.OK);
				else
				{
					// With a healthy link a frequent request is skipped; an unhealthy link is
					// always polled, even on a frequent request.
					if ((ENetworkStatus.OK == datashot.get_network_status()) && frequent)
					{
						// связь есть, частый опрос пропускается
					}
					else
					{
						root_inst.log(ELogType.INF, toString(), "inquiry request"+(frequent ? "(frequent)" : ""));
						Interrogator _interrogator = get_interrogator();
						if (null != _interrogator)
						{
							// Set before queueing so is_inquiring already reports true while the
							// interrogator holds the device.
							inquiring = true;
							_interrogator.add_device(this, l_forced);
						}
						else
						{
							root_inst.log(ELogType.INF, toString(), "skip inquiry request, absent interrogator");
							success = false;
						}
					}
				}
			}
			// Only a missing interrogator reports INIT_FAULT. A device whose init failed publishes
			// nothing here.
			if (!success)
			{
				Datashot datashot = new Datashot(root_inst);
				datashot.set_network_status(ENetworkStatus.INIT_FAULT);
				if (EControllerType.BY_CLIENT != project.get_controller().get_type())
				{
					set_datashot(datashot);
					root_inst.get_communicator().force();
				}
				else
				{
					InformEventHandler me_handler = root_inst.get_me_handler();
					if (null != me_handler)
						me_handler.measures_event(id, datashot.get_full_measures());
				}
			}
		}
	}

	public void inquiry_start()
	{
		root_inst.log(ELogType.INF, toString(), "inquiry start, period:"+eip.toString());
		init();
	}

	/**
	 * Wraps the driver connect with the configured delays. Any exception, including an interrupted
	 * sleep, yields FAULT; no instance yields REJECTED.
	 */
	public EProcResult connect(boolean l_silent)
	{
		EProcResult result;
		if (null == instance)
			result = EProcResult.REJECTED;
		else
		{
			try
			{
				if (0 != before_conn_delay)
					Thread.sleep(before_conn_delay);
				result = ((DeviceInstance)instance).connect(null);
				if (0 != after_conn_delay)
					Thread.sleep(after_conn_delay);
			}
			catch (Exception ex)
			{
				result = EProcResult.FAULT;
				root_inst.log(ELogType.ERR, ex);
			}
		}
		return result;
	}

	/**
	 * Also disables the driver instance, and always reports OK.
	 */
	public EProcResult disconnect(boolean l_silent)
	{
		EProcResult result = EProcResult.OK;
		if (null != instance)
		{
			((DeviceInstance)instance).disconnect();
			instance.disable();
		}
		return result;
	}

	/**
	 * Called by the interrogator with the snapshot to fill. Returns REJECTED without touching the
	 * driver when there is no instance or when this device or its parent gateway is not
	 * initialized.
	 */
	public EProcResult inquiry(Datashot l_datashot)
	{
		EProcResult result = EProcResult.REJECTED;
		if ((null != instance) && is_initialized())
		{
			HashMap<Integer,Event>events = new HashMap<>();
			// The driver gets the current time delta before each poll.
			instance.update_time_delta(root_inst.get_time_delta());			
			result = instance.inquire(l_datashot.get_measures(), events);
			// Events returned by the driver are dispatched even when the poll result is not OK.
			if ((EProcResult.OK == result) && (null == l_datashot.get_measures().get(EIntMeasureType.MODE.get_id())))
				l_datashot.get_measures().put(EIntMeasureType.MODE.get_id(), mode.get_id());
			for (Event event : events.values())
			{
				root_inst.log(ELogType.INF, toString(), "Got event:"+event.toString());
				if (event instanceof ButtonEvent)
				{
					synchronized (button_events)
					{
						// Removing one entry before each add once the size exceeds 128 keeps at
						// most 129 presses.
						if (button_events.size() > 128)
							button_events.poll();
						button_events.add((ButtonEvent)event);
					}
				}
				else if (event instanceof StartEvent)
				{
					start_timestamp = ((StartEvent)event).get_timestamp();
				}
				else if (event instanceof CommandEvent)
				{
					// Device-originated commands are recorded in the shared container. EXECUTE
					// ones are also handed to the scenario dispatcher.
					CommandByDevice cbd = new CommandByDevice(root_inst, id, (CommandEvent)event, true);
					commands.add(cbd, false);
					if (ECommandType.EXECUTE == cbd.get_type())
						root_inst.get_scenario_dispatcher().add_command(cbd);
				}
				else if (event instanceof ArchEvent)
				{
					l_datashot.add_arch_measures((ArchEvent)event);
				}
				else if (event instanceof EventEvent)
				{
					l_datashot.add_event((EventEvent)event);
				}
				else
					root_inst.log(ELogType.ERR, toString(), "Unknown event type, "+event.toString());
			}
		}
		return result;
	}

	/**
	 * Applies mode gating, then forwards the command to the driver.
	 */
	public EProcResult exec(Command l_command)
	{
		// SET_MODE takes the new mode from the first param byte, read as unsigned, and bypasses
		// the mode checks below.
		if (ECommandType.SET_MODE == l_command.get_type())
		{
			set_mode(EUIDeviceMode.fromInt(l_command.get_param()[0] & 0xff));
		}
		else if (	(l_command instanceof CommandByScenario) && (EUIDeviceMode.SCENARIOS.get_id() > mode.get_id()) ||
					(EUIDeviceMode.REMOTE.get_id() > mode.get_id())
				)
			return EProcResult.REJECTED;
		if ((null != instance) && is_initialized())
		{
			try
			{
				EProcResult resut = instance.exec(l_command.get_type(), l_command.get_channel_num(), l_command.get_param());
				// A driver without mode support still counts as success, because the mode is
				// already stored locally.
				if ((EProcResult.UNSUPPORTED == resut) && (ECommandType.SET_MODE == l_command.get_type()))
					return EProcResult.OK;
				return resut;
				
			}
			catch (Exception e) { root_inst.log(ELogType.ERR, toString(), e); }
		}
		return EProcResult.REJECTED;
	}

	/**
	 * Only drivers implementing DeviceESInstance can be touched; anything else reports false.
	 */
	public boolean touch()
	{
		if ((null != instance) && is_initialized() && (instance instanceof DeviceESInstance))
			return ((DeviceESInstance)instance).touch();
		return false;
	}

	/**
	 * Passes one packet through a bridge driver: the data is logged as text and hex, queued for
	 * sending, and any response already available is pulled at once.
	 */
	public void bridge_communicate(Datapacket l_datapacket)
	{
		if ((null != instance) && is_initialized() && (instance instanceof BridgeInstance))
		{
			root_inst.log(ELogType.INF, toString(), ">>>"+(new String(l_datapacket.get_data()))+"["+Utils.printHexBinary(l_datapacket.get_data())+"]");
			((BridgeInstance)instance).tx_add(l_datapacket.get_data());
			byte[] data = ((BridgeInstance)instance).rx_pull();
			// Empty or null responses are dropped and not queued.
			if ((null != data) && (0 != data.length))
			{
				synchronized(datapackets)
				{
					datapackets.add(new Datapacket(0, data));
				}	
			}
		}
	}

	public boolean get_enabled()
	{
		return !disabled;
	}

	public Datashot get_datashot(){return datashot;}
	/**
	 * Every snapshot replacement ends an inquiry in progress from this device's point of view.
	 */
	public void set_datashot(Datashot l_datashot)
	{
		datashot = l_datashot;
		inquiring = false;
	}

	public void add_commands(Collection<Command>l_commands)
	{
		commands.addAll(l_commands);
	}

	public void add_command(Command l_command)
	{
		commands.add(l_command);
	}

	public CommandsContainer get_commands_container() { return commands; }

	public boolean get_extrascan() { return extrascan; }

	public DeviceType get_type() { return type; }

	public long get_inq_timestamp() { return inq_timestamp; }
	public void set_inq_timestamp(long l_timestamp) { inq_timestamp = l_timestamp; }

	public DeviceInstance get_instance() { return (DeviceInstance)instance; }

	public EUIDeviceMode get_mode() { return mode; }

	/**
	 * Param layout: byte 0 is the begin command type, bytes 1 to 4 the begin delay, byte 5 the end
	 * command type, bytes 6 to 9 the end delay, and bytes 10 onward the value for SET_VALUE. Fewer
	 * than 10 bytes gives INVALID_DATA.
	 */
	public EProcResult schedule(final Command l_command)
	{
		EProcResult result = EProcResult.OK;
		if ((null != l_command.get_param()) && (10 <= l_command.get_param().length))
		{
			try
			{
				ECommandType begin_ect = ECommandType.fromInt(l_command.get_param()[0] & 0xff);
				final ECommandType end_ect = ECommandType.fromInt(l_command.get_param()[5] & 0xff);
				// ByteBuffer reads big-endian, and the mask keeps the value unsigned. For example,
				// bytes 00 00 EA 60 give 60000, shown as 60 s in the task description.
				ByteBuffer bb = ByteBuffer.wrap(l_command.get_param(), 1, 4);
				final long begin_delay = bb.getInt() & 0xffffffffL;
				bb = ByteBuffer.wrap(l_command.get_param(), 6, 4);
				final long end_delay = bb.getInt() & 0xffffffffL;
				byte[] param = null;
				// The trailing value is copied only for SET_VALUE; other begin commands get a null
				// param.
				if ((ECommandType.SET_VALUE == begin_ect) && (10 < l_command.get_param().length))
				{
					param = new byte[l_command.get_param().length - 10];
					System.arraycopy(l_command.get_param(), 10, param, 0, param.length);
				}
				final Command cmd1 = new Command(root_inst, ECommandSource.SCHEDULE, begin_ect, l_command.get_device_id(), l_command.get_channel_num(), param, 0);
				final Command cmd2;
				// CANCEL as the end type means no end task is scheduled.
				if (ECommandType.CANCEL != end_ect)
					cmd2 = new Command(root_inst, ECommandSource.SCHEDULE, end_ect, l_command.get_device_id(), l_command.get_channel_num(), null, 0);
				else
					cmd2 = null;
				// Inside the anonymous TimerTask, this refers to the task, so the device is
				// captured for the description.
				final Device device = this;
				commands.add_schedule_task(	l_command.get_channel_num(),
						new TimerTask()
						{
							@Override
							public void run()
							{
								root_inst.log(ELogType.INF, toString(), "schedule activated");
								// The begin command is queued and followed by a full inquiry
								// request so its effect is polled.
								commands.add(cmd1, true);
								inquiry_request(false);
							}								
							@Override
							public String toString()
							{
								return device.toString()+" "+
										cmd1.toString()+":"+Long.toString(begin_delay / 1000)+((null != cmd2) ? "s. -> "+cmd2.toString()+":"+Long.toString(end_delay / 1000)+"s." : "s.");
							}
						},
						begin_delay,
						(null == cmd2) ?
							null
						: new TimerTask()
							{
								@Override
								public void run()
								{
									root_inst.log(ELogType.INF, toString(), "schedule done");
									// The end task first clears all schedule tasks of the channel.
									// The end command is queued only when end_delay is non-zero.
									commands.remove_schedule_tasks(cmd1.get_channel_num());
									if (0 != end_delay)
									{
										commands.add(cmd2, true);
										inquiry_request(false);
									}
								}								
							},
						end_delay
						);
			}
			catch (Exception ex)
			{
				// Malformed command type bytes or other failures end as FAULT after logging.
				root_inst.log(ELogType.ERR, ex);
				result = EProcResult.FAULT;
			}
		}
		else
			result = EProcResult.INVALID_DATA;
		return result;
	}

	/**
	 * Does nothing when the id is unchanged. Ids below MANUAL are stored as MANUAL.
	 */
	public void set_mode(EUIDeviceMode l_mode)
	{
		if (mode.get_id() != l_mode.get_id())
		{
			mode = (l_mode.get_id() < EUIDeviceMode.MANUAL.get_id()) ? EUIDeviceMode.MANUAL : l_mode;
			root_inst.log(ELogType.INF, toString(), "Установлен режим "+mode.toString());
			// Entering SCENARIOS resets the triggers of every scenario that controls this device,
			// if config and the scenarios block are present.
			if (EUIDeviceMode.SCENARIOS.get_id() == mode.get_id())
			{
				Config config = root_inst.get_config();
				if (null != config)
				{
					final ScenariosBlock scenarios_block = config.get_scenarios_block();
					if (null != scenarios_block)
					{
						root_inst.log(ELogType.INF, toString(), "Сброс триггеров в сецариях управляющих этим устройством");
						scenarios_block.reset_triggers_by_control_device(id);
					}
				}
			}
		}
	}

	/**
	 * Returns null when there is no instance or it is not initialized. Otherwise it pulls any
	 * pending bridge data into the queue and returns a snapshot copy, so the caller can iterate
	 * outside the lock.
	 */
	public LinkedList<Datapacket>get_datapackets_copy()
	{
		LinkedList<Datapacket>result = null;
		if ((null != instance) && is_initialized())
		{
			synchronized(datapackets)
			{
				if (instance instanceof BridgeInstance)
				{
					byte[] data = ((BridgeInstance)instance).rx_pull();
					if (null != data)
						datapackets.add(new Datapacket(0, data));
				}
				result = new LinkedList<>(datapackets);
			}
		}
		return result;
	}

	/**
	 * Removes the packets the caller took from a copy; packets added since then stay queued.
	 */
	public void remove_datapackets(LinkedList<Datapacket>l_datapackets)
	{
		synchronized(datapackets)
		{
			datapackets.removeAll(l_datapackets);
		}
	}

	/**
	 * A device behind a gateway counts as ready only while that gateway is also initialized.
	 */
	@Override
	public boolean is_initialized()
	{
		Gateway parent_gateway = (null == gateway_id) ? null : project.get_gateway(gateway_id);
		return (null == parent_gateway) ? initialized : (initialized & parent_gateway.is_initialized());
	}

	/**
	 * For a plug-and-play root gateway with a non-empty UID param, prefers the controller's
	 * interrogator registered for that UID, and falls back to the one set up in init.
	 */
	public Interrogator get_interrogator()
	{
		Interrogator result = interrogator;
		if ((null != root_gateway) && root_gateway.get_type().is_pnp())
		{			
			Param param = root_gateway.get_param_by_type(EParamType.UID);
			String _uid = (null == param) ? null : param.get_value();
			if ((null != _uid) && (!_uid.isEmpty()))
			{
				Interrogator tmp = project.get_controller().get_interrogator_by_gateway_uid(_uid);
				if (null != tmp)
					result = tmp;
			}
		}
		return result;
	}

	/**
	 * Compares the fields that affect connection and polling. When they match, the old object is
	 * kept, and descriptive fields such as name, icon, place and aggregation settings are copied
	 * onto it. A null old object counts as different.
	 */
	@Override
	public boolean equals(ProjectItem l_old_obj) throws Exception
	{
		boolean equal = true;
		Device old_obj = (Device)l_old_obj;
		if (null != old_obj)
		{
			equal &= ((null == gateway_id) && (null == old_obj.get_parent_gateway_id())) ||
					((null != gateway_id) && (null != old_obj.get_parent_gateway_id()) && (gateway_id.longValue() == old_obj.get_parent_gateway_id().longValue()));
			equal &= (vendor_id == old_obj.get_vendor_id()) && (device_id == old_obj.get_device_id());
			equal &= (disabled == old_obj.is_disabled());
			equal &= (mode.get_id() == old_obj.get_mode().get_id());
			equal &= (extrascan == old_obj.get_extrascan());
			equal &= ((null == owner_iface_id) && (null == old_obj.get_owner_iface_id())) ||
					((null != owner_iface_id) && (null != old_obj.get_owner_iface_id()) && owner_iface_id.equals(old_obj.get_owner_iface_id()));
			equal &= (eip.get_id() == old_obj.get_eip().get_id());
			// When this side has no iface info, that field is not compared.
			if (null != iface_info)
				equal &= iface_info.equals(old_obj.get_iface_info());
			equal &= (params.equals(old_obj.get_params()));
		}
		else
			equal = false;
		if (equal)
		{
			old_obj.set_eap(eap);
			old_obj.set_eae(eae);
			old_obj.set_place_id(place_id);
			old_obj.set_name(name);
			old_obj.set_comment(comment);
			old_obj.set_icon(icon);
		}
		return equal;
	}

	/**
	 * Stops the command container, the driver and the interface, then clears them so a later init
	 * starts over. The container stays registered by id.
	 */
	@Override
	public void disable()
	{
		root_inst.log("disable for "+toString());
		commands.shutdown();
		if (null != instance)
		{
			try
			{
				((DeviceInstance)instance).shutdown();
			}
			catch (Exception ex)
			{
				root_inst.log(ELogType.ERR, ex);
			}
		}
		// The interface is disconnected after the driver shutdown, and any exception from the
		// driver has already been logged.
		if (null != iface)
			iface.disconnect();
		initialized = false;
		iface = null;
		instance = null;		
	}

	private boolean is_disabled() { return disabled; }

	/**
	 * Only setting the flag is logged; clearing it is silent.
	 */
	public void set_limit(boolean l_limit)
	{
		limit = l_limit;
		if (limit)
			root_inst.log(ELogType.INF, toString(), "LIMITED");
	}
	public void set_name(String l_name) { name = l_name; }
	public String get_name() { return name; }
	public EInterrogatePeriod get_eip() { return eip; }

	public void set_eap(EAggregationPeriod l_eap) { eap = l_eap; }

	public void set_eae(EAggregationEvent l_eae) { eae = l_eae; }

	public void set_place_id(Long l_place_id) { place_id = l_place_id; }
	public Long get_place_id() { return place_id; }

	void set_icon(String l_icon) { icon = l_icon; }

	public boolean is_inquiring() { return inquiring; }

	public long get_start_timestamp() { return start_timestamp; }
	/**
	 * Выбирает события нажатий с кнопки и сбрасывает их
	 * @param l_button_num - номер кнопки
	 * @param l_button_code - код события (null - любое)
	 * @return - существовали ли такие
	 */
	public boolean pull_button_events(int l_button_num, Integer l_button_code)
	{
		boolean exist = false;
		// Iterates a copy so matching entries can be removed from the live list in the same pass;
		// every matching press is removed, not only the first.
		synchronized (button_events)
		{
			for (ButtonEvent event : new LinkedList<ButtonEvent>(button_events))
			{
				if (	(event.get_button_num() == l_button_num) &&
						((null == l_button_code) || (l_button_code == event.get_code())) )
				{
					button_events.remove(event);
					exist = true;
				}
			}
		}
		return exist;
	}

	public DeviceHandler get_handler() { return handler; }

	/**
	 * Uses the runtime class name, so subclasses such as ScenarioBlockerDevice show their own
	 * name. The comment part is added only when it is non-empty.
	 */
	@Override
	public String toString()
	{
		return	getClass().getSimpleName()+
				" ["+Long.toString(id)+"]"+
				Utils.Short2Hex(vendor_id)+":"+Utils.Short2Hex(device_id)+
				" "+name+(comment.isEmpty() ? "" : (" ("+comment+")"));
	}
}
