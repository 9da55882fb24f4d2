/*
 * Inform rule that hands the decision and message content to a script class loaded by name. The
 * constructor instantiates the script. exec gives it snapshots of the location's users, places and
 * devices once, then on each call passes in measures and, when the script returns true, queues its
 * messages as one InformMessage. reset makes the next exec initialise the script again.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.scenarios.SCDevice;
import c5277_interfaces.scenarios.SCMeasures;
import c5277_interfaces.scenarios.SCPlace;
import c5277_interfaces.scenarios.SCUser;
import c5277_interfaces.scenarios.ScenarioInstance;
import c5277_interfaces.scenarios.info.messages.Message;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Param;
import ru.p5277.controller.base.local.Place;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.User;

public class ScriptInform extends SRInform
    {
    private ScenarioInstance impl = null;
    /**
     * True until init succeeds, and again after reset; if init throws it stays true, so the next
     * exec retries.
     */
    private boolean clean = true;

    public ScriptInform(c5277_instance l_root_inst,ScenarioParam l_param) throws Exception
        {
        super(l_root_inst, l_param);
        // Part 0 names the script class; the SRInform constructor has already parsed parts 1 and
        // 2, so those must be present too.
        String class_name = l_param.get_value().split(",")[0];
        Class clazz = root_inst.get_loader().get_class(EContentType.INFORM_SCRIPT, class_name);
        // The class needs a (LogHandler, long) constructor; when no class is found impl stays null
        // and exec always returns false.
        if (null != clazz)
            impl = (ScenarioInstance)clazz.getDeclaredConstructor(LogHandler.class, long.class).newInstance(l_root_inst.get_log(), l_root_inst.get_time_delta());
        }

    @Override
    public void reset()
        {
        clean = true;
        }

    public boolean exec(Location l_location, Scenario l_scenario, long l_exec_timestamp, Map<Long,SCMeasures> l_dms, Boolean l_allowed) throws Exception
        {
        if (null != impl)
            {
            LinkedList<Message> messages = new LinkedList<>();
            try
                {
                if (clean)
                    {
                    Map<String,SCUser> users = new HashMap<>();
                    // Keyed by login and, below, by place name, so a later entry with the same key
                    // replaces an earlier one.
                    for (User user:l_location.get_project().get_users())
                        users.put(user.get_login(), new SCUser(user.get_id(), user.get_login()));
                    Map<String,SCPlace> places = new HashMap<>();
                    for (Place place:l_location.get_places().values())
                        places.put(place.get_name(), new SCPlace(place.get_id(), place.get_name()));
                    Map<Long,SCDevice> devices = new HashMap<>();
                    for (Device device:l_location.get_devices().values())
                        {
                        Map<EParamType,String> _params = new HashMap<>();
                        for (Param param:device.get_params().values())
                            {
                            // Params whose type id has no EParamType are left out of the device
                            // snapshot.
                            EParamType ept = EParamType.from_id(param.get_type_id());
                            if (null != ept)
                                _params.put(ept, param.get_value());
                            }
                        devices.put(device.get_id(), new SCDevice(device.get_id(), device.get_uid(), device.get_type().get_id(), device.get_place_id(), device.get_name(), _params));
                        }
                    impl.init(users, places, devices);
                    clean = false;
                    }
                // The script fills messages, and its return value decides both queuing and the
                // result of exec.
                boolean result = impl.exec(l_dms, messages);
                if (result)
                    root_inst.get_communicator().add_inform_message(new InformMessage(root_inst, this.param.get_id(), l_location.get_id(), l_scenario.get_id(), l_exec_timestamp, messages));
                return result;
                }
            catch (Exception ex)
                {
                // Any failure in init or exec is logged and turned into a false result instead of
                // propagating.
                root_inst.log(ELogType.ERR, ex);
                }
            }
        return false;
        }
    }
