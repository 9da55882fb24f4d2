// Stand-in for the c5277_configuration library: one configuration entry of a device or service.
package c5277_configuration;

import c5277_interfaces.enums.EConfigurationRecordType;

import java.util.HashMap;

public class ConfigurationRecord{
	protected EConfigurationRecordType type = EConfigurationRecordType.DEFAULT;
	protected int id;
	protected String name;
	protected String value;
	protected String extdata;
	protected HashMap<Integer, String> list;
	protected String regex;
	protected boolean read_only;
	protected boolean updated;
	protected EKeyword keyword;

	public EConfigurationRecordType get_type() {return type;}
	public int get_id() {return id;}
	public String get_name() {return name;}
	public String get_value() {return value;}
	public String get_extdata() {return extdata;}
	public HashMap<Integer, String> get_list() {return list;}
	public String get_regex() {return regex;}
	public boolean is_readonly() {return read_only;}
	public boolean is_updated() {return updated;}
	public EKeyword get_keyword() {return keyword;}
}
