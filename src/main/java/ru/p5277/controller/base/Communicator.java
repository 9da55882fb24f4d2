/*
 * Runs a background thread that keeps the controller in contact with the server and performs one
 * request per pass. A pass registers when there is no serial, logs in when there is no session id,
 * starts a project, scenarios or library-info download when one is due, and otherwise sends an
 * echo. Between passes it waits for the current state's heartbeat period, and force() cuts that
 * wait short. Started downloads are kept per content type in downloaders, and the handlers remove
 * them when they finish, so that a later timestamp check can start another. The class also keeps
 * per-location inform-message queues and an order list, which other threads use through the public
 * methods.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.orders.LocalProjectOrder;
import ru.p5277.controller.base.local.orders.LocalSCBOrder;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.requests.DownloadInitRequest;
import ru.p5277.controller.base.local.requests.EchoRequest;
import ru.p5277.controller.base.local.requests.LoginRequest;
import ru.p5277.controller.base.local.requests.LogoutRequest;
import ru.p5277.controller.base.local.requests.RegistrateRequest;
import ru.p5277.controller.base.local.requests.Request;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.network.download.DownloadHandler;
import ru.p5277.controller.base.network.download.Downloader;
import ru.p5277.controller.base.network.download.LibrariesDownloader;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wObject;

public class Communicator extends Thread {
  /**
   * This is the cap per location queue; once it is reached, the oldest message is dropped for each
   * new one.
   */
  private static final int MAX_MESSAGE_QUEUE =                1024; // 1K
  /**
   * The limit is 15 × 60 × 1000 = 900000 ms. After failures have lasted this long since going
   * offline, the state moves to SLEEP.
   */
  private static final long OFFLINE_TTL =                     15L * 60L * 1000L; // 0.25 hours

  private c5277_instance root_inst;

  private EState state = EState.CONNECTING;
  private Session session = new Session(null);
  /**
   * This starts as true so that the first pass runs at once, without a heartbeat wait.
   */
  private final AtomicBoolean have_request = new AtomicBoolean(true);
  /**
   * Counts passes since the last success. While it is 1 to 3 the wait is skipped, so a failure is
   * followed by three immediate retries before waiting resumes.
   */
  private int tries_counter = 0;
  /**
   * Queues are keyed by location id and created when the first message for that location arrives.
   */
  private final Map<Long, LinkedList<InformMessage>> im_queue = new HashMap<>();
  private final List<Order> orders = Collections.synchronizedList(new LinkedList<>());
  private Data data = null;
  /**
   * Zero means no failure streak has been recorded. It is set by the first failure that leads to
   * OFFLINE or SLEEP, and reset on any success.
   */
  private long offline_timestamp = 0L;
  private volatile boolean enabled = true;
  private Map<EContentType, Downloader> downloaders = new ConcurrentHashMap<>();
  /**
   * Zero means the server timestamp is unknown, and then no project download is triggered.
   */
  private long server_project_timestamp = 0L;
  private long server_scenarios_timestamp = 0L;
  /**
   * This is set after a successful login and cleared when the library-info download init succeeds.
   */
  private boolean libraries_request = false;

  public Communicator(
    c5277_instance l_inst
  ) {
    setName("Communicator");
    root_inst = l_inst;
  }

  @Override
  public void start() {
    super.start();
  }

  public void add_inform_message(
    InformMessage l_im
  ) {
    // The outer lock guards the map, and the inner lock guards the single list being changed.
    synchronized(im_queue) {
      LinkedList<InformMessage> ims = im_queue.get(l_im.get_location_id());
      if(null == ims) {
        ims = new LinkedList<>();
        im_queue.put(l_im.get_location_id(), ims);
      }
      synchronized(ims) {
        if(MAX_MESSAGE_QUEUE <= ims.size()) {
          ims.removeFirst();
        }
        ims.add(l_im);
      }
    }
  }

  /**
   * Returns the stored list itself, not a copy, or null if nothing was ever queued for that
   * location.
   */
  public LinkedList<InformMessage> get_ims(
    long l_location_id
  ) {
    synchronized(im_queue) {
      return im_queue.get(l_location_id);
    }
  }

  public void set_ims_informed(
    Collection<InformMessage> l_ims
  ) {
    synchronized(im_queue) {
      // Each message is removed from its own location's list by equality, and locations that have
      // no list are skipped.
      for(InformMessage im : l_ims) {
        LinkedList<InformMessage> ims = im_queue.get(im.get_location_id());
        if(null != ims) {
          ims.remove(im);
        }
      }
    }
  }

  public void add_order(
    Order l_order
  ) {
    orders.add(l_order);
    // force() wakes the loop so that the next pass starts without waiting out the heartbeat.
    force();
  }

  public void remove_orders(
    LinkedList<Order> l_orders
  ) {
    orders.removeAll(l_orders);
  }

  public LinkedList<Order> get_orders_copy() {
    // The copy is a snapshot, which the caller can iterate while other threads keep adding orders.
    return new LinkedList(orders);
  }

  @Override
  public void run() {
    while(enabled) {
      // Sleep for the heartbeat period unless a request is pending or a quick retry is due
      if(!have_request.compareAndSet(true, false) && ((0 == tries_counter) || (3 < tries_counter))) {
        try {
          // The heartbeat period is taken as seconds: SLEEP's period is used while no project is
          // loaded, otherwise the current state's. For example, a period of 30 gives 30000 ms,
          // which the loop below waits out as 300 slices of 100 ms.
          long delay = (1000L * ((null == root_inst.get_config().get_project() ? EState.SLEEP.get_heartbeat_period() : state.get_heartbeat_period())));
          int f = 0;
          // Short waits let force() or shutdown() end the sleep within about 100 ms.
          while(enabled && !have_request.get() && f < (delay / 100L)) {
            synchronized(have_request) {
              have_request.wait(100L);
              f++;
            }
          }
        } catch(Exception e) {}
      }
      if(!enabled) {
        break;
      }
      // The counter is incremented before the request, so the first pass after a success runs with
      // a value of 1.
      tries_counter++;
      root_inst.log(ELogType.INF, toString(), "iteraction");
      try {
        Request request;
        // Only one request is made per pass, in this priority: registration, login, project,
        // scenarios, libraries, echo.
        if(null == root_inst.get_config().get_serial()) {
          request = new RegistrateRequest(root_inst);
        } else if((null == session) || (null == session.get_id())){
          request = new LoginRequest(root_inst);
        } else {
          if(check_project_timestamp()) {
            request = new DownloadInitRequest(root_inst, session, EContentType.PROJECT);
          } else if(check_scenarios_timestamp()) {
            request = new DownloadInitRequest(root_inst, session, EContentType.SCENARIOS);
          } else if(libraries_request) {
            request = new DownloadInitRequest(root_inst, session, EContentType.LIBRARIES_INFO);
          } else {
            request = new EchoRequest(root_inst, session);
          }
        }
        // Any success resets the retry count and clears the offline start time.
        if(request.exec()) {
          tries_counter = 0;
          offline_timestamp = 0L;
          if(request instanceof LoginRequest) {
            // The next pass runs immediately, and it will request library info unless a project or
            // scenarios download is due first.
            have_request.set(true);
            libraries_request = true;
          } else if(request instanceof DownloadInitRequest) {
            DownloadInitRequest dir = (DownloadInitRequest)request;
            if(EContentType.PROJECT == dir.get_ect()) {
              // The downloader is stored before it starts, so check_project_timestamp reports
              // nothing to do while it runs.
              Downloader downloader = new Downloader(root_inst, dir.get_session(), dir.get_id(), dir.get_length(), project_handler);
              downloaders.put(EContentType.PROJECT, downloader);
              downloader.start();
            } else if(EContentType.SCENARIOS == dir.get_ect()) {
              Downloader downloader = new Downloader(root_inst, dir.get_session(), dir.get_id(), dir.get_length(), scenarios_handler);
              downloaders.put(EContentType.SCENARIOS, downloader);
              downloader.start();
            } else if(EContentType.LIBRARIES_INFO == dir.get_ect()) {
              libraries_request = false;
              Downloader downloader = new LibrariesDownloader(root_inst, dir.get_id(), dir.get_length());
              downloaders.put(EContentType.LIBRARIES_INFO, downloader);
              downloader.start();
            }
          }
        } else {
          // Dropping the session makes the next pass send a LoginRequest.
          if(EProtocolCode.INVALID_SESSION == request.get_resp_code()) {
            session = null;
          } else if((EProtocolCode.INVALID_PARAMS == request.get_resp_code())
                  ||(EProtocolCode.ABSENT == request.get_resp_code())
                  ||(EProtocolCode.ACCESS_DENIED == request.get_resp_code())
                  ||(EProtocolCode.DDOS == request.get_resp_code())) {
            // These protocol rejections go straight to SLEEP, keeping the time of the first
            // failure in the streak.
            if(0L == offline_timestamp) {
              offline_timestamp = System.currentTimeMillis();
            }
            set_state(EState.SLEEP);
          } else {
            // Other failures first set OFFLINE on the third consecutive failed pass. If they
            // continue for more than OFFLINE_TTL after that, the state becomes SLEEP.
            if(tries_counter >= 3) {
              if(0L == offline_timestamp) {
                offline_timestamp = System.currentTimeMillis();
                set_state(EState.OFFLINE);
              } else {
                if((System.currentTimeMillis() - offline_timestamp) > OFFLINE_TTL) {
                  set_state(EState.SLEEP);
                }
              }
            }
          }
        }
      } catch(Exception ex) {
        // The loop keeps running after an exception, and tries_counter keeps its incremented
        // value.
        root_inst.log(ELogType.ERR, ex);
      }
    }
    try {
      // After the loop ends, an open session is logged out, and any error during this is ignored.
      if((null != session) && (null != session.get_id())) {
        new LogoutRequest(root_inst, session).exec();
      }
    } catch(Exception e) {}
  }

  public void set_state(
    EState l_state
  ) {
    // Only a real change is logged. DISABLED also disables the project, if one is loaded, and the
    // scenarios block.
    if(state != l_state) {
      root_inst.log(ELogType.INF, toString(), "state " + state.toString() + " -> " + l_state.toString());
      state = l_state;
      if(EState.DISABLED == state) {
        Project project = root_inst.get_config().get_project();
        if((null != project) && (!project.is_disabled())) {
          project.disable();
        }
        if(!root_inst.get_config().get_scenarios_block().is_disabled()) {
          root_inst.get_config().get_scenarios_block().disable();
        }
      }
    }
  }

  public EState get_state() {
    return state;
  }

  public long get_offline_time() {
    // This is non-zero only in OFFLINE or SLEEP, measured from offline_timestamp.
    return ((EState.OFFLINE != state) && (EState.SLEEP != state)) ? 0L : (System.currentTimeMillis() - offline_timestamp);
  }

  public void set_server_project_timestamp(
    long l_timestamp
  ) {
    server_project_timestamp = l_timestamp;
  }

  public void set_server_scenarios_timestamp(
    long l_timestamp
  ) {
    server_scenarios_timestamp = l_timestamp;
  }

  /**
   * Returns true when a project download should start. That requires a known server timestamp that
   * differs from the local one. A negative local timestamp whose absolute value differs from the
   * server's is left alone. When a download is due, the project is disabled even if a downloader
   * is already running, and true comes back only if none is running.
   */
  public boolean check_project_timestamp() {
    Project project = root_inst.get_config().get_project();
    if((0L != server_project_timestamp) && ((null == project) || (project.get_timestamp() != server_project_timestamp))) {
      root_inst.log("### server_project_timestamp:" + server_project_timestamp + ", project_timestamp:" + (null == project ? "project is null" : project.get_timestamp()));
      if((null == project) || (0L <= project.get_timestamp()) || (server_project_timestamp == Math.abs(project.get_timestamp()))) {
        if((null != project) && (!project.is_disabled())) {
          project.disable();
        }
        return !downloaders.containsKey(EContentType.PROJECT);
      }
    }
    return false;
  }

  public boolean check_scenarios_timestamp() {
    if(0L != server_scenarios_timestamp) {
      ScenariosBlock scb = root_inst.get_config().get_scenarios_block();
      // This uses the same rule as check_project_timestamp, applied to the scenarios block, which
      // is expected to be non-null here.
      if((scb.get_timestamp() != server_scenarios_timestamp) && ((0L <= scb.get_timestamp()) || (server_scenarios_timestamp == Math.abs(scb.get_timestamp())))) {
        if(!scb.is_disabled()) {
          scb.disable();
        }
        return !downloaders.containsKey(EContentType.SCENARIOS);
      }
    }
    return false;
  }

  public Downloader get_downloader(
    EContentType l_type
  ) {
    return downloaders.get(l_type);
  }

  public void add_downaloder(
    EContentType l_type,
    Downloader l_downloader
  ) {
    downloaders.put(l_type, l_downloader);
  }

  public void remove_downaloder(
    EContentType l_type
  ) {
    downloaders.remove(l_type);
  }

  public Session get_session() {
    return session;
  }

  public void create_session(
    Long l_session
  ) {
    // The previous session is closed before it is replaced.
    if(null != session) {
      session.close();
    }
    session = new Session(l_session);
  }

  public void force() {
    // notify() requires holding the monitor of have_request.
    synchronized(have_request) {
      have_request.set(true);
      have_request.notify();
    }
  }

  public void shutdown() {
    // The loop exits after the current wait slice or request finishes, then logs out.
    enabled = false;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }

  /**
   * On success, the bytes are parsed as a wObject into a new Project, but only when there is no
   * old project or its timestamp is not negative. After that, the order returned by pool_lpo, if
   * any, is queued and the configuration is saved.
   */
  private final DownloadHandler project_handler = new DownloadHandler() {
    @Override
    public void done(
      byte[] l_data
    ) {
      try {
        Project old_project = root_inst.get_config().get_project();
        if((null == old_project) || (0 <= old_project.get_timestamp())) {
          IOSWLink _wlink = new IOSWLink(new ByteArrayInputStream(l_data), null);
          wObject wobj = wObject.parse(_wlink);
          root_inst.get_config().set_project(new Project(root_inst, wobj));
          _wlink.close();
        }
        LocalProjectOrder lpo = root_inst.get_config().pool_lpo();
        if(null != lpo) {
          add_order(lpo);
        }
        root_inst.get_config().save();
      } catch(Exception ex) {
        root_inst.log(ex);
      }
      // The entry is removed after success or failure, so that a later check can start a new
      // download.
      downloaders.remove(EContentType.PROJECT);
    }

    @Override
    public void timeout() {
      downloaders.remove(EContentType.PROJECT);
    }

    @Override
    public void cancelled() {
      downloaders.remove(EContentType.PROJECT);
    }
  };

  /**
   * This mirrors project_handler but always replaces the scenarios block, queues the order from
   * pool_lso, and saves the configuration.
   */
  private final DownloadHandler scenarios_handler = new DownloadHandler() {
    @Override
    public void done(
      byte[] l_data
    ) {
      try {
        IOSWLink _wlink = new IOSWLink(new ByteArrayInputStream(l_data), null);
        wObject wobj = wObject.parse(_wlink);
        root_inst.get_config().set_scenarios(new ScenariosBlock(root_inst, wobj));
        _wlink.close();
        LocalSCBOrder lso = root_inst.get_config().pool_lso();
        if(null != lso) {
          add_order(lso);
        }
        root_inst.get_config().save();
      } catch(Exception ex) {
        root_inst.log(ex);
      }
      // Removing the entry lets check_scenarios_timestamp start a new download if the timestamps
      // still differ.
      downloaders.remove(EContentType.SCENARIOS);
    }

    @Override
    public void timeout() {
      downloaders.remove(EContentType.SCENARIOS);
    }

    @Override
    public void cancelled() {
      downloaders.remove(EContentType.SCENARIOS);
    }
  };
}
