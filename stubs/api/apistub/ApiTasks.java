/*
 * Part of ApiServer, the stand-in for the app's server: delivery task endpoints.
 */
package apistub;

public class ApiTasks {

	public static void register(ApiServer api) {
	}
}
