/*
 * Schedules and runs polling of the devices reached through one RealInterface. Callers hand in
 * devices and orders, and a main loop on this thread runs the queued orders for each device. That
 * loop also probes extrascan devices with a quick touch, and otherwise sleeps on a shared monitor
 * until it is woken. Devices to query wait in a deque without duplicates, drained by up to th_max
 * worker threads that diq_add starts on demand and that exit after an idle timeout. Each worker
 * connects, runs pending commands, takes a measurement snapshot, requeues failures through a
 * repeat counter and publishes the result to the communicator or a measures handler, while
 * per-device locks keep orders and inquiries apart.
 */
package ru.p5277.controller.base.data;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.GatewayESInstance;
import c5277_interfaces.instances.GatewayInstance;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.CommonDevice;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.orders.ConfigurationOrder;
import ru.p5277.controller.base.local.orders.DeviceInfoOrder;
import ru.p5277.controller.base.local.orders.Order;

/**
 * Main scheduling thread: start() runs the order and extrascan loop, while inquiries run on
 * InterrogatorTh workers that diq_add creates.
 */
public class Interrogator extends Thread {

    /**
     * Worker that drains device_inq_queue; it counts itself in th_cntr while alive and in
     * th_active while handling a device.
     */
    class InterrogatorTh extends Thread {
        @Override
        public void run() {
            root_inst.log(ELogType.INF, toString(), "inerrogator thread started");
            while (enabled) {
                // Non-blocking poll first; the worker waits only when the queue is empty, under
                // the queue's own lock, until diq_add calls notifyAll or TH_TIMEOUT passes.
                Device device = device_inq_queue.poll();
                if (null == device) {
                    synchronized (device_inq_queue) {
                        try {
                            device_inq_queue.wait(TH_TIMEOUT);
                        } catch (Exception ex) {
                        }
                        // A second empty poll after the timeout makes this worker exit, so idle
                        // workers die off and diq_add starts new ones when work returns.
                        device = device_inq_queue.poll();
                        if (null == device) {
                            th_cntr.getAndDecrement();
                            root_inst.log(ELogType.INF, toString(), "inerrogator thread stopped");
                            return;
                        }
                    }
                }
                // Marked busy so diq_add can tell whether every live worker is occupied.
                th_active.incrementAndGet();
                Datashot datashot = new Datashot(root_inst);
                // orders_check also synchronizes on the device, so orders and this inquiry never
                // share a device connection at the same moment.
                synchronized (device) {
                    try {
                        root_inst.log(ELogType.INF, toString(), "inerrogate " + device.toString());
                        // The false flag differs from the true passed by orders_check and the
                        // extrascan probe.
                        EProcResult pr = device.connect(false);
                        if ((pr == EProcResult.OK) || (pr == EProcResult.SENSELESS)) {
                            synchronized (waiting) {
                                // A device that connects directly no longer needs an awake() call.
                                waiting.remove(device);
                            }
                            // Pending commands run before measuring, so the snapshot can reflect
                            // their effect; the return value is not used on this call.
                            commands_check(device);
                            // A device that reports vendor id 0 and device id 1 is not inquired
                            // here; it takes the SENSELESS path and keeps its stored snapshot.
                            if ((0 == device.get_vendor_id()) && (1 == device.get_device_id())) {
                                pr = EProcResult.SENSELESS;
                            } else {
                                root_inst.log(ELogType.INF, toString(), "inquiry " + device.toString());
                                pr = device.inquiry(datashot);
                            }
                            root_inst.log(ELogType.INF, toString(), "inquiry result:" + ((null == pr) ? null : pr.toString()));
                            if (EProcResult.IN_ORDER == pr) {
                                // An empty snapshot is skipped by the publishing block below, so
                                // nothing is stored or sent.
                                datashot.set_empty();
                            } else if (EProcResult.SENSELESS == pr) {
                                // SENSELESS reuses the device's stored snapshot in place of the
                                // new one.
                                datashot = device.get_datashot();
                            } else if (EProcResult.OK == pr) {
                                root_inst.log(ELogType.INF, toString(), device.toString() + ", measures:" + datashot.toString());
                                datashot.set_network_status(ENetworkStatus.OK);
                                // If a command succeeds on this second check, the device moves to
                                // the front of the queue for a fresh reading that shows the
                                // command's effect.
                                if (commands_check(device)) {
                                    diq_add(device, true);
                                }
                            } else {
                                // Other inquiry results become a network status, for example
                                // BAD_CONNECTION becomes UNSTABLE, and any result not listed
                                // becomes COMM_FAULT.
                                switch (pr) {
                                    case BAD_CONNECTION:
                                        datashot.set_network_status(ENetworkStatus.UNSTABLE);
                                        break;
                                    case INVALID_DATA:
                                        datashot.set_network_status(ENetworkStatus.INVALID_DATA);
                                        break;
                                    case IN_ORDER:
                                        datashot.set_network_status(ENetworkStatus.OK);
                                        break;
                                    default:
                                        datashot.set_network_status(ENetworkStatus.COMM_FAULT);
                                        break;
                                }
                            }
                        } else if (pr == EProcResult.ASYNC_WAIT) {
                            // ASYNC_WAIT means the connection completes later: READY status keeps
                            // the result out of logging and publishing below, and the waiting set
                            // lets awake() requeue the device.
                            root_inst.log(ELogType.INF, toString(), device.toString() + ", waiting connection");
                            datashot.set_network_status(ENetworkStatus.READY);
                            synchronized (waiting) {
                                waiting.add(device);
                            }
                        } else {
                            // Any other connect result marks the device unreachable.
                            datashot.set_network_status(ENetworkStatus.UNREACHABLE);
                            device.get_commands_container().dec_repeate_cntr();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        root_inst.log(ELogType.ERR, ex);
                        // An exception from connect, commands or inquiry is reported as FAULT and
                        // goes through the retry path below.
                        datashot.set_network_status(ENetworkStatus.FAULT);
                        root_inst.log(ELogType.INF, toString(), "inquiry fail[" + Integer.toString(datashot.get_repeate_counter()) + "] for " + device.toString());
                    }
                    try {
                        // Disconnect runs whatever the outcome, inside the device lock, and has
                        // its own exception handling so a failure here cannot skip the publishing
                        // steps.
                        device.disconnect(false);
                    } catch (Exception ex) {
                        root_inst.log(ELogType.ERR, ex);
                    }
                }
                if (ENetworkStatus.READY != datashot.get_network_status()) {
                    // A success on the first attempt gets a short log line; retries and failures
                    // also log the repeat number.
                    if ((ENetworkStatus.OK == datashot.get_network_status()) && (1 == device.get_datashot().get_repeate_counter())) {
                        root_inst.log(ELogType.INF, toString(), "inquiry done for " + device.toString() + ", network status:" + datashot.get_network_status());
                    } else {
                        root_inst.log(ELogType.INF, toString(), "Inquiry done for " + device.toString() + ", network status:" + datashot.get_network_status() + ", rpt.N:" + Integer.toString(device.get_datashot().get_repeate_counter()));
                    }
                }
                // Only snapshots that are not empty and not READY are published.
                if (!datashot.is_empty()) {
                    if (ENetworkStatus.READY != datashot.get_network_status()) {
                        if (ENetworkStatus.OK != datashot.get_network_status()) {
                            // On failure only the status of the stored snapshot changes, so the
                            // last good measures stay published with the new status.
                            device.get_datashot().set_network_status(datashot.get_network_status());
                            // While the stored snapshot allows another repeat, the device goes to
                            // the back of the queue for a retry; otherwise the counter resets for
                            // the next round.
                            if (device.get_datashot().has_next_repeate()) {
                                diq_add(device, false);
                            } else {
                                device.get_datashot().reset_repeate_counter();
                            }
                            datashot = device.get_datashot();
                        } else {
                            // Success clears any retry count left by earlier failures.
                            device.get_datashot().reset_repeate_counter();
                        }
                        // Outside BY_CLIENT mode the snapshot is stored on the device and the
                        // communicator is forced to send. In BY_CLIENT mode the measures go
                        // straight to the event handler, if one is set, and are not stored on the
                        // device.
                        if (EControllerType.BY_CLIENT != root_inst.get_config().get_project().get_controller().get_type()) {
                            device.set_datashot(datashot);
                            root_inst.get_communicator().force();
                        } else {
                            InformEventHandler me_handler = root_inst.get_me_handler();
                            if (null != me_handler) {
                                me_handler.measures_event(device.get_id(), datashot.get_full_measures());
                            }
                        }
                    }
                }
                th_active.decrementAndGet();
                // A device whose commands container still reports an order goes to the back of the
                // queue, unless it is already queued.
                if (!device_inq_queue.contains(device) && device.get_commands_container().has_order()) {
                    diq_add(device, false);
                }
            }
            // Reached only after disable() clears enabled; the idle exit above returns earlier.
            th_cntr.getAndDecrement();
            root_inst.log(ELogType.INF, toString(), "inerrogator thread stopped");
        }
    }

