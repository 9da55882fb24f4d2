package ru.p5277.controller.base.local.scenarios.informs;

import c5277_interfaces.scenarios.info.messages.EmailMessage;
import c5277_interfaces.scenarios.info.messages.IMMessage;
import c5277_interfaces.scenarios.info.messages.Message;
import c5277_interfaces.scenarios.info.messages.PushMessage;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * One notification payload for the communicator. is_sent is a flag for the sender and is never set
 * here.
 */
public class InformMessage
    {
    /**
     * Shared by all instances. Atomic, so concurrent constructors get distinct SN values, starting
     * at 0 in each process run.
     */
    private static final AtomicLong sn = new AtomicLong(0);

    private long param_id, location_id, scenario_id;
    private wArray w_measures;
    private boolean is_sent = false;
    private wObject wobjs;

   /**
     * Подготовка к отсылке уведомления
     * @param l_root_inst связь с корневым экземпляром
     * @param l_param_id ID параметра, использовавшего оповещение
     * @param l_location_id ID локации
     * @param l_scenario_id ID сценария
     * @param l_exec_inform время/инкремент времени события оповещения
     * @throws java.lang.Exception
     */
    public InformMessage(c5277_instance l_root_inst, long l_param_id, long l_location_id, long l_scenario_id, long l_exec_inform) throws Exception
        {
        this(l_root_inst, l_param_id, l_location_id, l_scenario_id, l_exec_inform, null);
        }

    /**
     * Подготовка к отсылке уведомления
     * @param l_root_inst связь с корневым экземпляром
     * @param l_param_id ID параметра, использовавшего оповещение
     * @param l_location_id ID локации
     * @param l_scenario_id ID сценария
     * @param l_exec_inform время/инкремент времени события оповещения
     * @param l_messages сообщения для оправки
     * @throws java.lang.Exception
     */
    public InformMessage(c5277_instance l_root_inst, long l_param_id, long l_location_id, long l_scenario_id, long l_exec_inform, Collection<Message> l_messages) throws Exception
        {
        param_id = l_param_id;
        location_id = l_location_id;
        scenario_id = l_scenario_id;
        wobjs = new wObject();
        wobjs.add(new wNumber(wDict.SN, sn.getAndIncrement()));
        wobjs.add(new wNumber(wDict.PARAM_ID, param_id));
        wobjs.add(new wNumber(wDict.SCENARIO_ID, scenario_id));
        wobjs.add(new wNumber(wDict.TIME, l_exec_inform));
        // ITEMS is added only when a collection is given. An empty collection gives an empty ITEMS
        // object.
        if (null != l_messages)
            {
            wObject witems = new wObject(wDict.ITEMS);
            wobjs.add(witems);
            for (Message message:l_messages)
                {
                wObject witem = new wObject();
                witems.add(witem);
                witem.add(new wString(wDict.TYPE_ID, message.get_type().get_letter()));
                wArray wusers = new wArray(wDict.USERS);
                witem.add(wusers);
                for (Long user_id:message.get_users())
                    wusers.add(new wNumber(user_id));
                // SMS carries only a body. IM, PUSH and EMAIL add a title. Any other type carries
                // only its type letter and users.
                switch (message.get_type())
                    {
                    case SMS:
                        witem.add(new wString(wDict.BODY, message.get_text()));
                        break;
                    case IM:
                        witem.add(new wString(wDict.TITLE, ((IMMessage)message).get_title()));
                        witem.add(new wString(wDict.BODY, message.get_text()));
                        break;
                    case PUSH:
                        witem.add(new wString(wDict.TITLE, ((PushMessage)message).get_title()));
                        witem.add(new wString(wDict.BODY, message.get_text()));
                        break;
                    case EMAIL:
                        witem.add(new wString(wDict.TITLE, ((EmailMessage)message).get_title()));
                        witem.add(new wString(wDict.BODY, message.get_text()));
                        // Attachments reuse the ITEMS key, nested inside this item, with one
                        // NAME/BODY object per attachment.
                        wArray wattach = new wArray(wDict.ITEMS);
                        witem.add(wattach);
                        for (String name:((EmailMessage)message).get_attach().keySet())
                            {
                            wObject wattach_item = new wObject();
                            wattach.add(wattach_item);
                            wattach_item.add(new wString(wDict.NAME, name));
                            wattach_item.add(new wString(wDict.BODY, ((EmailMessage)message).get_attach().get(name)));
                            }
                        break;
                    }
                }
            }
        // Logs the param, location and scenario IDs from toString.
        l_root_inst.log("new InformMesage "+this.toString());
        }

    /** Возвращает данные уведомления для отсылки
     * @return the wobjs
     */
    public wObject get_wobjs()
        {
        return wobjs;
        }

    /** Возвращает ID локации, для которой предназначено уведомление
     * @return the location_id
     */
    public long get_location_id()
        {
        return location_id;
        }

    /** Возвращает признак выполнения отсылки уведомления
     * @return the is_sent
     */
    public boolean is_sent()
        {
        return is_sent;
        }

    /** Устанавливает признак выполнения отсылки уведомления, которое считается как успешное
     */
    public void set_sent()
        {
        is_sent = true;
        }

    /**
     * переопределение вывода строкового представления
     * @return строковое представление уведомления
     */
    @Override
    public String toString() {
        // The "id" label holds param_id.
        return "id:"+Long.toString(param_id)+", location_id:"+Long.toString(location_id)+", scenario_id:"+Long.toString(scenario_id);
    }

    /**
     * Добавить измерение в состав оповещения
     * @param l_mid ID измерения
     * @param l_value значение измерения
     */
    public void add_measure(int l_mid, String l_value) throws UnsupportedEncodingException
        {
        // MEASURES is created and attached on the first call only. A message without measures has
        // no MEASURES key at all.
        if (null == w_measures)
            {
            w_measures = new wArray(wDict.MEASURES);
            wobjs.add(w_measures);
            }
        wObject jitem = new wObject();
        jitem.add(new wNumber(wDict.MID, l_mid));
        jitem.add(new wString(wDict.VALUE, l_value));
        w_measures.add(jitem);
        }
    }
