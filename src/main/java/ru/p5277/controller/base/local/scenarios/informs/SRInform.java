/*
 * Base for scenario inform rules. The constructor decodes a comma-separated parameter value into
 * measure ids, audio file names, method letters, a volume and audio flags, and get picks the
 * subclass by parameter type. inform plays a sound when the audio letter is present, and queues an
 * InformMessage carrying the requested measures when any text method letter is present.
 * inform_stop ends playback only for stoppable audio.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import c5277_interfaces.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureReasonItem;

/**
 * Правило оповещения метода обработки сценария
 */
public abstract class SRInform extends ScenarioRule
    {
    protected static final String AUDIO_SIGN = "A";
    protected static final String PUSH_SIGN = "P";
    protected static final String EMAIL_SIGN = "E";
    protected static final String SMS_SIGN = "S";
    protected static final String TELEGRAM_SIGN = "T";

    /**
     * These letters are matched only against the sixth value part, so ASTOP_SIGN sharing "S" with
     * SMS_SIGN, which is matched against methods, causes no clash.
     */
    protected static final String ASTOP_SIGN = "S";
    protected static final String ALOOP_SIGN = "L";

    protected String[] filenames;
    protected String methods = "";
    protected int volume = 100;
    protected boolean audio_loop = false;
    protected boolean audio_stoppable = false;

    /**
     * Measure ids named in the decoded message text; only these are attached to outgoing messages.
     */
    protected final Set<Integer> requested_mids = new HashSet<>();

    /**
     * Конструктор
     * @param l_root_inst связь с корневым экземпляром
     * @param l_param параметр правила
     * @throws java.lang.Exception
     */
    public SRInform(c5277_instance l_root_inst,ScenarioParam l_param) throws Exception
        {
        super(l_root_inst, l_param);
        // Part 0 is read by ScriptInform, 1 is Base64 text, 2 a Base64 file list, 3 methods, 4
        // volume, 5 audio flags; fewer than three parts throws here.
        String[] parts = l_param.get_value().split(",");
        String text = new String(Utils.parseBase64Binary(parts[1]), "UTF-8");
        Matcher matcher = Pattern.compile("ID[0-9a-fA-F][0-9a-fA-F]").matcher(text);
        // Each find restarts at the previous match end, so matches never overlap; "t=ID0F, h=ID1a"
        // yields ids 15 and 26, and repeated ids collapse in the set.
        for (int pos=0; matcher.find(pos); pos=matcher.end())
            requested_mids.add(Integer.parseInt(text.substring(matcher.start()+2, matcher.end()), 16));
        filenames = new String(Utils.parseBase64Binary(parts[2]), "UTF-8").split(",");
        if (4 <= parts.length)
            methods = parts[3];
        // Volume and flags are read only when both parts exist; a five-part value keeps volume 100
        // and both flags false.
        if (6 <= parts.length)
            {
            try
                {
                // A non-numeric volume is ignored and the default 100 kept.
                volume = Integer.parseInt(parts[4]);
                }
            catch (Exception ex)
                {
                }
            audio_loop = parts[5].contains(ALOOP_SIGN);
            audio_stoppable = parts[5].contains(ASTOP_SIGN);
            }
        }

    /**
     * Функция фабрики параметров
     * @param l_root_inst связь с корневым экземпляром
     * @param l_sp параметр правила
     * @return экземпляр параметра правила
     * @throws java.lang.Exception
     */
    public static SRInform get(c5277_instance l_root_inst, ScenarioParam l_sp) throws Exception
        {
        switch (l_sp.get_type())
            {
            case NOBODY_INFORM:
                return null;
            case ONLY_ME_INFORM:
                return new OnlyMeInform(l_root_inst, l_sp);
            case EVERYBODY_INFORM:
                return new EverybodyInform(l_root_inst, l_sp);
            case GROUP_INFORM:
                return new GroupInform(l_root_inst, l_sp);
            case SCRIPT_INFORM:
                return new ScriptInform(l_root_inst, l_sp);
            default:
                throw new UnsupportedOperationException();
            }
        }

    /**
     * Выполняет отсылку уведомлений
     * @param l_location локация, для которой вызвано оповещение
     * @param l_scenario сценарий
     * @param l_exec_timestamp время/инкремент времени операции
     * @param l_mris_by_mid список измерений
     * @return результат отсылки уведомления
     * @throws java.lang.Exception
     */
    public boolean inform(Location l_location, Scenario l_scenario, long l_exec_timestamp, Map<Integer,MeasureReasonItem> l_mris_by_mid) throws Exception
        {
        // The message is built and logged on every call, even when no text method is selected and
        // it is then dropped.
        InformMessage im = new InformMessage(root_inst, param.get_id(), l_location.get_id(), l_scenario.get_id(), l_exec_timestamp);
        if (methods.contains(AUDIO_SIGN))
            {
            // A single file is used directly; otherwise one is picked at random, e.g. three names
            // give index 0, 1 or 2.
            int index = 1==filenames.length?0:new Random().nextInt(filenames.length);
            root_inst.get_audio_manager().play(l_scenario, filenames[index].trim(), audio_loop, audio_stoppable, volume);
            }
        if (methods.contains(SMS_SIGN) || methods.contains(EMAIL_SIGN) || methods.contains(PUSH_SIGN) || methods.contains(TELEGRAM_SIGN))
            {
            if (!requested_mids.isEmpty())
                {
                // HashSet order is not fixed, so measures are added in any order; ids missing from
                // the map are skipped and a null last value is sent as the string "null".
                for (Integer mid:requested_mids)
                    {
                    MeasureReasonItem mri = l_mris_by_mid.get(mid);
                    if (null != mri)
                        im.add_measure(mid, null==mri.get_last_value_str()?"null":mri.get_last_value_str());
                    }
                }
            root_inst.get_communicator().add_inform_message(im);
            }
        // Returns true whether or not any method ran.
        return true;
        }

    /**
     * Выполняет остановку оповещения
     * @param l_scenario сценарий
     */
    public void inform_stop(Scenario l_scenario)
        {
        // Playback stops only when the rule uses audio and allows stopping.
        if (audio_stoppable && methods.contains(AUDIO_SIGN))
            root_inst.get_audio_manager().stop(l_scenario);
        }

    /**
     * Сбрасывает состояние правила
     */
    @Override
    public void reset()
        {
        }
    }
