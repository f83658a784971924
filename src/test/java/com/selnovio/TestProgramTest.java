/*
 * Runs com.selnovio.Test's main with System.out captured in a buffer, and checks that it prints
 * one UPDATE of t_ichat_user whose SET list has no trailing comma.
 */
package com.selnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class TestProgramTest {

	@Test
	public void printsTheUpdateStatementWithoutItsTrailingComma() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			com.selnovio.Test.main(new String[0]);
		} finally {
			// The console is restored in finally, so later tests print normally even if main
			// throws.
			System.setOut(console);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.startsWith(">>>>>>UPDATE t_ichat_user SET visiable = '0', password = '123456',"));
		assertTrue(printed, printed.endsWith("latitude = '24.488599', sex = '女'" + System.lineSeparator()));
		// split drops trailing empty strings, so the result has one element only when the sole
		// newline is the final one.
		assertEquals(1, printed.split("\n").length);
	}
}
