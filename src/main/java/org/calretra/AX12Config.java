/*
 * A Swing tool that builds packets for an AX12 servo bus from a servo ID, an instruction and two
 * decimal parameters, and writes them to a serial port through the inner serialManager. The
 * constructor builds the window first, then lists the ports and opens COM1 at 115200 baud. Every
 * message, including each received byte, goes to the console text area through print. The Send
 * Packet button checks the fields, frames the bytes with a length byte and a checksum, and sends
 * them. The auto-cycling button starts a Timer whose ticks step the shared currentBaud from 0 to
 * 255, sending a fixed baud packet and then the packet from the fields.
 */
package org.calretra;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class AX12Config {


	/**
	 * Created in the constructor; its xmit is the only path packets take to the port, from both
	 * the send button and the timer ticks.
	 */
	serialManager mySerialManager;

	/**
	 * Holds the auto-cycling timer so a new button press can cancel the previous run before
	 * restarting.
	 */
	Timer myTimer;

	/**
	 * Baud value for the next timer tick; reset to 0 by handleAllBaudButtonPress and stepped by
	 * baudloop, both synchronized on this window object.
	 */
	int currentBaud;

	private JFrame frmAxConfigUtility;
	private JTextField servoIDTextField;
	private JTextField param1TextField;
	private JTextField param2NTextField;
	private JTextArea consoleTextArea;
	private JComboBox instructionComboBox;
	private JScrollPane outputScrollPane;
	private JButton btnSendWhileAutocycling;

	public static void main(String[] args) {

		// The window is built and shown on the Swing event thread rather than the main thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					AX12Config window = new AX12Config();
					window.frmAxConfigUtility.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public AX12Config() {
		// Must run before the serial manager starts, because listPorts and the open messages call
		// print, which needs consoleTextArea.
		initialize();

		mySerialManager = new serialManager();
		mySerialManager.listPorts();
		try {
			// getPortIdentifier throws when no port of that name exists, which lands in the catch
			// below.
			mySerialManager.open("COM1", 115200);
			// open returns without error when the port is already owned or is not serial, leaving
			// serialPort null, so null here still means failure.
			print(mySerialManager.serialPort != null ? "opened COM1" : "Error opening serial port");
		} catch (Exception e) {
			print("Error opening serial port");
		}

	}

	/**
	 * Runs from windowClosing before EXIT_ON_CLOSE ends the process, and only detaches the serial
	 * event listener.
	 */
	private void closeApplication() {
		mySerialManager.close();
	}

	public synchronized void handleAllBaudButtonPress() {

		// the point of this method is to resend a packet
		// over and over again while sending all the possible
		// baud rate values for the serial communications.

		// in case a previous thread is still running
		if (myTimer != null) {
			// Cancelling first stops two timers from stepping the shared currentBaud at the same
			// time. A tick already under way holds this lock, so it ends before currentBaud is
			// reset.
			myTimer.cancel();
		}

		// Restarts the sweep at baud value 0 on every press, even if a previous sweep stopped
		// partway.
		currentBaud = 0;
		myTimer = new Timer();
		// Ticks run on the Timer's own thread, first after 50 ms and then 50 ms apart, each
		// calling baudloop until it cancels the timer.
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				baudloop();
			}
		}, 50, 50);
	}

	/**
	 * One sweep step: sends a 7-byte packet carrying currentBaud, waits 25 ms, sends the packet
	 * described by the text fields, then advances currentBaud.
	 */
	private synchronized void baudloop() {

		byte[] baudBytes = new byte[7];
		baudBytes[0] = (byte) 0xFF;
		baudBytes[1] = (byte) 0xFF;
		baudBytes[2] = (byte) 0xFF;
		baudBytes[3] = (byte) 0x03;
		baudBytes[4] = (byte) 0x03;
		// currentBaud runs 0 to 255, so the cast keeps the full value in one unsigned byte.
		baudBytes[5] = (byte) currentBaud;

		// Fills index 6; for currentBaud 0 the summed bytes are 255+3+3+0 = 261, low byte 5, so
		// the checksum is 250.
		addChecksumInLastSpot(baudBytes);

		print("Set baud: " + currentBaud);
		mySerialManager.xmit(baudBytes);

		// short pause before resending the packet
		try {
			Thread.sleep(25);
		} catch (InterruptedException e) {
		}
		// Reads the text fields from the timer thread, so edits made during a sweep take effect on
		// the following ticks.
		handleSendButtonPress();

		currentBaud++;

		// After the tick that sent 255 the counter reaches 256, so 256 ticks are sent and the
		// timer stops itself.
		if (currentBaud > 255) {
			myTimer.cancel();
		}
	}

	/**
	 * Sums every byte from index 2 up to but not including the last, masking each to 0..255, then
	 * stores the inverted low byte of that sum in the last slot.
	 */
	private void addChecksumInLastSpot(byte[] baudPacket) {

		int checksum = 0;
		for (int i = 2; i < baudPacket.length - 1; i++) {
			checksum += baudPacket[i] & 0xFF;
		}
		baudPacket[baudPacket.length - 1] = (byte) (~checksum & 0xFF);

	} // end addChecksumInLastSpot

	/**
	 * Parses the three text fields, sizes and fills the packet, computes its checksum, and sends
	 * it only if no check failed, printing the bytes as unsigned decimals.
	 */
	public void handleSendButtonPress() {

		// Stays true unless a range check fails; the checks keep running so every error is printed
		// before the packet is refused.
		boolean valid = true;
		try {

			// An empty or non-numeric field throws NumberFormatException here or at the later
			// parses, which skips straight to the catch at the end.
			int servoID = Integer.parseInt(servoIDTextField.getText());
			if (servoID > 255) {
				valid = false;
				print("Invalid servo ID");
			}

			// the array index of the instruction combo box
			// is that instruction number - 1
			// except for the SyncWrite instruction, which be
			// treated exceptionally as 0x83
			int instruction = instructionComboBox.getSelectedIndex() + 1;
			// Combo index 6 is SYNC_WRITE, whose code is 0x83 rather than 7; indexes 0 to 5 map to
			// codes 1 to 6.
			if (instruction == 7) {
				instruction = 0x83;
			}

			int param1 = Integer.parseInt(param1TextField.getText());
			if (param1 > 255) {
				valid = false;
				print("invalid param1 (address) byte");
			}

			// parambytes is the number of parameter bytes after the instruction, including param1.
			// PING, ACTION and RESET carry none. SYNC_WRITE carries only param1.
			int parambytes = 1;
			if (instruction == 1 || instruction == 5 || instruction == 6) {
				parambytes = 0;
			} else if (instruction == 2) {
				// READ_DATA carries the address, then param2 as the number of bytes to read
				parambytes = 2;
			} else if ((instruction == 3) || (instruction == 4)) {
				// write and regwrite instructions have a 2nd parameter
				parambytes = 2;

				// some write/regwrite addresses store 2 bytes instead of 1
				// these are the list:
				switch (param1) {
				// For these addresses the value is written as two bytes, low then high, so
				// parambytes becomes 3 and param2 may go up to 65535.
				case 0x06:
					parambytes = 3;
					break;
				case 0x08:
					parambytes = 3;
					break;
				case 0x0E:
					parambytes = 3;
					break;
				case 0x1E:
					parambytes = 3;
					break;
				case 0x20:
					parambytes = 3;
					break;
				case 0x22:
					parambytes = 3;
					break;
				case 0x30:
					parambytes = 3;
					break;
				}

			}

			int param2 = Integer.parseInt(param2NTextField.getText());
			// The limit is 2^(8*(parambytes-1)) - 1: 255 when parambytes is 2, 65535 when it is 3.
			if ((instruction == 2) || (instruction == 3) || (instruction == 4)) {
				// read, write and regwrite instructions have a 2nd parameter
				if (param2 > Math.pow(2, 8 * (parambytes - 1)) - 1) {
					valid = false;
					print("param2 is too large for the given instruction and address");
				}
			}

			// Example with defaults and WRITE_DATA: servo 1, address 25, parambytes 2, giving 5 +
			// 1 + 2 = 8 bytes.
			int packetLength = 2 + 1 + 1 + 1; // header + ID + length + checksum
			packetLength += 1 + parambytes; // instruction byte + parameters
			byte[] xmitPacket = new byte[packetLength];
			xmitPacket[1] = (byte) 0xFF;
			xmitPacket[0] = (byte) 0xFF;

			xmitPacket[2] = (byte) servoID;
			// The length byte counts instruction, parameters and checksum; in the 8-byte example
			// it is 4.
			xmitPacket[3] = (byte) (xmitPacket.length - 4); // subtracting 4 bytes for the headers
			xmitPacket[4] = (byte) instruction;
			// if parambytes == 0, move on to checksum
			if (parambytes > 0)
				xmitPacket[5] = (byte) param1;
			if (parambytes > 1)
				xmitPacket[6] = (byte) (param2 & 0xFF);
			// For a two-byte address the high byte of param2 follows the low byte at index 6.
			if (parambytes > 2)
				xmitPacket[7] = (byte) ((param2 >> 8) & 0xFF);

			// Same sum as addChecksumInLastSpot; for bytes 1, 4, 3, 25, 1 the sum is 34 and the
			// checksum 221, so the packet is 255,255,1,4,3,25,1,221.
			int checksum = 0;
			for (int i = 2; i < xmitPacket.length - 1; i++) {
				checksum += xmitPacket[i] & 0xFF;
			}
			xmitPacket[xmitPacket.length - 1] = (byte) (~checksum & 0xFF);

			// The packet is built and checksummed even when invalid, but only a valid one reaches
			// the port.
			if (valid) {
				String xmission = "";
				for (int i = 0; i < xmitPacket.length; i++) {
					xmission += Integer.toString(xmitPacket[i] & 0xFF) + ",";
				}
				if (mySerialManager.xmit(xmitPacket)) {
					print("transmitted: " + xmission);
				} else {
					print("packet not transmitted; the serial port is not open or failed.");
				}
			} else {
				print("packet not transmitted; see error messages.");
			}

		} catch (NumberFormatException nfe) {
			print("Numbers must be written as decimals");
		}
	}

	/**
	 * Called from the event thread, the timer thread and the serial listener alike; moving the
	 * caret to the text's end scrolls the console to the newest line.
	 */
	void print(String printme) {
		consoleTextArea.append(printme + "\n");
		// force the scrollbar's caret to the bottom end
		consoleTextArea.setCaretPosition(consoleTextArea.getText().length());
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmAxConfigUtility = new JFrame();
		frmAxConfigUtility.setTitle("AX12 Config Utility");
		// Lets closeApplication detach the serial listener before the frame's exit-on-close ends
		// the program.
		frmAxConfigUtility.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeApplication();
			}
		});
		frmAxConfigUtility.setBounds(100, 100, 608, 635);
		frmAxConfigUtility.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		SpringLayout springLayout = new SpringLayout();
		frmAxConfigUtility.getContentPane().setLayout(springLayout);

		servoIDTextField = new JTextField();
		springLayout.putConstraint(SpringLayout.NORTH, servoIDTextField, 10,
				SpringLayout.NORTH, frmAxConfigUtility.getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, servoIDTextField, 10,
				SpringLayout.WEST, frmAxConfigUtility.getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, servoIDTextField, 50,
				SpringLayout.WEST, frmAxConfigUtility.getContentPane());
		servoIDTextField.setText("1");
		frmAxConfigUtility.getContentPane().add(servoIDTextField);
		servoIDTextField.setColumns(10);

		JLabel lblId = new JLabel(
				"Servo ID (1 is factory default, 254 means broadcast to all)");
		springLayout.putConstraint(SpringLayout.WEST, lblId, 6,
				SpringLayout.EAST, servoIDTextField);
		springLayout.putConstraint(SpringLayout.EAST, lblId, -50,
				SpringLayout.EAST, frmAxConfigUtility.getContentPane());
		frmAxConfigUtility.getContentPane().add(lblId);

		instructionComboBox = new JComboBox();
		springLayout.putConstraint(SpringLayout.WEST, instructionComboBox, 10,
				SpringLayout.WEST, frmAxConfigUtility.getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, instructionComboBox,
				-157, SpringLayout.EAST, frmAxConfigUtility.getContentPane());
		springLayout.putConstraint(SpringLayout.SOUTH, lblId, -9,
				SpringLayout.NORTH, instructionComboBox);
		springLayout.putConstraint(SpringLayout.NORTH, instructionComboBox, 6,
				SpringLayout.SOUTH, servoIDTextField);
		// Item order is what handleSendButtonPress relies on: index plus one gives the instruction
		// code, except the last item.
		instructionComboBox.addItem("PING \t\t0x01 obtain a status packet");
		instructionComboBox.addItem("READ_DATA\t0x02 read Control Table values");
		instructionComboBox.addItem("WRITE_DATA\t0x03 write Control Table values");
		instructionComboBox.addItem("REG_WRITE \t0x04 write and wait for ACTION instruction");
		instructionComboBox.addItem("ACTION \t0x05 triggers REG_WRITE instruction");
		instructionComboBox.addItem("RESET \t\t0x06 set factory defaults");
		instructionComboBox.addItem("SYNC_WRITE 0x83 simultaneously control multiple servos");
		frmAxConfigUtility.getContentPane().add(instructionComboBox);

		JLabel lblInstruction = new JLabel("Instruction");
		springLayout.putConstraint(SpringLayout.NORTH, lblInstruction, 4,
				SpringLayout.NORTH, instructionComboBox);
		springLayout.putConstraint(SpringLayout.WEST, lblInstruction, 6,
				SpringLayout.EAST, instructionComboBox);
		frmAxConfigUtility.getContentPane().add(lblInstruction);

		param1TextField = new JTextField();
		springLayout.putConstraint(SpringLayout.NORTH, param1TextField, 6,
				SpringLayout.SOUTH, instructionComboBox);
		springLayout.putConstraint(SpringLayout.WEST, param1TextField, 10,
				SpringLayout.WEST, frmAxConfigUtility.getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, param1TextField, 41,
				SpringLayout.WEST, frmAxConfigUtility.getContentPane());
		param1TextField.setText("25");
		frmAxConfigUtility.getContentPane().add(param1TextField);
		param1TextField.setColumns(10);

		JLabel lblAddresswriteAs = new JLabel(
				"Param1: Control table address (write as a decimal, not hex)");
		springLayout.putConstraint(SpringLayout.NORTH, lblAddresswriteAs, 3,
				SpringLayout.NORTH, param1TextField);
		springLayout.putConstraint(SpringLayout.WEST, lblAddresswriteAs, 6,
				SpringLayout.EAST, param1TextField);
		frmAxConfigUtility.getContentPane().add(lblAddresswriteAs);

		param2NTextField = new JTextField();
		param2NTextField.setText("0");
		springLayout.putConstraint(SpringLayout.NORTH, param2NTextField, 6,
				SpringLayout.SOUTH, param1TextField);
		springLayout.putConstraint(SpringLayout.WEST, param2NTextField, 0,
				SpringLayout.WEST, servoIDTextField);
		frmAxConfigUtility.getContentPane().add(param2NTextField);
		param2NTextField.setColumns(10);

		JLabel lblParameterValue = new JLabel(
				"Parameter 2 thru n (write as a decimal).");
		springLayout.putConstraint(SpringLayout.NORTH, lblParameterValue, 3,
				SpringLayout.NORTH, param2NTextField);
		springLayout.putConstraint(SpringLayout.WEST, lblParameterValue, 6,
				SpringLayout.EAST, param2NTextField);
		frmAxConfigUtility.getContentPane().add(lblParameterValue);

		JButton sendButton = new JButton("Send Packet");
		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleSendButtonPress();
			}
		});
		springLayout.putConstraint(SpringLayout.NORTH, sendButton, 6,
				SpringLayout.SOUTH, param2NTextField);
		springLayout.putConstraint(SpringLayout.WEST, sendButton, 0,
				SpringLayout.WEST, servoIDTextField);
		frmAxConfigUtility.getContentPane().add(sendButton);

		outputScrollPane = new JScrollPane();

		JButton btnClear = new JButton("Clear");
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				consoleTextArea.setText("");
			}
		});
		springLayout.putConstraint(SpringLayout.WEST, btnClear, 0,
				SpringLayout.WEST, lblInstruction);
		springLayout.putConstraint(SpringLayout.SOUTH, btnClear, 0,
				SpringLayout.SOUTH, outputScrollPane);
		frmAxConfigUtility.getContentPane().add(btnClear);
		springLayout.putConstraint(SpringLayout.NORTH, outputScrollPane, 23,
				SpringLayout.SOUTH, sendButton);
		springLayout.putConstraint(SpringLayout.WEST, outputScrollPane, 10,
				SpringLayout.WEST, frmAxConfigUtility.getContentPane());
		springLayout.putConstraint(SpringLayout.SOUTH, outputScrollPane, -10,
				SpringLayout.SOUTH, frmAxConfigUtility.getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, outputScrollPane, 0,
				SpringLayout.EAST, instructionComboBox);
		frmAxConfigUtility.getContentPane().add(outputScrollPane);

		consoleTextArea = new JTextArea();
		consoleTextArea.setEditable(false);
		outputScrollPane.setViewportView(consoleTextArea);
		springLayout.putConstraint(SpringLayout.NORTH, consoleTextArea, -111,
				SpringLayout.SOUTH, frmAxConfigUtility.getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, consoleTextArea, 265,
				SpringLayout.WEST, frmAxConfigUtility.getContentPane());
		springLayout.putConstraint(SpringLayout.SOUTH, consoleTextArea, -32,
				SpringLayout.SOUTH, frmAxConfigUtility.getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, consoleTextArea, -10,
				SpringLayout.EAST, frmAxConfigUtility.getContentPane());

		btnSendWhileAutocycling = new JButton(
				"Send while auto-cycling baud (requires my custom PIC code)");
		springLayout.putConstraint(SpringLayout.NORTH,
				btnSendWhileAutocycling, 0, SpringLayout.NORTH, sendButton);
		springLayout.putConstraint(SpringLayout.WEST, btnSendWhileAutocycling,
				41, SpringLayout.EAST, sendButton);
		btnSendWhileAutocycling.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleAllBaudButtonPress();
			}
		});
		frmAxConfigUtility.getContentPane().add(btnSendWhileAutocycling);
	}

	/**
	 * Owns the single open serial port and its two streams; open must succeed before xmit writes
	 * anything, since outStream stays null otherwise.
	 */
	class serialManager {

		SerialPort serialPort;
		InputStream inStream;
		OutputStream outStream;
		Thread xmitter;

		/**
		 * Claims the named port with a 2000 ms open timeout and sets it to the given baud, 8 data
		 * bits, 1 stop bit and no parity.
		 */
		void open(String uart, int baudRate) throws Exception {

			CommPortIdentifier com = CommPortIdentifier
					.getPortIdentifier(uart);
			// An owned port or a non-serial port is only reported on standard output; no exception
			// is thrown and no field is set.
			if (!com.isCurrentlyOwned()) {
				CommPort commPort = com.open(this.getClass().getName(), 2000);
				if (commPort instanceof SerialPort) {
					serialPort = (SerialPort) commPort;
					serialPort.setSerialPortParams(baudRate,
							SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);
					// Sets a 100 ms receive timeout, which bounds how long a read waits for data.
					serialPort.enableReceiveTimeout(100);
					inStream = serialPort.getInputStream();
					outStream = serialPort.getOutputStream();
					// Incoming bytes are handled by SerialReader on the library's event thread,
					// and only after notifyOnDataAvailable enables the event.
					serialPort.addEventListener(new SerialReader(inStream));
					serialPort.notifyOnDataAvailable(true);
				} else {
					System.out
							.println("Error: Only serial ports are handled by this example.");
				}
			} else {
				System.out.println("Error: Port is currently in use");
			}
		}

		/**
		 * Only removes the event listener; any exception from the library is ignored so closing
		 * the window cannot fail here.
		 */
		void close() {
			try {
				if (serialPort != null)
					serialPort.removeEventListener();
			} catch (Exception e) {
			}
		}

		/**
		 * Bytes are written one at a time. With no open port nothing is written, and an IOException
		 * stops the write partway; both return false.
		 */
		boolean xmit(byte[] buff) {
			if (outStream == null)
				return false;
			try {
				for (int i = 0; i < buff.length; i++) {
					outStream.write(buff[i]);
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		/*
		 * prints every known port with its type
		 */
		void listPorts() {
			// Prints each port the library reports, with its type, to the console.
			Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier
					.getPortIdentifiers();
			while (portEnum.hasMoreElements()) {
				CommPortIdentifier portIdentifier = portEnum.nextElement();
				print(portIdentifier.getName() + " - "
						+ getPortTypeName(portIdentifier.getPortType()));
			}
		}

		/**
		 * Maps the library's port-type constants to labels, with anything else reported as
		 * unknown.
		 */
		String getPortTypeName(int portType) {
			switch (portType) {
			case CommPortIdentifier.PORT_I2C:
				return "I2C";
			case CommPortIdentifier.PORT_PARALLEL:
				return "Parallel";
			case CommPortIdentifier.PORT_RAW:
				return "Raw";
			case CommPortIdentifier.PORT_RS485:
				return "RS485";
			case CommPortIdentifier.PORT_SERIAL:
				return "Serial";
			default:
				return "unknown type";
			}
		}

		/*
		 * we can pick up incoming serial data using this handling class
		 */
		class SerialReader implements SerialPortEventListener {

			private InputStream in;
			/**
			 * Collects the bytes of one data-available event so they can be echoed together to
			 * standard output.
			 */
			private byte[] buffer = new byte[1024];

			public SerialReader(InputStream in) {
				this.in = in;
			}

			/**
			 * Reads until read returns -1, printing each byte to the console as a decimal, then
			 * prints the collected bytes as text on standard output.
			 */
			public void serialEvent(SerialPortEvent arg0) {
				int data;
				try {
					int len = 0;
					while ((data = in.read()) > -1) {
						buffer[len++] = (byte) data;
						print(Integer.toString(data));
					}

					System.out.print(new String(buffer, 0, len));
				} catch (IOException e) {
					e.printStackTrace();
					// Any read failure prints its stack trace and ends the whole program with exit
					// status -1.
					System.exit(-1);
				}
			}
		}
	}

}
