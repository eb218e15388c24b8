package com.gallarel.Data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.gallarel.common.Crypt;
import com.gallarel.common.XMatrix;

public class DataSecurityTest {

	private static final String SQL = "select [2[user_code]], user_name, [D[user_pwd]] from mtx_user";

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
		assertEquals("ad***", security.getValue("USER_CODE", "admin"));
		assertEquals("secret", security.getValue("user_pwd", new Crypt().getEncrypt("secret")));
		assertEquals("Administrator", security.getValue("USER_NAME", "Administrator"));
	}

	@Test
	public void markupRemovedButValuesKeptWhenOff() throws Exception {
		DataSecurity security = new DataSecurity();
		assertEquals("select user_code, user_name, user_pwd from mtx_user", security.parsingSql(SQL));
		assertEquals("admin", security.getValue("USER_CODE", "admin"));
	}
}
