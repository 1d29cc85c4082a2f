// Stand-in for the ESWS e-shop web service (customers, synced preferences, baskets and price
// offers, payment with a stand-in card-gateway page, tickets with their seat maps and refunds),
// with its state in memory. It answers the paths, parameters and JSON that the app's esws request
// classes use. Not the real service.
package stubs.esws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class EswsStubServer
{
	private static final List<String> ROOTS = Arrays.asList("customer", "basket", "ticket", "refund");

	private final EswsShop shop = new EswsShop();
	private HttpServer server;
	private String baseUrl;
	private String errorIdKey = "id";
	private String errorMsgKey = "msg";

	/** Starts on localhost; port 0 picks a free port. Returns the base URL to put in the settings. */
	public synchronized String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		return baseUrl + "/";
	}

	public synchronized void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Names of the two fields an error answer carries (its numeric id and its message). */
	public synchronized void setErrorKeys(String idKey, String msgKey)
	{
		errorIdKey = idKey;
		errorMsgKey = msgKey;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getRawPath();
			List<String> seg = new ArrayList<>();
			for (String s : path.split("/"))
				if (!s.isEmpty())
					seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			if (!seg.isEmpty() && seg.get(0).equals("gateway"))
			{
				gateway(ex, seg, method);
				return;
			}
			int image = seg.indexOf("schemaimage");
			if (image >= 0 && image + 1 < seg.size())
			{
				byte[] png = EswsShop.schemaImage(seg.get(image + 1));
				if (png == null)
				{
					send(ex, 404, "text/plain", "not found");
					return;
				}
				ex.getResponseHeaders().set("Content-Type", "image/png");
				ex.sendResponseHeaders(200, png.length);
				try (OutputStream out = ex.getResponseBody())
				{
					out.write(png);
				}
				return;
			}
			int root = -1;
			for (int i = 0; i < seg.size() && root < 0; i++)
				if (ROOTS.contains(seg.get(i)))
					root = i;
			if (root < 0)
			{
				send(ex, 404, "text/plain", "not found");
				return;
			}
			List<String> r = seg.subList(root, seg.size());
			JSONObject body = body(ex);
			JSONObject res;
			try
			{
				res = route(r, method, q, body);
			}
			catch (EswsShop.ShopError e)
			{
				res = new JSONObject().put(errorIdKey, String.valueOf(e.code)).put(errorMsgKey, e.getMessage());
				sendJson(ex, 500, res);
				return;
			}
			if (res == null)
			{
				send(ex, 404, "text/plain", "not found");
				return;
			}
			sendJson(ex, 200, res);
		}
		catch (RuntimeException | JSONException e)
		{
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private JSONObject route(List<String> r, String m, Map<String, String> q, JSONObject b) throws JSONException
	{
		String root = r.get(0);
		int n = r.size();
		boolean get = m.equals("GET"), post = m.equals("POST"), put = m.equals("PUT"), del = m.equals("DELETE");
		if (root.equals("customer"))
		{
			if (n == 2 && post)
			{
				switch (r.get(1))
				{
					case "register": return shop.register(b);
					case "login": return shop.login(b, q.get("basketId"));
					case "loginExt": return shop.loginExt(b, q.get("basketId"));
					case "resetPassword": return shop.resetPassword(b);
					default: return null;
				}
			}
			String id = n > 1 ? r.get(1) : null;
			if (n == 2 && get)
				return EswsShop.info(shop.customer(id));
			if (n == 2 && del)
				return shop.deleteRequest(id);
			String what = n > 2 ? r.get(2) : "";
			if (n == 3 && what.equals("profile") && post)
				return shop.changeProfile(id, b);
			if (n == 3 && what.equals("logOff"))
				return new JSONObject().put("data", shop.customer(id).id);
			if (n == 3 && what.equals("prefs"))
				return get ? shop.customerPrefs(id) : shop.saveCustomerPrefs(id, b);
			if (n == 4 && what.equals("pref"))
				return get ? shop.customerPref(id, r.get(3)) : del ? shop.deleteCustomerPref(id, r.get(3))
						: shop.saveCustomerPref(id, r.get(3), b.optString("value", q.get("value")));
			if (what.equals("tickets"))
				return shop.customerTickets(id, q.get("userId"), q.get("refTime"), EswsShop.parseInt(q.get("count"), 0),
						n == 4 && r.get(3).equals("history"));
			if (n == 4 && what.equals("prefs"))
				return prefs(id, r.get(3), q, b);
			return null;
		}
		if (root.equals("basket"))
		{
			if (n == 1 && post)
				return shop.createBasket(q.get("customerId"));
			String id = n > 1 ? r.get(1) : null;
			if (n == 2)
			{
				if (get)
					return shop.basketInfo(shop.basket(id));
				if (put)
					return shop.addToBasket(id, q);
				if (del)
					return shop.throwAway(id);
				return shop.setPassengers(id, b);
			}
			String ph = r.get(2);
			if (n == 3)
			{
				switch (ph)
				{
					case "paymentTypes": return shop.paymentTypes(id);
					case "paymentStart": return shop.paymentStart(id, q.get("uuid"), b, baseUrl);
					case "paymentCheck": return shop.paymentCheck(id);
					case "paymentFinish": return shop.paymentFinish(id);
					case "paymentStop": return shop.paymentStop(id);
					case "initPayment": shop.basket(id); return new JSONObject().put("status", "frictionless");
					case "processPayment": return shop.paymentFinish(id);
					default: return del ? shop.removeFromBasket(id, ph) : shop.priceOfferInfo(id, ph);
				}
			}
			if (n == 4)
			{
				switch (r.get(3))
				{
					case "computeDogs": return shop.computeExtras(id, ph, false, extrasCount(b, "dogsRequest"));
					case "computeBikes": return shop.computeExtras(id, ph, true, extrasCount(b, "bikesRequest"));
					case "dogs": return shop.setExtras(id, ph, false, extrasCount(b, "dogsRequest"));
					case "bikes": return shop.setExtras(id, ph, true, extrasCount(b, "bikesRequest"));
					case "activationType": return shop.setActivationType(id, ph, EswsShop.parseInt(q.get("type"), 0));
					case "reservationType": return shop.setReservationType(id, ph, EswsShop.parseInt(q.get("type"), 0));
					case "remove": return shop.removeFromOffer(id, ph, Boolean.parseBoolean(q.get("back")), EswsShop.parseInt(q.get("connectionTrain"), 0));
					case "rollback": return shop.rollback(id, ph);
					default: return null;
				}
			}
			boolean back = Boolean.parseBoolean(r.get(3));
			int train = EswsShop.parseInt(r.get(4), 0);
			if (n == 5)
				return get ? shop.trainSchema(id, ph, back, train) : shop.setTrainPlaces(id, ph, back, train, q);
			if (n == 6 && r.get(5).equals("trainschema1"))
				return shop.trainSchema(id, ph, back, train);
			return null;
		}
		if (root.equals("ticket") && n >= 2)
		{
			String id = r.get(1);
			if (n == 2)
				return shop.ticketJson(shop.ticket(id));
			switch (r.get(2))
			{
				case "activate": return shop.activate(id);
				case "trainSchema": return shop.ticketTrainSchema(id);
				case "returnOperationMask": return shop.returnOperationMask(id);
				case "refundStart": return shop.refundStart(id, EswsShop.parseInt(q.get("ticketRefund"), 1));
				default: return null;
			}
		}
		if (root.equals("refund") && n == 3)
			return shop.refundEnd(r.get(1), r.get(2).equals("finish"));
		return null;
	}

	private static int extrasCount(JSONObject body, String key)
	{
		JSONObject req = body.optJSONObject(key);
		if (req == null)
			throw new EswsShop.ShopError(4020, "Missing " + key);
		return req.optInt("count", -1);
	}

	private JSONObject prefs(String id, String op, Map<String, String> q, JSONObject b) throws JSONException
	{
		switch (op)
		{
			case "addFavorite":
				if (b.has("searchItem"))
				{
					int item = shop.putSearchItem(id, b.optJSONObject("searchItem")).getInt("data");
					return shop.addFavorite(id, item);
				}
				return shop.addFavorite(id, EswsShop.parseInt(q.get("searchItemId"), -1));
			case "deleteFavorite": return shop.deleteFavorite(id, EswsShop.parseInt(q.get("searchItemId"), -1));
			case "moveFavorite":
				return shop.moveFavorite(id, EswsShop.parseInt(q.get("searchItemId"), -1),
						EswsShop.parseInt(q.get("prevSearchItemId"), -1));
			case "delete": return shop.deletePrefs(id, EswsShop.parseInt(q.get("prefsToDelete"), 0));
			case "putSearchItem": return shop.putSearchItem(id, b.optJSONObject("searchItem"));
			case "putCombination":
				return shop.putCombination(id, EswsShop.parseInt(q.get("tabType"), 0), q.get("combinationId"));
			case "putPassengers": return shop.putPassengers(id, b);
			case "passengers": return shop.passengers(id);
			case "formInfo":
				return shop.formInfo(id, EswsShop.parseInt(q.get("tabType"), 0), EswsShop.parseInt(q.get("maxCount"), 0));
			case "formInfoWithPassengers":
				return shop.formInfoWithPassengers(id, EswsShop.parseInt(q.get("tabType"), 0),
						EswsShop.parseInt(q.get("maxCount"), 0));
			default: return null;
		}
	}

	/** The stand-in card gateway: a page with pay and cancel buttons that ends on the app's return link. */
	private void gateway(HttpExchange ex, List<String> seg, String method) throws IOException
	{
		String basketId = seg.size() > 1 ? seg.get(1) : "";
		try
		{
			if (seg.size() == 2)
			{
				int price = shop.basketPrice(shop.basket(basketId));
				send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
						+ "<title>Platební brána</title></head><body><h1>Platba kartou</h1><p>Košík " + basketId
						+ ", k úhradě " + price / 100 + "," + String.format("%02d", price % 100) + " Kč</p><form method=\"post\" action=\"/gateway/" + basketId
						+ "/pay\"><input name=\"card\" value=\"4111111111111111\"><button id=\"pay\">Zaplatit</button></form>"
						+ "<form method=\"post\" action=\"/gateway/" + basketId
						+ "/cancel\"><button id=\"cancel\">Zrušit</button></form></body></html>");
				return;
			}
			String target = shop.gatewayPay(basketId, seg.get(2).equals("pay"));
			ex.getResponseHeaders().set("Location", target);
			send(ex, 302, "text/html; charset=utf-8", "<a href=\"" + target + "\">Zpět do aplikace</a>");
		}
		catch (EswsShop.ShopError | JSONException e)
		{
			send(ex, 404, "text/plain", e.getMessage());
		}
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new HashMap<>();
		if (raw == null)
			return q;
		for (String p : raw.split("&"))
		{
			int i = p.indexOf('=');
			if (i > 0)
				q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static JSONObject body(HttpExchange ex) throws IOException, JSONException
	{
		try (InputStream in = ex.getRequestBody())
		{
			String s = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			if (s.startsWith("{"))
				return new JSONObject(s);
			JSONObject form = new JSONObject();
			for (Map.Entry<String, String> e : query(s).entrySet())
				form.put(e.getKey(), e.getValue());
			return form;
		}
	}

	private static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException
	{
		send(ex, code, "application/json; charset=utf-8", json.toString());
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (enc != null && enc.contains("gzip"))
		{
			java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo))
			{
				gz.write(data);
			}
			data = bo.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(data);
		}
	}
}
