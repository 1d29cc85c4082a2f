package cz.aldetor.cpsk.ids.duk.models;

/**
 * One row of the products database table customer_profile_translation: the name of a customer
 * profile in one language (read by EventRouter.getTranslation).
 */
public class CustomerProfileTranslation
{
	public final int id;
	public final int customerProfileId;
	public final String lang;
	public final String name;
	public final String shortName;

	public CustomerProfileTranslation(int id, int customerProfileId, String lang, String name, String shortName)
	{
		this.id = id;
		this.customerProfileId = customerProfileId;
		this.lang = lang;
		this.name = name;
		this.shortName = shortName;
	}
}
