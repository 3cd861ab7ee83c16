/*
 * Exercises DefaultFileService on the Robolectric application; each test creates a new service in
 * setUp. The tests show the order the service expects: a password is written before it can be
 * verified, codes are written and read with that password, and changePassword re-encrypts the
 * stored codes so that only the new password reads them back. A wrong password yields an empty
 * array, not an exception.
 */
package cn.net.welvatro.dlnationtax.business.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 口令与税号文件：SimpleCryptoUtils 经 DefaultFileService 的用法
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultFileServiceTest {

	/**
	 * Fields are separated by CRLF and each ends with one; CODE2 has a fourth field, so both
	 * three-field and four-field entries must round-trip unchanged.
	 */
	private static final String CODE1 = "210200123456789\r\n大连某某贸易有限公司\r\n13800000000\r\n";
	private static final String CODE2 = "210200987654321\r\n大连某某科技有限公司\r\n13900000000\r\nsim-0001\r\n";

	private DefaultFileService service;

	@Before
	public void setUp() {
		service = new DefaultFileService(RuntimeEnvironment.getApplication());
	}

	@Test
	public void passwordIsVerified() {
		// Before any password is written, verification fails rather than accepting any input.
		assertFalse(service.verifyPassword("123456"));
		assertTrue(service.writePassword("123456"));
		assertTrue(service.verifyPassword("123456"));
		assertFalse(service.verifyPassword("654321"));
	}

	@Test
	public void codesAreReadBackOnlyWithTheirPassword() {
		service.writePassword("123456");
		assertTrue(service.writeCodes("123456", new String[] { CODE1, CODE2 }));
		assertArrayEquals(new String[] { CODE1, CODE2 }, service.readCodes("123456"));
		assertEquals(0, service.readCodes("654321").length);
	}

	@Test
	public void changePasswordKeepsCodesUnderTheNewPasswordOnly() {
		service.writePassword("123456");
		service.writeCodes("123456", new String[] { CODE1 });
		// A wrong old password returns false and leaves 123456 valid, which the next call relies
		// on.
		assertFalse(service.changePassword("000000", "654321"));
		assertTrue(service.changePassword("123456", "654321"));
		assertTrue(service.verifyPassword("654321"));
		assertArrayEquals(new String[] { CODE1 }, service.readCodes("654321"));
		assertEquals(0, service.readCodes("123456").length);
	}

	@Test
	public void changePasswordWithAnEmptyCodeFile() throws Exception {
		service.writePassword("123456");
		// Opening taxCode.txt for output and closing it leaves a zero-length file, so
		// changePassword has no codes to re-encrypt.
		RuntimeEnvironment.getApplication().openFileOutput("taxCode.txt", Context.MODE_PRIVATE).close();
		assertTrue(service.changePassword("123456", "654321"));
		assertTrue(service.verifyPassword("654321"));
	}

	@Test
	public void newUserFlag() {
		// With no flag stored yet, the user counts as new.
		assertTrue(service.isNewUser());
		service.setNewUser(false);
		assertFalse(service.isNewUser());
		service.setNewUser(true);
		assertTrue(service.isNewUser());
	}
}
