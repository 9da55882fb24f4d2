// Stand-in for the c5277_interfaces library: local transport of the controller.
package c5277_interfaces.enums;

public enum EProtocolType{
	TCP, UDP
}
