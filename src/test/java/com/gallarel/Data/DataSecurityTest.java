/*
 * Tests DataSecurity on one statement with a masking markup and a decryption markup, once with
 * both features switched on and once with both off; in both cases parsingSql must strip the
 * markup.
 */
package com.gallarel.Data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;

import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;

public class DataSecurityTest {

	private static final String SQL = "select [2[user_code]], user_name, [D[user_pwd]] from mtx_user";

	/**
	 * The switches are static, so each test sets them back to off to keep later tests independent.
	 */
	@AfterEach
	public void reset() {
		XMatrix.SVR_USEMASKING = false;
		XMatrix.EXT_USEDBSECURITY = false;
	}

	@Test
	public void maskingAndDecryptionOn() throws Exception {
		XMatrix.SVR_USEMASKING = true;
		XMatrix.EXT_USEDBSECURITY = true;
		DataSecurity security = new DataSecurity();
		assertEquals("select user_code, user_name, user_pwd from mtx_user", security.parsingSql(SQL));
		// Pattern 2 keeps "ad" and masks the remaining three characters; the upper-case label
		// still matches the lower-case column.
		assertEquals("ad***", security.getValue("USER_CODE", "admin"));
		assertEquals("secret", security.getValue("user_pwd", new Crypt().getEncrypt("secret")));
		assertEquals("Administrator", security.getValue("USER_NAME", "Administrator"));
		// a CLOB read by column name is masked as well
		ResultSet rs = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> "getClob".equals(method.getName()) ? new SerialClob("admin".toCharArray()) : Boolean.FALSE);
		// The proxy answers getClob with the text and every other call with false, which is enough
		// for getRecordValue here.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals("ad***", DataTable.getRecordValue(rs, Types.CLOB, "USER_CODE", fmt, fmt, false, null, security));
	}

	@Test
	public void markupRemovedButValuesKeptWhenOff() throws Exception {
		DataSecurity security = new DataSecurity();
		assertEquals("select user_code, user_name, user_pwd from mtx_user", security.parsingSql(SQL));
		// With the features off, the markup is still stripped but the value passes through
		// unmasked.
		assertEquals("admin", security.getValue("USER_CODE", "admin"));
	}
}
