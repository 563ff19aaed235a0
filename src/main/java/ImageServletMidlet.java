/*
 * A MIDlet that loads stored credentials, lets the user edit and save them, tests the server, logs
 * in and then shows a camera image fetched repeatedly from the server. commandAction dispatches on
 * which screen raised the command: the main form, the settings form or the image form. Login and
 * test run on CheckAuthentication's thread, which calls back loginResponse or
 * testConnectionResponse. A successful login schedules a Test task on the static Timer at the
 * chosen interval, and each run downloads the JPEG and replaces the image screen until Disconnect
 * cancels the timer.
 */
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ImageServletMidlet extends MIDlet implements CommandListener {

	private Display display = null;

	private Form form = null;

	private Form setForm = null;

	private Form imageForm = new Form("Image");

	/**
	 * Rebuilt on every timer run from the current user name and camera id.
	 */
	String url = null;

	private Command testConCommand = new Command("Test Connection", Command.ITEM,
			1);

	private Command saveSetCommand = null;

	private Command backCommand = new Command("Back", Command.BACK, 0);

	private Command exitCommand = new Command("Exit", Command.EXIT, 3);

	private Command setCommand = new Command("Settings", Command.SCREEN, 1);

	private Command loginCommand = new Command("Login", Command.ITEM, 1);

	private Command disconnectCommand = new Command("Disconnect", Command.ITEM, 1);

	private ChoiceGroup chooseTimer = null;

	private TextField userName = null;

	private TextField pwd = null;

	private TextField cameraID = null;

	private Test test = null;

	/**
	 * Cancelled and set to null on Disconnect, so the next login creates a new Timer, since a
	 * cancelled Timer cannot schedule again.
	 */
	private static Timer imageTimer = null;

	/**
	 * These three are what CheckAuthentication copies in its constructor and what Test uses to
	 * build the image address.
	 */
	String uname = null;

	String paswd = null;

	String camid = null;

	String timerDelay = null;

	/**
	 * Reused for login, test and Disconnect; set to null after saving settings so the next use
	 * picks up the new credentials.
	 */
	CheckAuthentication check = null;

	/**
	 * 2 selects "25" seconds when nothing is stored or the stored delay matches no choice.
	 */
	int defaultindex = 2;

	public ImageServletMidlet() {
		display = Display.getDisplay(this);
		form = new Form("Show Image");
		userName = new TextField("User Name", null, 14, TextField.ANY);
		pwd = new TextField("Password", null, 14, TextField.PASSWORD);
		cameraID = new TextField("Camera ID", null, 2, TextField.NUMERIC);
		chooseTimer = new ChoiceGroup("Receive Image (in seconds)",
				Choice.EXCLUSIVE);
		// Each label is parsed as seconds in startImageCapture, and the order must match the index
		// mapping in startApp.
		chooseTimer.append("10", null);
		chooseTimer.append("20", null);
		chooseTimer.append("25", null);
		chooseTimer.append("30", null);
		chooseTimer.append("35", null);

		form.addCommand(loginCommand);
		form.addCommand(exitCommand);
		form.addCommand(setCommand);
		form.addCommand(testConCommand);
	}

	public void startApp() throws MIDletStateChangeException {
		// "Settings" must match the store name that SaveSettings.saveSet writes to.
		int total_rec = SaveSettings.getInstance().totalRecords("Settings");

		if (total_rec == 0) {
			uname = ConstantCodes.DEFAULT_USERNAME;
			paswd = ConstantCodes.DEFAULT_PASSWORD;
			camid = ConstantCodes.DEFAULT_CAMERA_ID;
			chooseTimer.setSelectedIndex(defaultindex, true);
		}

		else {
			// Records come back in the order saveSet writes them: user name, password, camera id,
			// delay.
			String[] settings_str = SaveSettings.getInstance().getSettings("Settings");
			uname = settings_str[0];
			paswd = settings_str[1];
			camid = settings_str[2];
			timerDelay = settings_str[3];
			if (timerDelay.equals("10")) {
				defaultindex = 0;
			} else if (timerDelay.equals("20")) {
				defaultindex = 1;
			} else if (timerDelay.equals("25")) {
				defaultindex = 2;
			} else if (timerDelay.equals("30")) {
				defaultindex = 3;
			} else if (timerDelay.equals("35")) {
				defaultindex = 4;
			}

			chooseTimer.setSelectedIndex(defaultindex, true);

		}

		display_current(form);
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (d == form) {
			if (c == exitCommand) {
				destroyApp(true);
				notifyDestroyed();
			} else if (c == backCommand) {
				// Back appears on this form only during a connection test; this restores the
				// commands that testConnection removed.
				form.deleteAll();
				form.removeCommand(backCommand);
				form.addCommand(exitCommand);
				form.addCommand(loginCommand);
				form.addCommand(setCommand);
				form.addCommand(testConCommand);
				display.setCurrent(form);
			} else if (c == setCommand) {
				form.deleteAll();
				// The settings form and its Save command are rebuilt on each visit.
				saveSetCommand = new Command("Save", Command.ITEM, 1);
				userName.setString(uname);
				pwd.setString(paswd);
				cameraID.setString(camid);
				setForm = new Form("Settings");
				// These items are reused; an Item can belong to one Form at a time, so
				// setForm.deleteAll on Back and Save releases them before the next visit appends
				// them again.
				setForm.append(userName);
				setForm.append(pwd);
				setForm.append(cameraID);
				setForm.append(chooseTimer);
				setForm.addCommand(backCommand);
				setForm.addCommand(saveSetCommand);
				display_current(setForm);

			} else if (c == loginCommand) {
				form.deleteAll();
				form.append(new Gauge("Login to server, Please Wait...", false,
						Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
				if (check == null)
					check = new CheckAuthentication(this);
				check.login();

				System.out.println("Login");

			} else if (c == testConCommand) {
				// Commands are removed while the test runs so only Back, added in testConnection,
				// remains.
				form.removeCommand(exitCommand);
				form.removeCommand(loginCommand);
				form.removeCommand(setCommand);
				form.removeCommand(testConCommand);
				testConnection();
			}
		}

		else if (d == setForm) {

			if (c == backCommand) {
				setForm.deleteAll();
				display_current(form);

			} else if (c == saveSetCommand) {
				uname = userName.getString();
				paswd = pwd.getString();
				camid = cameraID.getString();
				timerDelay = chooseTimer.getString(chooseTimer
						.getSelectedIndex());
				// On a failed save the new values still apply for this session through the fields
				// above.
				if (!SaveSettings.getInstance().saveSet(uname, paswd, camid,
						timerDelay))
					form.append("\n\nSettings could not be saved");
				check = null;
				setForm.deleteAll();
				display_current(form);
			}
		}

		else if (d == imageForm) {
			if (c == disconnectCommand) {
				if (imageTimer != null) {
					imageTimer.cancel();
					imageTimer = null;
				}

				if (check == null)
					check = new CheckAuthentication(this);
				// Closes whatever connection the CheckAuthentication instance still holds.
				check.close();
				// Removes the login gauge, which is the first item after a successful login.
				form.delete(0);
				display_current(form);
			} else if (c == exitCommand) {
				destroyApp(true);
				notifyDestroyed();
			}
		}
	}

	private void display_current(Displayable d) {
		d.setCommandListener(this);
		display.setCurrent(d);
	}

	public void testConnection() {
		System.out.println("In TestConnection()");
		form.deleteAll();
		form.addCommand(backCommand);
		form.append(new Gauge("Checking Connection, Please Wait...", false,
				Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		if (check == null)
			check = new CheckAuthentication(this);
		check.testConnection();
	}

	public void testConnectionResponse(boolean status) {
		System.out.println("In testConnectionResponse()");
		String message = "\n\n\n Connection " + (status ? "Successful" : "Failed");
		// The result replaces the checking gauge; Back returns to the normal menu.
		StringItem stringItem = new StringItem("Response", message);
		form.append("\n\n" + message);
		form.deleteAll();
		form.append(stringItem);
	}

	public void loginResponse(int loginRes) {
		System.out.println("Here in loginResponse() : " + loginRes);
		// Only code 1 starts capture; every other value falls to a failure message.
		if (loginRes == ConstantCodes.USER_LOGIN_SUCCESS_CODE) {
			startImageCapture();
		} else {
			String msg = null;
			if (loginRes == ConstantCodes.USER_LOGIN_FAIL_CODE) {
				msg = ConstantCodes.USER_LOGIN_FAIL_MSG;
			} else if (loginRes == ConstantCodes.INVALID_CAMERA_ID_CODE) {
				msg = ConstantCodes.INVALID_CAMERA_ID_MSG;
			} else if (loginRes == ConstantCodes.NO_MORE_SPACE_CODE) {
				msg = ConstantCodes.NO_MORE_SPACE_MSG;
			} else
				msg = ConstantCodes.UNKNOWN_LOGIN_ERROR_MSG + "\nResponse : "
						+ loginRes;
			// Appended below the login gauge, which stays on the form.
			form.append("\n\nLogin Failed : " + msg);
			display_current(form);
		}
	}

	public void startImageCapture() {
		// The selected label becomes the period, e.g. "25" gives 25 and 25000 ms.
		int time = Integer.parseInt(chooseTimer.getString(chooseTimer
				.getSelectedIndex()));
		System.out.println("Value of cap_img" + time);
		if (imageTimer == null)
			imageTimer = new Timer();
		// A new task each login, since a TimerTask can be scheduled only once.
		test = new Test(this);
		System.out.println("In start image capture");
		// Delay 0 fetches the first image at once; later runs follow at the fixed rate.
		imageTimer.scheduleAtFixedRate(test, 0, time * 1000);
		System.out.println("After schedule");
	}

	/**
	 * Timer task that fetches one image per run and shows it, or an alert on failure.
	 */
	static class Test extends TimerTask {
		private final ImageServletMidlet midlet;

		Test(ImageServletMidlet midlet) {
			this.midlet = midlet;
		}

		public void run() {
			System.out.println("In run for printing images");
			DataInputStream dis = null;

			HttpConnection l_connection = null;

			try {
				// With user "guest" and camera "1" this ends in /images/guest/1/mReporter.jpg;
				// only the user name is percent-encoded.
				midlet.url = ConstantCodes.DEFAULT_SERVER + "/images/"
						+ CheckAuthentication.encode(midlet.uname) + "/" + midlet.camid + "/" + "mReporter.jpg";
				l_connection = (HttpConnection) Connector
						.open(midlet.url);
				// An unknown length (-1) or 0 goes to the alert branch instead of reading.
				int l_Length = (int) l_connection.getLength();

				if (l_Length > 0) {
					dis = l_connection.openDataInputStream();
					byte[] data = new byte[l_Length];
					dis.readFully(data);
					Image image = Image.createImage(data, 0, l_Length);
					// !!!may change the layout
					ImageItem imageItem = new ImageItem("", image,
							Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER
									| Item.LAYOUT_EXPAND | Item.LAYOUT_VEXPAND, null);
					midlet.imageForm.deleteAll();
					// The image form stays empty for 2 seconds of each period, and this sleep
					// holds the timer thread.
					Thread.sleep(2000);
					midlet.imageForm.append(imageItem);

					// Adding a command already on the screen has no effect, so repeating this each
					// run is harmless.
					midlet.imageForm.addCommand(midlet.disconnectCommand);
					midlet.imageForm.addCommand(midlet.exitCommand);
					midlet.display_current(midlet.imageForm);

				} else {
					showAlert("length is null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				showAlert(e.getMessage());
			} finally {
				try {
					if (dis != null)
						dis.close();
					if (l_connection != null)
						l_connection.close();
				} catch (Exception e) {
				}
			}

		}

		private void showAlert(String msg) {
			Alert alert = new Alert("");
			alert.setString(msg);
			// FOREVER keeps the alert until the user dismisses it.
			alert.setTimeout(Alert.FOREVER);
			midlet.display.setCurrent(alert);
		}
	}
}
