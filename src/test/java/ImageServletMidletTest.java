/*
 * Drives ImageServletMidlet end to end in a headless MicroEmulator against an HTTP server on
 * loopback port 8180, started once for the whole class. Each test seeds or keeps the "Settings"
 * record store through start or restart, which relaunch the MIDlet and reassign the shared midlet
 * field. It then presses soft keys by label through fire and polls the current Displayable with
 * await until an expected title, text or alert appears. Every key press and restart first calls
 * awaitIdle, so test actions run in order with the emulator's display thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet in MicroEmulator against the stand-in image server of stubs/,
 * firing its commands as the phone's soft keys do and reading the screen it shows.
 */
public class ImageServletMidletTest {

	/**
	 * Shared by all tests; the failing-server test replaces it and starts a new one, so stopServer
	 * stops whichever instance is stored last.
	 */
	static HttpServer server;

	ImageServletMidlet midlet;

	@BeforeClass
	public static void startServerAndPhone() throws Exception {
		server = MReporterServer.start();
		// Launches the emulator with the MIDlet given by class name and record stores kept in
		// memory.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ImageServletMidlet" });
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void startShowsTheCommandsAndDefaultSettings() throws Exception {
		start();
		// Labels come back sorted, so the order in which the MIDlet adds its commands does not
		// matter.
		assertEquals("[Exit, Login, Settings, Test Connection]", commands(current()).toString());
		fire("Settings");
		assertSettingsShown("guest", "guest", "1", "25");
	}

	@Test
	public void settingsSaveStoresThemAndTheNextStartRestoresThem() throws Exception {
		start();
		fire("Settings");
		// Choice index 3 is the entry labelled "30", which is what the interval record holds after
		// saving; the records are user, password, camera and interval label, in that order.
		enterSettings("alice", "secret", "2", 3);
		fire("Save");
		awaitScreen("Show Image");
		assertArrayEquals(new String[] { "alice", "secret", "2", "30" }, saved());

		// restart keeps the record stores, so the fields must show the saved values.
		restart();
		fire("Settings");
		assertSettingsShown("alice", "secret", "2", "30");
		// a store left open by the save could not be deleted
		fire("Save");
		awaitScreen("Show Image");
		RecordStore.deleteRecordStore("Settings");
	}

	@Test
	public void settingsBackLeavesThem() throws Exception {
		start("guest", "guest", "1", "10");
		fire("Settings");
		enterSettings("alice", "secret", "2", 3);
		fire("Back");
		awaitScreen("Show Image");
		// Back must leave the four seeded records untouched.
		assertArrayEquals(new String[] { "guest", "guest", "1", "10" }, saved());
		fire("Settings");
		assertEquals("guest", ((TextField) awaitScreen("Settings").get(0)).getString());
	}

	@Test
	public void testConnectionSucceedsAndBackBringsTheCommandsBack() throws Exception {
		start();
		fire("Test Connection");
		// While the connection is being tested, Back is the only command offered.
		assertEquals("[Back]", commands(current()).toString());
		awaitText("Connection Successful");
		fire("Back");
		assertEquals("[Exit, Login, Settings, Test Connection]", commands(current()).toString());
	}

	@Test
	public void testConnectionAndLoginFailWhenTheServerDoesNotAnswerOK() throws Exception {
		// The shared server is stopped first because only one server can bind port 8180; the
		// replacement answers every path with 503 and no body.
		server.stop(0);
		HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8180), 0);
		down.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		try {
			start();
			fire("Test Connection");
			awaitText("Connection Failed");
			fire("Back");
			fire("Login");
			awaitText(ConstantCodes.UNKNOWN_LOGIN_ERROR_MSG);
		} finally {
			down.stop(0);
			// Restarted in finally, so later tests find the server even when an assertion here
			// fails.
			server = MReporterServer.start();
		}
	}

	@Test
	public void loginFailuresShowTheirMessages() throws Exception {
		// Each start wipes and reseeds the store, so the three logins in this test do not affect
		// one another.
		start("guest", "wrong", "1", "25");
		fire("Login");
		awaitText(ConstantCodes.USER_LOGIN_FAIL_MSG);

		start("guest", "guest", "3", "25");
		fire("Login");
		awaitText(ConstantCodes.INVALID_CAMERA_ID_MSG);

		start("full", "full", "1", "25");
		fire("Login");
		awaitText(ConstantCodes.NO_MORE_SPACE_MSG);
	}

	@Test
	public void loginReceivesImagesUntilDisconnect() throws Exception {
		start("guest", "guest", "1", "10");
		fire("Login");
		Form image = awaitScreen("Image");
		assertEquals("[Disconnect, Exit]", commands(image).toString());
		ImageItem item = (ImageItem) image.get(0);
		assertEquals(64, item.getImage().getWidth());
		assertEquals(48, item.getImage().getHeight());

		fire("Disconnect");
		awaitScreen("Show Image");
		// a running timer would fetch again after 10 s and show the picture 2 s later
		Thread.sleep(12500);
		assertEquals("Show Image", current().getTitle());

		// reserved characters in the user name and password reach the server as typed
		start("mary#1", "pass&word", "1", "10");
		fire("Login");
		awaitScreen("Image");
		fire("Disconnect");
	}

	@Test
	public void aMissingPictureShowsAnAlert() throws Exception {
		start("guest", "guest", "2", "35");
		fire("Login");
		// An Alert is not a Form, so awaitScreen would fail on its cast; the check here polls the
		// type instead.
		await("an alert", () -> current() instanceof Alert);
	}

	@Test
	public void loginAfterSavingSettingsSendsTheSavedOnes() throws Exception {
		start();
		fire("Test Connection");
		awaitText("Connection Successful");
		fire("Back");
		fire("Settings");
		// Index 2 and the password "wrong" are saved; the failed login shows that it uses the
		// saved settings rather than those loaded at start.
		enterSettings("guest", "wrong", "1", 2);
		fire("Save");
		awaitScreen("Show Image");
		fire("Login");
		awaitText(ConstantCodes.USER_LOGIN_FAIL_MSG);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		start();
		fire("Exit");
		// After Exit, the bridge must hold no context for this instance, and some other MIDlet
		// must be current.
		assertNull(MIDletBridge.getMIDletContext(midlet));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/** starts the MIDlet anew, its record store "Settings" holding the given records */
	void start(String... records) throws Exception {
		// deleteRecordStore fails on a store that does not exist or is still open, so the store is
		// created, then closed, then deleted, which works on the first run as well.
		RecordStore store = RecordStore.openRecordStore("Settings", true);
		store.closeRecordStore();
		RecordStore.deleteRecordStore("Settings");
		// A fresh store numbers its records from 1, so the given records get IDs 1 to n in order,
		// which saved() relies on.
		store = RecordStore.openRecordStore("Settings", true);
		for (String record : records)
			store.addRecord(record.getBytes(), 0, record.length());
		restart();
	}

	/** starts the MIDlet anew as the phone does, keeping the record stores */
	void restart() throws Exception {
		// Lets the old MIDlet's pending display work finish before a new one is initialised.
		awaitIdle();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// current() and fire() work on this field, so it must point to the relaunched instance.
		midlet = (ImageServletMidlet) MIDletBridge.getCurrentMIDlet();
		awaitScreen("Show Image");
	}

	static String[] saved() throws Exception {
		RecordStore store = RecordStore.openRecordStore("Settings", true);
		// Reads record IDs 1 to n; this holds only while no record has been deleted, which start
		// ensures.
		String[] records = new String[store.getNumRecords()];
		for (int i = 0; i < records.length; i++)
			records[i] = new String(store.getRecord(i + 1));
		return records;
	}

	void enterSettings(String user, String password, String camera, int interval) throws Exception {
		// Fields are found by position: 0 user, 1 password, 2 camera, 3 interval choice.
		Form settings = awaitScreen("Settings");
		((TextField) settings.get(0)).setString(user);
		((TextField) settings.get(1)).setString(password);
		((TextField) settings.get(2)).setString(camera);
		((ChoiceGroup) settings.get(3)).setSelectedIndex(interval, true);
	}

	void assertSettingsShown(String user, String password, String camera, String interval) throws Exception {
		Form settings = awaitScreen("Settings");
		assertEquals(user, ((TextField) settings.get(0)).getString());
		assertEquals(password, ((TextField) settings.get(1)).getString());
		assertEquals(camera, ((TextField) settings.get(2)).getString());
		ChoiceGroup timer = (ChoiceGroup) settings.get(3);
		// The interval is compared by the label of the selected choice, not by its index.
		assertEquals(interval, timer.getString(timer.getSelectedIndex()));
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** fires the command of the current screen that has this label, as its soft key does */
	void fire(String label) throws Exception {
		// Waiting first makes the screen and commands read here match what the phone shows.
		awaitIdle();
		Displayable screen = current();
		for (Object command : commandsOf(screen))
			if (((Command) command).getLabel().equals(label)) {
				// The MIDlet's listener is called directly with the command and its screen, as a
				// soft key press would call it.
				midlet.commandAction((Command) command, screen);
				return;
			}
		throw new AssertionError(label + " is not a command of " + screen.getTitle());
	}

	static Vector<?> commandsOf(Displayable screen) throws Exception {
		// getCommands is reached through reflection with setAccessible, since the test cannot call
		// it directly.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return (Vector<?>) commands.invoke(screen);
	}

	static Vector<String> commands(Displayable screen) throws Exception {
		Vector<String> labels = new Vector<>();
		for (Object command : commandsOf(screen))
			labels.add(((Command) command).getLabel());
		Collections.sort(labels);
		return labels;
	}

	/**
	 * waits until the phone has shown what the MIDlet asked it to, as a user does before a key:
	 * the soft keys of every MIDlet's Display are set by one CommandManager, which is not thread safe
	 */
	static void awaitIdle() throws Exception {
		CountDownLatch idle = new CountDownLatch(1);
		// callSerially runs the countDown on the event thread after the work already queued there,
		// so the latch opens only once that work is done.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(idle::countDown);
		// The timeout result is ignored: after at most 10 s the test goes on anyway.
		idle.await(10, TimeUnit.SECONDS);
	}

	Form awaitScreen(String title) throws Exception {
		// No screen may be current yet during startup, hence the null check before the title is
		// read.
		await("the screen " + title, () -> current() != null && title.equals(current().getTitle()));
		return (Form) current();
	}

	void awaitText(String text) throws Exception {
		await("the text " + text, () -> {
			StringBuilder shown = new StringBuilder();
			// If an Alert is current, the cast throws out of the condition and fails the test
			// instead of waiting.
			Form form = (Form) current();
			for (int i = 0; i < form.size(); i++)
				if (form.get(i) instanceof StringItem)
					shown.append(((StringItem) form.get(i)).getText());
			// Text is joined across all StringItems, so a message spread over several items still
			// matches.
			return shown.indexOf(text) >= 0;
		});
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked before each 50 ms sleep, so a condition that already holds
		// returns at once; after 10 s the assertion fails, naming what was awaited.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50))
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	}
}
