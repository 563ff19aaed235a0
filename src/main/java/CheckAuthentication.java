/*
 * Runs the login and connection-test HTTP requests on a background thread and reports each outcome
 * back to the midlet. testConnection or login stores which request to make in the static action
 * field and starts a new thread over this object, and run reads that field to pick a branch. The
 * login branch posts form-encoded credentials and reads one int from the reply, and the test
 * branch treats HTTP 200 as success. Once a branch is chosen, it closes the connection and calls
 * its midlet callback in finally, with 0 or false when the request failed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class CheckAuthentication extends Thread {
	
	static CheckAuthentication check = null;

	/**
	 * Which request the next run performs; set just before each thread is started.
	 */
	private static String action = null;
	private static String URL = null;
	private static String serverPath = null;
	private static String username = null;
	private static String password = null;
	private static String cameraid = null;

	private ImageServletMidlet midlet = null;

	HttpConnection httpConnection = null;

	DataInputStream dis = null;

	//constructor
	public CheckAuthentication(ImageServletMidlet midlet) {
		this.midlet = midlet;
		serverPath = ConstantCodes.DEFAULT_SERVER;
		// Credentials are read only here, so settings saved later reach the requests only through
		// a new instance; the midlet drops its reference after saving for that reason.
		username = midlet.uname;	//!!! do some chk for null values
		password = midlet.paswd;
		cameraid = midlet.camid;
	}

	//===================================================================
	//  												methods
	//===================================================================

	//  																		test connection
	public void testConnection() {
		System.out.println("here in test connection  : ");
		action = ConstantCodes.TEST_CONNECTION_ACTION;
		// A fresh Thread wraps this object because a Thread can be started only once, so this lets
		// the method be called repeatedly.
		new Thread(this).start();
	}

	public void login() {
		action = ConstantCodes.USER_LOGIN_ACTION;
		new Thread(this).start();
	}

	public void run() {
		if(action != null && action.equals(ConstantCodes.USER_LOGIN_ACTION)) {
			// Stays 0 when no int is read; 0 matches no login code, so the midlet shows the
			// unknown-error message with "Response : 0".
			int loginRes = 0;
			try {
				//prepare the parameters, posted in the request body so that the password stays out of the url
				String parameters = ConstantCodes.ACTION_MODE_PARAMETER + "=" + ConstantCodes.USER_LOGIN_ACTION + "&" + ConstantCodes.REQUEST_ORIGIN_PARAMETER + "=" 
				+ ConstantCodes.REQUEST_FROM_MOBILE +  "&" + ConstantCodes.USER_NAME_REQUEST_PARAMETER + "=" + encode(username) + "&" + ConstantCodes.PASSWORD_REQUEST_PARAMETER
				+ "=" + encode(password) + "&" + ConstantCodes.CAMERAID_REQUEST_PARAMETER + "=" + encode(cameraid);

				URL = serverPath + ConstantCodes.LOGIN_SERVLET_PATH;
				System.out.println("URL FOR LOGIN : " + URL);
				// READ_WRITE is needed because the request body is written through
				// openOutputStream.
				httpConnection = (HttpConnection)Connector.open(URL, Connector.READ_WRITE);
				httpConnection.setRequestMethod(HttpConnection.POST);
				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = httpConnection.openOutputStream();
				os.write(parameters.getBytes());
				// The body must be complete before getResponseCode, which sends the request and
				// waits for the status.
				os.close();
				int code = httpConnection.getResponseCode();
				String message = httpConnection.getResponseMessage();
				System.out.println("CODE : " + code + " : MESSAGE : " + message);
				if(code==HttpConnection.HTTP_OK) {
					dis = httpConnection.openDataInputStream();
					// The reply body holds a single 4-byte big-endian int, the login result code.
					loginRes = dis.readInt();
					System.out.println("Login to server was : " + loginRes);
				}
				else {
					System.out.println("Invalid response code 1");
				}
			}
			catch(IOException e) {
				e.printStackTrace();
				System.out.println("IOException occured during login : " + e);
			}
			catch(Exception e) {
				e.printStackTrace();
				System.out.println("Eeception occurred during login : " + e.getMessage());
			}
			finally {
				close();
				midlet.loginResponse(loginRes);
			}
		}else if(action != null && action.equals(ConstantCodes.TEST_CONNECTION_ACTION)) {
			System.out.println("here in PostConnection run() for " + ConstantCodes.TEST_CONNECTION_ACTION);
			boolean status = false;
			try {
				// This local URL shadows the static field, which keeps the last login address.
				String URL = serverPath + ConstantCodes.MREPORTER_SERVLET_PATH;
				System.out.println("URL FOR TEST_CONNECTION : " + URL);
				httpConnection = (HttpConnection)Connector.open(URL);
				System.out.println("URL FOR TEST_CONNECTION : " + URL);
				// The action travels as a request header on a plain GET, not in the query string.
				httpConnection.setRequestProperty(ConstantCodes.ACTION_MODE_PARAMETER, action);
				System.out.println("URL FOR TEST_CONNECTION : " + URL);
				int code = httpConnection.getResponseCode();
				System.out.println("URL FOR TEST_CONNECTION : " + URL);
				String message = httpConnection.getResponseMessage();
				System.out.println("URL FOR TEST_CONNECTION : " + URL);
				System.out.println("CODE : " + code + " : MESSAGE : " + message);
				System.out.println("URL FOR TEST_CONNECTION : " + URL);
				if(code==HttpConnection.HTTP_OK) {
					status = true;
				}
			}
			catch(IOException e) {
				e.printStackTrace();
				System.out.println("IO Exception during Test connection : " + e.getMessage());
			}
			catch(Exception e) {
				e.printStackTrace();
				System.out.println("Exception during test connection : " + e.getMessage());
			}
			finally {
				close();
				midlet.testConnectionResponse(status);	
			}
		}
	}			//end of run()

	/**
	 *  method for closing streams.
	 */
	public void close() {
		try {
			if(httpConnection != null) httpConnection.close();
			// If closing the connection throws, the stream close is skipped.
			if(dis != null) dis.close();
		}
		catch(IOException e) {
			e.printStackTrace();
			System.out.println("Error occured during closing streams : " + e.getMessage());
		} 
	}

	/**
	 *  percent-encodes a value for a request, so that reserved characters reach the server as typed.
	 */
	static String encode(String value) throws IOException {
		// Each UTF-8 byte is kept if it is an ASCII letter or digit and written as %xx otherwise;
		// "a b" becomes "a%20b", and "é" (bytes C3 A9) becomes "%c3%a9". A null value throws
		// NullPointerException, which run's generic catch reports.
		StringBuffer encoded = new StringBuffer();
		byte[] bytes = value.getBytes("UTF-8");
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns signed bytes such as -61 into 195, so the hex step always sees 0..255.
			char c = (char) (bytes[i] & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				encoded.append(c);
			else
				encoded.append('%').append(Integer.toHexString(0x100 + c).substring(1));
		}
		return encoded.toString();
	}

}
