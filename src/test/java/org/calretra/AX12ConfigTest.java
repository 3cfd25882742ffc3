/*
 * Tests drive one AX12Config window and its serial manager, shared by every test, through its own
 * Swing components and a socat pseudo-terminal pair linked as COM1 and servo. Each test fills the
 * form, clicks buttons by their labels, then checks the bytes caught in a buffer that stands in
 * for the serial output stream, along with the console text. The class setup must start socat
 * before the window is built.
 */
package org.calretra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives one real window, as main() builds it, through its own components. The tests run in
 * target/ with gnu.io.rxtx.SerialPorts=COM1, where socat links one end of a pseudo-terminal pair as
 * COM1 and the other as servo; what would be sent is caught by pointing the serial manager's output
 * stream at a buffer.
 */
public class AX12ConfigTest {

	private static Process socat;
	private static AX12Config window;
	private static JFrame frame;
	private static String consoleAtStart;
	/**
	 * JUnit builds a new instance for each test, so each test begins with an empty buffer.
	 */
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	@BeforeClass
	public static void buildWindowOnCOM1() throws Exception {
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM1", "pty,raw,echo=0,link=servo")
				.inheritIO().start();
		// Waits at most 100 × 20 ms, about two seconds, for socat to create the COM1 link before
		// the window looks for ports.
		for (int i = 0; i < 100 && !new File("COM1").exists(); i++) {
			Thread.sleep(20);
		}
		window = new AX12Config();
		// The frame is private, so reflection is the only way to reach the components the helpers
		// search.
		Field frameField = AX12Config.class.getDeclaredField("frmAxConfigUtility");
		frameField.setAccessible(true);
		frame = (JFrame) frameField.get(window);
		// The console is captured here, before any test clicks Clear or sends, so the startup
		// check does not depend on test order.
		consoleAtStart = console();
	}

	@AfterClass
	public static void closeWindow() {
		window.mySerialManager.close();
		frame.dispose();
		socat.destroy();
	}

	@Before
	public void catchWhatIsSent() {
		// Bytes are written to this test's buffer rather than the port, so assertSent sees only
		// what this test sent.
		window.mySerialManager.outStream = sent;
	}

	@Test
	public void startListsThePortsThenOpensCOM1() {
		assertEquals("COM1 - Serial\nopened COM1\n", consoleAtStart);
	}

	@Test
	public void sendPacketWritesTheFormsPacket() {
		fillForm("1", 2, "30", "512");
		click("Send Packet");
		// The last byte is the inverted low byte of the sum from the ID onward: 1+5+3+30+0+2 = 41
		// and ~41 & 0xFF = 214. Param2 512 is written low byte first, as 0 then 2.
		assertSent(255, 255, 1, 5, 3, 30, 0, 2, 214);
		assertTrue(console().endsWith("transmitted: 255,255,1,5,3,30,0,2,214,\n"));

		window.mySerialManager.outStream = null; // as when COM1 could not be opened
		click("Send Packet");
		assertTrue(console().endsWith(
				"packet not transmitted; the serial port is not open or failed.\n"));
	}

	@Test
	public void eachInstructionCarriesItsParameters() {
		fillForm("1", 0, "25", "0"); // PING: none
		click("Send Packet");
		fillForm("1", 1, "25", "2"); // READ_DATA: the address and the number of bytes
		click("Send Packet");
		fillForm("1", 2, "25", "7"); // WRITE_DATA to a one-byte address
		click("Send Packet");
		fillForm("1", 6, "25", "0"); // SYNC_WRITE goes out as 0x83
		click("Send Packet");
		assertSent(255, 255, 1, 2, 1, 251,
				255, 255, 1, 4, 2, 25, 2, 221,
				255, 255, 1, 4, 3, 25, 7, 215,
				255, 255, 1, 3, 131, 25, 95);
	}

