// Stand-in for the app's table of hidden strings (a.a.a.a_2.a(n), read by CrwsBase and
// EswsBase). The table is not in this tree and is not rebuilt: each index gives an opaque key
// ("h" and the index), never the hidden text. The server addresses come from the settings
// (SessionPrefs.serverUrl, serverUrlResources, eswsServerUrl through CrwsRequest.setServerUrl,
// setServerUrlResources and EswsParam.setServerUrl), which replace the defaults these keys
// stand for.
package a.a.a;

public final class a_2
{
	public static String a(int index)
	{
		return "h" + index;
	}
}
