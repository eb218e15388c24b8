/*
 * Compile-time stand-in for oracle.jdbc.driver.OracleTypes, which Excel/DataGridWriter and
 * script/ScriptRequestPacket use for OracleTypes.CURSOR (the OUT parameter type of a procedure
 * returning a result set). No served Oracle driver makes oracle.jdbc.driver.OracleTypes public,
 * so the code cannot compile against a real ojdbc jar; the value is that of the public oracle.jdbc.OracleTypes.CURSOR.
 *
 * CURSOR is a compile-time constant, so javac inlines -10 into both and this class is
 * never loaded at run time; it therefore does not shadow the real driver's class. Keep the compiled
 * class out of the war.
 */
package oracle.jdbc.driver;

public class OracleTypes {
	public static final int CURSOR = -10;
}
