/*
 * Part of ApiServer, the stand-in for the app's server: message and chat endpoints.
 */
package apistub;

public class ApiMessages {

	public static void register(ApiServer api) {
	}
}
