// Stand-in for the c5277_interfaces library: value type of a measure.
package c5277_interfaces.enums;

public enum EVarType{
	BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, TIMESTAMP, HEXBYTES
}
