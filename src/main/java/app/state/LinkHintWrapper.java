package app.state;

import cz.aldetor.cpsk.crws.CrwsConnections.CrwsLinkHintInfo;

/**
 * The state of the transfer description: the transfer (walk) it describes.
 */
public class LinkHintWrapper
{
	public final CrwsLinkHintInfo transfer;

	public LinkHintWrapper(CrwsLinkHintInfo transfer)
	{
		this.transfer = transfer;
	}
}
