// Stand-in for the c5277_interfaces library: logging sink given to drivers and scripts.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public interface LogHandler{
	void log(ELogType l_type, String l_tag, Object l_record);
}
