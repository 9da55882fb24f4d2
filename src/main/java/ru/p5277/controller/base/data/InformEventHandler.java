/*
 * Callback contract that receives timestamped measure maps and plug-and-play info, answering the
 * latter with a wObject.
 */
package ru.p5277.controller.base.data;

import c5277_interfaces.PnPInfo;

import java.util.HashMap;

import ru.pp.w5277c.wprot.wObject;

public interface InformEventHandler
{
    public void measures_event(long timestamp, HashMap<Integer,Object> measures);
    public wObject pnp_event(PnPInfo info);
}
