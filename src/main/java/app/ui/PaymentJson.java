/*
 * Empty JSONObject subclass used for the Google Pay tokenization objects.
 */
package app.ui;

import org.json.JSONObject;

public final class PaymentJson extends JSONObject {
}
