/*
 * Central runtime object of a controller, holding its logging, configuration, loader and service
 * managers, and handing itself to each of them. After a constructor has installed the log and the
 * BouncyCastle provider, start() loads the config and, outside BY_CLIENT mode, resolves a site id
 * and maps it to a server host. It then builds a protocol client whose received packets go to
 * FunctionManager and, unless the type is CLOUD, a UDP server and a local TCP server on
 * CLIENT_PORT whose packets go to LocalFunctionManager. Finally it starts the communicator and
 * scenario dispatcher. shutdown() needs start() to have run first, since it uses objects that
 * start() creates. A shared time_delta shifts every timestamp the instance reports.
 */
package ru.p5277.controller.base;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProtocolType;

import java.io.File;
import java.io.FileWriter;
import java.security.Security;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.ScenarioDispatcher;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;
import ru.p5277.controller.base.network.SessionManager;
import ru.p5277.controller.base.network.UDPServer;
import ru.p5277.controller.base.network.functions.FunctionManager;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.p5277.controller.base.services.AudioManager;
import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.app.RecvHandler;
import ru.pp.w5277c.wprot.app.WClient;
import ru.pp.w5277c.wprot.app.WReceiver;
import ru.pp.w5277c.wprot.app.WServer;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.links.TCPWLink;
import ru.pp.w5277c.wprot.wPacket;

public class c5277_instance {
	public static final int SERVER_PORT = 5277;
	public static final int CLIENT_PORT = 15277;
	public static final String VERSION = "0.15";
	public static final long INFORM_PERIOD = 300;
	//
	public static final int EXIT_STATUS_OK 			= 0;
	public static final int EXIT_STATUS_UPDATE 	= 2;
	//
	public static final int SOCKET_TIMEOUT = 15000; 	// Таймаут простоя, млс.
	//
	public c5277_instance inst;
	private int port;
	private boolean scenarios_logging = false;
	private boolean protocol_logging = false;
	/**
	 * Local clock at construction; get_start_timestamp() adds the current time_delta to it.
	 */
	private long strart_timestamp = System.currentTimeMillis();
	/**
	 * Milliseconds added to the local clock by get_current_time() and get_start_timestamp();
	 * changed only through set_time_delta().
	 */
	private long time_delta = 0;
	private Log log;
	private Config config;
	private Loader loader;
	private SessionManager session_manager;
	private WClient wclient = null;
	private WServer local_server;
	private UDPServer udp_server;
	private AudioManager audio_manager;
	private Communicator communicator = null;
	private ScenarioDispatcher scenario_dispatcher;
	private String info = "";
	private int site_id;
	private HashMap<Integer,String> hosts = new HashMap<>();
	/**
	 * Null or a type other than CLOUD lets start() open the local servers; BY_CLIENT skips the
	 * whole network setup.
	 */
	private EControllerType allowed_type = null;
	private boolean shell_exec_allowed = true;
	private boolean traffic_compress = false;
	/**
	 * Both stay null until watchdog_enable() succeeds; shutdown() checks the timer before touching
	 * the file.
	 */
	private File watchdog_file = null;
	private Timer watchdog_timer = null;
	private String server_host = null;
	private InformEventHandler ie_handler = null;
	/**
	 * Null until shutdown() stores the requested code, which get_exit_status() then returns.
	 */
	private Integer exit_status = null;
	private RealInterface bluetooth_iface = null;
	/**
	 * Replaced by start(); every start() overload that does not take a protocol passes TCP.
	 */
	private EProtocolType protocol_type = EProtocolType.UDP;
	