	@Test
	public void eachBadFieldIsReportedAndNothingIsSent() {
		fillForm("1", 2, "25", "256");
		click("Send Packet");
		assertTrue(console().endsWith("param2 is too large for the given instruction and address\n"
				+ "packet not transmitted; see error messages.\n"));

		fillForm("256", 0, "25", "0");
		click("Send Packet");
		assertTrue(console().endsWith("Invalid servo ID\npacket not transmitted; see error messages.\n"));

		fillForm("1", 0, "256", "0");
		click("Send Packet");
		assertTrue(console().endsWith("invalid param1 (address) byte\n"
				+ "packet not transmitted; see error messages.\n"));

		fillForm("1", 2, "0x1E", "0");
		click("Send Packet");
		assertTrue(console().endsWith("Numbers must be written as decimals\n"));
		assertSent();
	}

	@Test
	public void autoCycleSendsTheBaudPacketThenTheFormsPacketEachTick() throws Exception {
		fillForm("1", 0, "25", "0");
		click("Send while auto-cycling baud (requires my custom PIC code)");
		// One tick writes 13 bytes, a 7-byte baud packet and a 6-byte PING, so 26 bytes means two
		// ticks have run. The loop gives up after about two seconds.
		for (int i = 0; i < 400 && sent.size() < 26; i++) {
			Thread.sleep(5);
		}
		window.myTimer.cancel();
		Thread.sleep(50); // a tick already under way ends before the next test
		// The baud packet has ID 255; its checksum is ~(255+3+3+0) & 0xFF = 250.
		assertArrayEquals(bytes(255, 255, 255, 3, 3, 0, 250, 255, 255, 1, 2, 1, 251,
				255, 255, 255, 3, 3, 1, 249, 255, 255, 1, 2, 1, 251),
				Arrays.copyOf(sent.toByteArray(), 26));
		assertTrue(console().contains("Set baud: 0\ntransmitted: 255,255,1,2,1,251,\n"
				+ "Set baud: 1\ntransmitted: 255,255,1,2,1,251,\n"));
	}

	@Test
	public void receivedBytesPrintOnePerLineThenGoToStdoutAsOneBatch() throws Exception {
		click("Clear");
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		PrintStream realOut = System.out;
		System.setOut(new PrintStream(stdout, true));
		try (FileOutputStream servo = new FileOutputStream("servo")) {
			servo.write(bytes(65, 66));
			// Waits until both bytes written to the servo end have been echoed to stdout.
			for (int i = 0; i < 100 && stdout.size() < 2; i++) {
				Thread.sleep(20);
			}
		} finally {
			System.setOut(realOut);
		}
		assertEquals("65\n66\n", console());
		assertEquals("AB", stdout.toString());
	}

	@Test
	public void clearEmptiesTheConsole() {
		click("Clear");
		assertEquals("", console());
	}

	private static void fillForm(String servoID, int instruction, String param1, String param2) {
		List<JTextField> fields = components(JTextField.class);
		fields.get(0).setText(servoID);
		// The combo index is not the instruction byte: index 6 gives 0x83.
		components(JComboBox.class).get(0).setSelectedIndex(instruction);
		fields.get(1).setText(param1);
		fields.get(2).setText(param2);
	}

	private static void click(String text) {
		// Every button whose text matches is clicked, and an unknown label clicks nothing.
		for (JButton button : components(JButton.class)) {
			if (button.getText().equals(text))
				button.doClick();
		}
	}

	private static String console() {
		JScrollPane pane = components(JScrollPane.class).get(0);
		return ((JTextArea) pane.getViewport().getView()).getText();
	}

	private static <T> List<T> components(Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Only direct children of the content pane are searched, in their order there, which is
		// what the field indices in fillForm rely on.
		for (Component component : frame.getContentPane().getComponents()) {
			if (type.isInstance(component))
				found.add(type.cast(component));
		}
		return found;
	}

	private void assertSent(int... expected) {
		assertArrayEquals(bytes(expected), sent.toByteArray());
	}

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The narrowing cast maps 255 to the signed byte -1, which matches the bytes the
			// buffer holds.
			result[i] = (byte) values[i];
		}
		return result;
	}
}
