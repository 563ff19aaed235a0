/**
 * Shared constants for both sides of the exchange with the server: base address and servlet paths,
 * request parameter names and action values, defaults used when no settings are stored, and the
 * login result codes with the messages shown for them.
 */
public class ConstantCodes {
	
	/**
	 * Servlet paths and the "/images/..." path are appended directly, so this has no trailing
	 * slash.
	 */
	public static final String DEFAULT_SERVER = "http://imageserver.example:8180/mreporter";

	public static final String LOGIN_SERVLET_PATH = "/servlet/ControllerServlet";
	
	public static final String MREPORTER_SERVLET_PATH = "/servlet/MReporterServlet";
	
	public static final String ACTION_MODE_PARAMETER = "c_strActionMode";
	
	public static final String REQUEST_ORIGIN_PARAMETER = "c_strReqOrgMode";
	
	public static final String REQUEST_FROM_MOBILE = "REQUEST_FROM_MOBILE";
	
	public static final String USER_NAME_REQUEST_PARAMETER = "c_strUsername";
	
	public static final String PASSWORD_REQUEST_PARAMETER = "c_strPassword";

	public static final String CAMERAID_REQUEST_PARAMETER = "c_strCameraID";
	
	public static final String USER_LOGIN_ACTION = "USER_LOGIN_ACTION";
	
	public static final String TEST_CONNECTION_ACTION = "TEST_CONNECTION_ACTION";
	
	/**
	 * Used, with DEFAULT_PASSWORD and DEFAULT_CAMERA_ID, only when the settings store has no
	 * records.
	 */
	public static final String DEFAULT_USERNAME = "guest";
	
	public static final String DEFAULT_PASSWORD = "guest";
	
	public static final String DEFAULT_DELAY = "15";
	
	public static final String DEFAULT_CAMERA_ID = "1";
	
	/******************************* CODES **************************************/
	
	// codes for login response : 
	public static final int USER_LOGIN_SUCCESS_CODE = 1;
	
	/**
	 * The login reply's int is compared to these; any other value, including 0 when nothing was
	 * read, gets UNKNOWN_LOGIN_ERROR_MSG.
	 */
	public static final int USER_LOGIN_FAIL_CODE = 2;
	
	public static final int INVALID_CAMERA_ID_CODE = 3;
	
	public static final int NO_MORE_SPACE_CODE = 4;
	
	/*************************** LOGIN RESPONSE MESSAGES ***************************************/
	
	public static final String USER_LOGIN_FAIL_MSG = "Login to server is failed \n Please verify your User Name / Password in Setting";

	public static final String INVALID_CAMERA_ID_MSG = "Invaid camera ID \n Please verify your camera ID in setting";
	
	public static final String NO_MORE_SPACE_MSG = "You have not more space available on server\n Please see your A/c status for more detail";
	
	/**
	 * Shown with "\nResponse : " and the received code appended.
	 */
	public static final String UNKNOWN_LOGIN_ERROR_MSG = "Unknown error occurred during login process \n Please verify your settings";

}