	/**
	 * Installs a log whose methods do nothing, and whose get_records() returns null, so log calls
	 * made before or without a real log are discarded.
	 */
	public c5277_instance() throws Exception {
		inst = this;
		info = "";
		log = new Log(){
			@Override
			public LinkedList<LogRecord> get_records() {
				return null;
			}
			
			@Override
			public void put_record(LogRecord l_record) {
			}
			
			@Override
			public void set_informed(Collection<LogRecord> l_records) {
			}

			@Override
			public void log(ELogType elt, String string, Object o) {
			}
		};
		// Registers BouncyCastle as a JCA provider; Security.addProvider leaves an already
		// installed provider in place rather than adding a second copy.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Uses the supplied log at once to record library versions and the log level, so l_log must
	 * not be null.
	 */
	public c5277_instance(Log l_log, String l_info) throws Exception  {
		inst = this;
		log = l_log;
		log(ELogType.INF, this.toString(), "---c5277_lib, v." + c5277_instance.VERSION + "---------");
		log(ELogType.INF, this.toString(), "---c5277_interfaces, v.0.1.6---------");
		log(ELogType.INF, this.toString(), "LOG LEVEL " + log.get_level().toString());
		info = l_info;
		Security.addProvider(new BouncyCastleProvider());
	}
		
	/**
	 * Uses SERVER_PORT, TCP, no allowed type and no external bluetooth interface.
	 */
	public void start(int l_site_id, Config l_config, Loader l_loader) throws Exception {
		start(l_site_id, c5277_instance.SERVER_PORT, l_config, l_loader, null, null, EProtocolType.TCP);
	}
	
	public void start(int l_site_id, Config l_config, Loader l_loader, EControllerType l_allowed_type) throws Exception {
		start(l_site_id, c5277_instance.SERVER_PORT, l_config, l_loader, l_allowed_type, null, EProtocolType.TCP);
	}
	
	public void start(int l_site_id, int l_port, Config l_config, Loader l_loader, EControllerType l_allowed_type) throws Exception {
		start(l_site_id, l_port, l_config, l_loader, l_allowed_type, null, EProtocolType.TCP);
	}
	
	public void start(int l_site_id, int l_port, Config l_config, Loader l_loader, EControllerType l_allowed_type, EProtocolType l_protocol_type) throws Exception {
		start(l_site_id, l_port, l_config, l_loader, l_allowed_type, null, l_protocol_type);
	}
	
	/**
	 * Managers are built before config.load() and before any network object, so they already exist
	 * when the protocol handlers or later calls reach them.
	 */
	public void start(int l_site_id, int l_port, Config l_config, Loader l_loader, EControllerType l_allowed_type, RealInterface l_ext_bl_iface, EProtocolType l_protocol_type) throws Exception {
		allowed_type = l_allowed_type;
		bluetooth_iface = l_ext_bl_iface;
		audio_manager = new AudioManager(this);
		session_manager = new SessionManager(this);
		communicator = new Communicator(this);
		scenario_dispatcher = new ScenarioDispatcher(this);
		protocol_type = l_protocol_type;
		port = l_port;
		loader = l_loader;
		config = l_config;
		config.load();
		// In BY_CLIENT mode no site id or host is resolved, server_host stays null, and neither
		// the network objects nor the communicator and scenario dispatcher are started.
		if((null != l_allowed_type) && (EControllerType.BY_CLIENT == l_allowed_type)) {
			log(ELogType.INF, this.toString(), "---BY_CLIENT MODE");
		} else {
			// Site id comes from the first source that yields one: the config unless -1, then
			// l_site_id unless -1, then /resources/siteid.txt, then /siteid.txt, and finally 1.
			if(-1 != config.get_site_id()) {
				site_id = config.get_site_id();
				log(ELogType.INF, this.toString(), "---SITE ID:" + Integer.toString(site_id) + " from config ---------");
			} else {
				if(-1 != l_site_id) {
					site_id = l_site_id;
					log(ELogType.INF, this.toString(), "---SITE ID:" + Integer.toString(site_id) + " from app ---------");
				} else {
					try {
						Scanner sc = new Scanner(getClass().getResourceAsStream("/resources/siteid.txt"));
						site_id = sc.nextInt();
						sc.close();
						log(ELogType.INF, this.toString(), "---SITE ID:" + Integer.toString(site_id) + " from resource ---------");
					} catch(Exception ex) {
						try {
							Scanner sc = new Scanner(getClass().getResourceAsStream("/siteid.txt"));
							site_id = sc.nextInt();
							sc.close();
							log(ELogType.INF, this.toString(), "---SITE ID:" + Integer.toString(site_id) + " from resource ---------");
						} catch(Exception _ex) {
							site_id = 1;
							log(ELogType.INF, this.toString(), "---SITE ID:" + Integer.toString(site_id) + " default ---------");
						}
					}
				}
			}
			//
			server_host = null;
			// Only site ids 0 to 4 name a host; for example, site id 7 leaves server_host null and
			// start() throws.
			switch(site_id) {
			case 0:
				server_host = "localhost";
				break;
			case 1:
				server_host = "server.example";
				break;
			case 2:
				server_host = "customer.example";
				break;
			case 3:
				server_host = "lab.customer.example";
				break;
			case 4:
				server_host = "platform.server.example";
				break;
			}
			if(null == server_host)
				throw new Exception("Unknkown host, site_id:" + Integer.toString(site_id));
			log(ELogType.INF, this.toString(), "Server address: " + server_host + ":" + port + "[" + protocol_type + "]");
			// protocol_logging is read on each call, so set_protocol_logging() takes effect on
			// protocol messages without restarting; exceptions are logged as stack traces.
			LogHandler wlh = new LogHandler() {
				@Override
				public void info(Object l_obj) {
					if(protocol_logging == true)
						log.log(ELogType.INF, "WProt", l_obj);
				}

				@Override
				public void error(Object l_obj) {
					if(protocol_logging == true) {
						if(l_obj instanceof Exception)
							log.log(ELogType.ERR, "WProt", Utils.exception_stacktrace((Exception)l_obj));
						else
							log.log(ELogType.ERR, "WProt", l_obj);
					}
				}

				@Override
				public void panic(Object l_obj) {
					if(protocol_logging == true) 
						log.log(ELogType.PNC, "WProt", l_obj);
				}
			};
			//
			switch(protocol_type) {
			case TCP:
			default: {
				NetWLink wlink = new TCPWLink(server_host, port, SOCKET_TIMEOUT, wlh);
				// Packets arriving from the server are passed to FunctionManager, and its returned
				// packet is the reply.
				wclient = new WClient(wlink, SOCKET_TIMEOUT, new RecvHandler() {
					@Override
					public wPacket recv(WReceiver l_recv, wPacket l_packet, String l_remote_addr) throws Exception {
						return FunctionManager.exec(inst, l_packet);
					}
				});
				wclient.set_dicts(EProtocolCode.ABSENT, wDict.ACTION);
				if((null == allowed_type) || (allowed_type != EControllerType.CLOUD)) { // Если облачный, то TCP/UDP не открываем.
					udp_server = new UDPServer(this, CLIENT_PORT);
					// Local clients on CLIENT_PORT are served by LocalFunctionManager, which also
					// receives the remote address.
					local_server = new WServer(
							new TCPWLink(CLIENT_PORT, 3000, wlh),
							new RecvHandler() {
								@Override
								public wPacket recv(WReceiver l_receiver, wPacket l_packet, String l_remote_addr)
										throws Exception {
									return LocalFunctionManager.exec(inst, l_packet, l_remote_addr);
								}
							},
							2, // Каналов ввода
							4, // Каналов вывода
							3000);
				}
				// Started only after the client and local servers exist, so both services can use
				// them from their first run.
				communicator.start();
				scenario_dispatcher.start();
				} break;
			}
		}
	}
	
	public void shutdown() {
		shutdown(EXIT_STATUS_OK);
	}
	
	/**
	 * The exit status is stored first so it can be read while the rest of shutdown runs.
	 */
	public void shutdown(int l_exit_status) {
		exit_status = l_exit_status;
		log(ELogType.DBG, "Shutdown... with code " + Integer.toString(exit_status));
		// Communicator and scenario dispatcher stop before the network objects, and the one second
		// pause sits between the two steps.
		communicator.shutdown();
		scenario_dispatcher.shutdown();
		try {
			Thread.sleep(1000);
		} catch(Exception ex) {
		}
		// Null checks cover the modes in which start() left the client or the local servers unset.
		if(null != wclient)
			wclient.shutdown();
		if(null != local_server)
			local_server.shutdown();
		if(null != udp_server)
			udp_server.shutdown();
		//
		// Если есть проект, выключаем его
		Project project = config.get_project();
		if(null != project)
			project.disable();
		//
		if(null != watchdog_timer) {
			// Cancelling the timer first keeps a pending tick from overwriting the final "V"
			// written below.
			watchdog_timer.cancel();
			try {
				FileWriter fw = new FileWriter(watchdog_file);
				fw.write("V");
				fw.close();
				log(ELogType.DBG, "Watchdog stopped");
			} catch(Exception ex) {
				log(ELogType.ERR, ex);
			}
		}
		// Called last so the shutdown messages above still reach the log.
		log.finish();
	}

	public Config get_config() {
		return config;
	}

	public void set_scenarios_logging(boolean l_logging) {
		scenarios_logging = l_logging;
		log(ELogType.INF, this.toString(), "SCEANRIOS LOGGING " + (scenarios_logging == true ? "ENABLED" : "DISABLED"));
	}
	
	public boolean is_scenarios_logging() {
		return scenarios_logging;
	}
	
	public void set_protocol_logging(boolean l_logging) {
		protocol_logging = l_logging;
		log(ELogType.INF, this.toString(), "PROTOCOL LOGGING " + (protocol_logging == true ? "ENABLED" : "DISABLED"));
	}
	
	public boolean is_protocol_logging() {
		return protocol_logging;
	}

	public void set_traffic_compress(boolean l_traffic_compress) { 
		traffic_compress = l_traffic_compress;
	}
	
	public boolean get_traffic_compress() {
		return traffic_compress;
	}
	
	public void log(Object l_record) {
		log.log(ELogType.INF, "", l_record);
	}
	
	public void log(ELogType l_type, Object l_record) {
		log.log(l_type, "", l_record);
	}

	public void log(ELogType l_type, String l_tag, Object l_record) {
		log.log(l_type, l_tag, l_record);
	}
	
	public Log get_log() {
		return log;
	}
	
	public void set_time_delta(long l_time_delta) {
		// Threshold is INFORM_PERIOD times 75, i.e. 22500 ms; with time_delta 0, a new value of
		// 10000 is ignored and 30000 is adopted. The message shows the time under the old delta,
		// because it is built before the assignment.
		if(Math.abs(time_delta - l_time_delta) > (INFORM_PERIOD * 75f)) {
			log("***Changed time delta:" + Long.toString(l_time_delta) + ", now is:" + Long.toString(System.currentTimeMillis() + time_delta));
			time_delta = l_time_delta;
		}
	}
	
	/**
	 * Failures on the first write or timer setup are logged, not thrown, and leave the watchdog
	 * off.
	 */
	public void watchdog_enable(String l_filename) {
		try {
			watchdog_file = new File(l_filename);
			FileWriter fw = new FileWriter(watchdog_file);
			fw.write("1");
			fw.close();
			log(ELogType.INF, "Watchdog enabled");
			//
			watchdog_timer = new Timer("Watchdog timer");
			// The first tick comes 5000 ms after enabling and then every 5000 ms; FileWriter
			// without append replaces the file each time, so it holds a single character.
			watchdog_timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						FileWriter fw = new FileWriter(watchdog_file);
						fw.write(".");
						fw.close();
					} catch(Exception ex) {
						log(ELogType.ERR, ex);
					}
				}
			}, 5000, 5000);
		} catch(Exception ex) {
			log(ELogType.ERR, ex);
		}
	}
	
	/**
	 * Exceptions from the order are logged and not passed to the caller.
	 */
	public void exec_order(Order l_order) {
		try {
			log("Executing " + l_order.toString());
			l_order.exec();
		} catch(Exception ex) {
			log(ELogType.ERR, ex);
		}
	}

	public void exec_command(Command l_command) {
		// The device is looked up by the command's device id in the current project's device map,
		// given the command, and then asked for an inquiry.
		Device device= config.get_project().get_devices().get(l_command.get_device_id());
		device.add_command(l_command);
		device.inquiry_request(false);
	}
	
	public long get_current_time() {
		// Local clock corrected by the delta accepted in set_time_delta().
		return System.currentTimeMillis() + time_delta;
	}
	
	public long get_time_delta() {
		return time_delta;
	}
	
	public long get_start_timestamp() {
		return strart_timestamp + time_delta;
	}
	
	public Loader get_loader() {
		return loader;
	}
	
	public UDPServer get_udp_server() {
		return udp_server;
	}

	public Communicator get_communicator() {
		return communicator;
	}

	public ScenarioDispatcher get_scenario_dispatcher() {
		return scenario_dispatcher;
	}

	public String get_info() {
		return info;
	}

	public AudioManager get_audio_manager() {
		return audio_manager;
	}
	
	public SessionManager get_session_manager() {
		return session_manager;
	}
	
	@Override
	public String toString() {
		// Used as the log tag for this instance's own messages.
		return "Main";
	}

	public void set_shell_execute_alowed(boolean l_value) {
		shell_exec_allowed = l_value;
	}
	
	public boolean get_shell_execute_alowed() {
		return shell_exec_allowed;
	}
	
	public EControllerType get_allowed_type() {
		return allowed_type;
	}
	
	public String get_server_host() {
		return server_host;
	}
	
	public void set_me_handler(InformEventHandler l_me_handler) {
		ie_handler = l_me_handler;
	}

	public InformEventHandler get_me_handler() {
		return ie_handler;
	}
	
	public Integer get_exit_status() {
		return exit_status;
	}
	
	public EProtocolType get_protocol_type() {
		return protocol_type;
	}
	
	public int get_port() {
		return port;
	}

	public RealInterface get_ext_bl_iface() {
		return bluetooth_iface;
	}
	
	public WClient get_wc() {
		return wclient;
	}
}