    /**
     * Milliseconds an idle worker waits for new work before it exits.
     */
    private static final long TH_TIMEOUT = 300;
    /**
     * Minimum gap between extrascan touches of one device; it also sets the main loop's wait while
     * extrascan mode is on.
     */
    private static final long EXTRASCAN_TTL = 100;
    private c5277_instance root_inst;
    private String uniq_key;
    /**
     * Devices awaiting inquiry, kept without duplicates; diq_add and the worker waits also
     * synchronize on this object.
     */
    private final LinkedBlockingDeque<Device> device_inq_queue = new LinkedBlockingDeque<>();
    /**
     * Devices with a DeviceESInstance, the extrascan candidates; copy-on-write lets run() iterate
     * while add_device or disable change the set.
     */
    private final CopyOnWriteArraySet<Device> es_devices = new CopyOnWriteArraySet<>();
    private boolean enabled = true;
    /**
     * Wakes the main loop when devices or orders are added or when the interrogator is disabled.
     */
    private final Object monitor = new Object();
    public RealInterface real_iface;
    /**
     * Devices whose connect returned ASYNC_WAIT; code locks on the set itself before using it.
     */
    private final HashSet<Device> waiting = new HashSet<>();
    /**
     * Pending orders for each device, drained by orders_check on the main thread.
     */
    private final ConcurrentHashMap<CommonDevice, LinkedBlockingDeque<Order>> orders_queue = new ConcurrentHashMap<>();
    /**
     * Worker cap; th_cntr counts live workers and th_active counts the workers handling a device
     * right now.
     */
    private int th_max = 1;
    private AtomicInteger th_cntr = new AtomicInteger(0);
    private AtomicInteger th_active = new AtomicInteger(0);

