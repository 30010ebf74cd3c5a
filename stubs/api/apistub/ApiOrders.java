/*
 * Part of ApiServer, the stand-in for the app's server: cart, orders, payment and brand endpoints.
 */
package apistub;

public class ApiOrders {

	public static void register(ApiServer api) {
	}
}
