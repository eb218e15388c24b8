package com.gallarel.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;

import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

/**
 * A CLOB OUT parameter read through the script API's callable statement; the JDBC statement is a
 * stand-in, as PostgreSQL has no CLOB OUT parameters.
 */
public class CallableClobTest {

	@Test
	public void clobOutParameterKeepsLineBreaks() throws Exception {
		// Every call other than getClob returns null, so the only data the statement can yield is
		// this CLOB.
		CallableStatement stmt = (CallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CallableStatement.class },
				(p, m, a) -> "getClob".equals(m.getName()) ? new SerialClob("a\r\nb\nc".toCharArray()) : null);
		// The CR LF and the lone LF must both come back unchanged from getClob.
		assertEquals("a\r\nb\nc", new ScrpitCallableStatement(null, stmt, "MTXRPTY", null).getClob(1));
	}
}