    /**
     * Defaults to one worker thread.
     */
    public Interrogator(c5277_instance l_inst, String l_uniq_key, RealInterface l_real_iface) {
        this(l_inst, l_uniq_key, l_real_iface, 1);
    }

    /**
     * l_th_qnt caps the worker threads; no worker starts until diq_add queues a device.
     */
    public Interrogator(c5277_instance l_inst, String l_uniq_key, RealInterface l_real_iface, int l_th_qnt) {
        root_inst = l_inst;
        uniq_key = l_uniq_key;
        real_iface = l_real_iface;
        th_max = l_th_qnt;
    }

    public void add_order(Order l_order) {
        // The order's item is cast to CommonDevice and used as the key; the notify wakes the main
        // loop, which runs orders before extrascan.
        orders_queue.computeIfAbsent((CommonDevice) l_order.get_item(), l_item -> new LinkedBlockingDeque<>()).add(l_order);
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Disabled devices are ignored; l_forced puts the device at the front of the inquiry queue.
     */
    public void add_device(Device l_device, boolean l_forced) {
        if (l_device.get_enabled()) {
            if ((null != l_device.get_instance()) && l_device.get_instance() instanceof DeviceESInstance) {
                es_devices.add(l_device);
            }
            diq_add(l_device, l_forced);
            synchronized (monitor) {
                monitor.notify();
            }
        }
    }

    /**
     * True after the device's last connect answered ASYNC_WAIT and until a later inquiry connect
     * succeeds.
     */
    public boolean is_awake_necessary(Device l_device) {
        boolean result = false;
        synchronized (waiting) {
            result = waiting.contains(l_device);
        }
        return result;
    }

    /**
     * Puts a waiting device at the front of the queue once its delayed connection is signalled;
     * calls for devices that are not waiting do nothing.
     */
    public void awake(Device l_device) {
        if (null != l_device) {
            if (l_device.get_enabled()) {
                if (is_awake_necessary(l_device)) {
                    root_inst.log(ELogType.INF, toString(), "awake for device:" + l_device.toString());
                    diq_add(l_device, true);
                    synchronized (monitor) {
                        monitor.notify();
                    }
                }
            }
        }
    }

    /**
     * Each pass runs orders first, then one extrascan pass, then a short wait if neither found
     * work and no inquiry is queued.
     */
    @Override
    public void run() {
        root_inst.log(ELogType.INF, toString(), "started");
        while (enabled) {
            long timestamp = 0;
            boolean extrascan_job = false;
            boolean orders_job = orders_check();
            if (root_inst.get_config().get_extrascan_mode()) {
                timestamp = System.currentTimeMillis();
                // Only devices whose gateway does not run extrascan itself are probed directly
                // here.
                LinkedList<Device> extrascan_set = new LinkedList<>();
                for (Device device : es_devices) {
                    if (device.get_extrascan()) {
                        if (!exstrascan_iterrogate_iteraction(device)) {
                            extrascan_set.add(device);
                        }
                    }
                }
                if (!extrascan_set.isEmpty()) {
                    Device device = null;
                    Iterator<Device> iterator = extrascan_set.iterator();
                    // Probing stops while any inquiry is queued, so touches give way to full
                    // inquiries.
                    while (device_inq_queue.isEmpty() && iterator.hasNext()) {
                        device = iterator.next();
                        // Each device is touched at most once per EXTRASCAN_TTL of root_inst's
                        // clock; the timestamp is set before the gateway check, so skipped devices
                        // also wait out the gap.
                        if ((root_inst.get_current_time() - device.get_inq_timestamp()) > EXTRASCAN_TTL) {
                            device.set_inq_timestamp(root_inst.get_current_time());
                            // Devices behind a gateway whose type does extrascan are left to that
                            // gateway.
                            if ((null != device.get_parent_gateway())
                                    && device.get_parent_gateway().get_type().is_extrascan()) {
                                continue;
                            }
                            try {
                                EProcResult connect_epr = device.connect(true);
                                if ((connect_epr == EProcResult.OK) || (connect_epr == EProcResult.SENSELESS)) {
                                    // A true touch puts the device at the front of the queue for a
                                    // full inquiry and ends this pass.
                                    boolean touch_result = device.touch();
                                    device.disconnect(true);
                                    if (touch_result) {
                                        diq_add(device, true);
                                        extrascan_job = true;
                                        break;
                                    }
                                }
                                // Brief pause between consecutive probes.
                                Thread.sleep(5);
                            } catch (Exception ex) {
                                root_inst.log(ELogType.ERR, ex);
                            }
                        }
                    }
                }
            }
            // The loop sleeps only when the pass found no work.
            if (!orders_job && !extrascan_job && device_inq_queue.isEmpty()) {
                try {
                    // Without extrascan the loop waits up to 100 ms or until monitor is notified.
                    if (0 == timestamp) {
                        synchronized (monitor) {
                            monitor.wait(100);
                            continue;
                        }
                    }
                    // With extrascan the wait covers what is left of EXTRASCAN_TTL since the pass
                    // began, at half that remainder rounded down to tens. For example, 30 ms spent
                    // gives delta 70 and 70/20*10 = 30 ms; delta 15 gives 0, raised to 1 ms; there
                    // is no wait once the pass took 100 ms or more.
                    long delta = EXTRASCAN_TTL - (System.currentTimeMillis() - timestamp);
                    if (0 < delta) {
                        synchronized (monitor) {
                            monitor.wait(Math.max(1, (int) (delta / 20) * 10));
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
        // Reached once enabled is cleared; the interface connection is closed on the way out.
        if (null != real_iface) {
            real_iface.disconnect();
        }
        root_inst.log(ELogType.INF, toString(), "stopped");
    }

    /**
     * Runs each command of the device that has no result yet and records the final outcomes;
     * returns true if any command succeeded, which tells the caller a new inquiry is worth doing.
     */
    boolean commands_check(Device l_device) {
        boolean need_inquire = false;
        try {
            LinkedList<Command> commands = l_device.get_commands_container().get_commands_copy();
            if (!commands.isEmpty()) {
                root_inst.log(ELogType.INF, toString(), l_device.toString() + " checking " + Integer.toString(commands.size()) + " commands");
                for (Command command : commands) {
                    // Commands are not run for a device that reports vendor id 0 and device id 1.
                    if ((0 == l_device.get_vendor_id()) && (1 == l_device.get_device_id())) {
                        continue;
                    }
                    // Commands that already have a result are not sent again.
                    if (null != command.get_result()) {
                        continue;
                    }
                    root_inst.log(ELogType.INF, toString(), l_device.toString() + " execute " + command.toString());
                    EProcResult pr = l_device.exec(command);
                    root_inst.log(ELogType.INF, toString(), l_device.toString() + " execute result:" + pr.toString());
                    // An unsupported SET_TIMER command gets a second try through schedule().
                    if (EProcResult.UNSUPPORTED == pr) {
                        if (ECommandType.SET_TIMER == command.get_type()) {
                            pr = l_device.schedule(command);
                        }
                    }
                    // REJECTED records a failure at once; each recorded result forces the
                    // communicator to send unless the controller runs in BY_CLIENT mode.
                    if (EProcResult.REJECTED == pr) {
                        l_device.get_commands_container().set_result(command, false);
                        if (EControllerType.BY_CLIENT != root_inst.get_config().get_project().get_controller().get_type()) {
                            root_inst.get_communicator().force();
                        }
                    } else if (EProcResult.OK == pr) {
                        // OK records success and asks the caller for another inquiry; SENSELESS
                        // below records success without one.
                        need_inquire = true;
                        l_device.get_commands_container().set_result(command, true);
                        if (EControllerType.BY_CLIENT != root_inst.get_config().get_project().get_controller().get_type()) {
                            root_inst.get_communicator().force();
                        }
                    } else if (EProcResult.SENSELESS == pr) {
                        l_device.get_commands_container().set_result(command, true);
                        if (EControllerType.BY_CLIENT != root_inst.get_config().get_project().get_controller().get_type()) {
                            root_inst.get_communicator().force();
                        }
                    } else if (!command.has_next_repeate()) {
                        // Other results leave the command pending for a later check until its
                        // repeats run out, and then record a failure.
                        l_device.get_commands_container().set_result(command, false);
                        if (EControllerType.BY_CLIENT != root_inst.get_config().get_project().get_controller().get_type()) {
                            root_inst.get_communicator().force();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception ends the pass over the commands; results already set stay, and the flag
            // gathered so far is returned.
            root_inst.log(ELogType.ERR, ex);
        }
        return need_inquire;
    }

    /**
     * Drains the order deque of each device on the calling thread while holding the device lock,
     * so no worker inquires it meanwhile; returns true if at least one order was taken.
     */
    private boolean orders_check() {
        boolean job = false;
        // Iterates over a snapshot of the keys so add_order can add new devices at the same time.
        for (CommonDevice cd : new LinkedList<>(orders_queue.keySet())) {
            synchronized (cd) {
                if (cd instanceof Device) {
                    // Orders for a disabled device stay queued and untouched.
                    if (!((Device) cd).get_enabled()) {
                        continue;
                    }
                    try {
                        // Connects once for the whole batch; a failed connect is only logged, and
                        // the orders are still tried.
                        EProcResult epr = ((Device) cd).connect(true);
                        if ((EProcResult.OK != epr) && (EProcResult.SENSELESS != epr) && (EProcResult.UNSUPPORTED != epr)) {
                            root_inst.log(ELogType.INF, toString(), cd.toString() + " can't connect:" + epr.toString());
                        }
                    } catch (Exception ex) {
                        root_inst.log(ELogType.INF, toString(), cd.toString() + " connect exception:" + ex.toString());
                    }
                }
                // Checking enabled lets disable() stop the draining between orders.
                while (enabled && !orders_queue.get(cd).isEmpty()) {
                    Order order = orders_queue.get(cd).poll();
                    if (null == order) {
                        continue;
                    }
                    job = true;
                    root_inst.log(ELogType.INF, toString(), cd.toString() + " execute order:" + order.toString());
                    EProcResult epr = EProcResult.UNSUPPORTED;
                    try {
                        switch (order.get_type()) {
                            case INQUIRE:
                                // INQUIRE only puts the device at the back of the inquiry queue; a
                                // worker can inquire it once this device lock is released.
                                diq_add((Device) cd, false);
                                epr = EProcResult.IN_ORDER;
                                break;
                            case RESTART:
                                epr = cd.restart(order.get_uid_addressing());
                                break;
                            case RESET:
                                epr = cd.reset(order.get_uid_addressing());
                                break;
                            case FULL_RESET:
                                epr = cd.full_reset(order.get_uid_addressing());
                                break;
                            case INFO:
                                // The info result is set on the order, and the order goes to the
                                // communicator.
                                epr = cd.get_info(((DeviceInfoOrder) order).get_di(), order.get_uid_addressing());
                                ((DeviceInfoOrder) order).set_epr(epr);
                                root_inst.get_communicator().add_order(order);
                                break;
                            case FW_UPDATE:
                                // Firmware updates are passed to the communicator without running
                                // here, so epr stays UNSUPPORTED for the log.
                                root_inst.get_communicator().add_order(order);
                                break;
                            case CONFIGURATION_GET:
                            case CONFIGURATION_SET:
                            case DISCOVERY:
                                ConfigurationOrder co = (ConfigurationOrder) order;
                                epr = EProcResult.UNSUPPORTED;
                                if (EControllerOrderType.CONFIGURATION_GET == co.get_type()) {
                                    epr = cd.get_configuration(co.get_crs(), order.get_uid_addressing(), order.get_lang());
                                } else if (EControllerOrderType.CONFIGURATION_SET == co.get_type()) {
                                    epr = cd.set_configuration(co.get_crs(), order.get_uid_addressing(), order.get_lang());
                                } else if (EControllerOrderType.DISCOVERY == co.get_type()) {
                                    epr = cd.discovery(co.get_crs(), order.get_uid_addressing(), order.get_lang());
                                }
                                co.set_epr(epr);
                                // OK and REJECTED go back to the communicator. Transient failures
                                // are added back to this same deque, so the while loop retries
                                // them within this batch until has_next_repeate returns false, and
                                // then they are reported.
                                switch (epr) {
                                    case OK:
                                    case REJECTED:
                                        root_inst.get_communicator().add_order(order);
                                        break;
                                    case BAD_CONNECTION:
                                    case INVALID_DATA:
                                    case FAULT:
                                    case TIMEOUT:
                                        if (!co.has_next_repeate()) {
                                            root_inst.get_communicator().add_order(order);
                                        } else {
                                            add_order(order);
                                        }
                                        break;
                                    default:
                                        root_inst.get_communicator().add_order(order);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        root_inst.log(ELogType.ERR, ex);
                        epr = EProcResult.FAULT;
                    }
                    // A null result is logged as FAULT.
                    if (null == epr) {
                        epr = EProcResult.FAULT;
                    }
                    root_inst.log(ELogType.INF, toString(), cd.toString() + " result:" + epr.toString());
                }
                // Disconnects once after the batch, matching the connect above.
                if (cd instanceof Device) {
                    try {
                        ((Device) cd).disconnect(true);
                    } catch (Exception ex) {
                        root_inst.log(ELogType.WRN, toString(), cd.toString() + " disconnect exception:" + ex.toString());
                    }
                }
            }
        }
        return job;
    }

    @Override
    public String toString() {
        // Serves as the log source of every message, so uniq_key tells interrogators apart in the
        // log.
        return getClass().getSimpleName() + " " + uniq_key;
    }

    /**
     * Stops the gateways bound to this interrogator, drops pending orders and extrascan
     * candidates, and clears enabled. The main loop and the workers then exit at their next check,
     * and devices still queued for inquiry are not taken.
     */
    public void disable() {
        root_inst.log(ELogType.INF, toString(), "stopping...");
        for (Gateway gw : root_inst.get_config().get_project().get_gateways().values()) {
            if ((null != gw.get_interrogator()) && (this == gw.get_interrogator())) {
                gw.disable();
            }
        }
        if (null != real_iface) {
            real_iface.disconnect();
        }
        orders_queue.values().forEach(LinkedBlockingDeque::clear);
        es_devices.clear();
        enabled = false;
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Queues a device unless it is already queued, at the front when l_first is set. It wakes
     * waiting workers and starts a new one when every live worker is busy and the cap allows. For
     * example, with th_max 2 and one busy worker, active 1 >= count 1 and 1 < 2, so a second
     * worker starts.
     */
    void diq_add(Device l_device, boolean l_first) {
        synchronized (device_inq_queue) {
            if (!device_inq_queue.contains(l_device)) {
                if (l_first) {
                    device_inq_queue.addFirst(l_device);
                } else {
                    device_inq_queue.addLast(l_device);
                }
                device_inq_queue.notifyAll();
                root_inst.log(ELogType.INF, toString(), "added order for device:" + l_device.toString());
                if ((th_active.get() >= th_cntr.get()) && (th_cntr.get() < th_max)) {
                    // Counted before start, which balances the decrement the worker makes when it
                    // exits.
                    th_cntr.incrementAndGet();
                    new InterrogatorTh().start();
                }
            }
        }
    }

    /**
     * True when the parent gateway's instance is a GatewayESInstance, the device's instance is a
     * DeviceESInstance, and the gateway enables extrascan for the device's interface type; a
     * device with no gateway gives false.
     */
    private boolean exstrascan_iterrogate_iteraction(Device l_device) {
        boolean extrascan_supported = false;
        Gateway gw = l_device.get_parent_gateway();
        if (null != gw) {
            GatewayInstance gi = gw.get_instance();
            extrascan_supported = (null != gi) && (gi instanceof GatewayESInstance)
                    && (l_device.get_instance() instanceof DeviceESInstance)
                    && ((GatewayESInstance) gi).get_exstrascan_enabled(l_device.get_instance().get_iface().get_type());
        }
        return extrascan_supported;
    }

    public RealInterface get_real_iface() {
        return real_iface;
    }
}
