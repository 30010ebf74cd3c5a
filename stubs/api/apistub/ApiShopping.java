/*
 * Part of ApiServer, the stand-in for the app's server: shopping, shops, goods and shop-owner endpoints.
 */
package apistub;

public class ApiShopping {

	public static void register(ApiServer api) {
	}
}
