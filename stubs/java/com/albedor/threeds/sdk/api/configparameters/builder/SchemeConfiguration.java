// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.configparameters.builder;

import android.content.res.AssetManager;

/** A card scheme with the asset names of its encryption and root certificates. */
public final class SchemeConfiguration
{
	private final String name;
	private final String encryptionCertificateAsset;
	private final String rootCertificateAsset;

	SchemeConfiguration(String name, String encryptionCertificateAsset, String rootCertificateAsset)
	{
		this.name = name;
		this.encryptionCertificateAsset = encryptionCertificateAsset;
		this.rootCertificateAsset = rootCertificateAsset;
	}

	public static Builder visaSchemeConfiguration()
	{
		return new Builder("visa");
	}

	public static Builder mastercardSchemeConfiguration()
	{
		return new Builder("mastercard");
	}

	public String getName()
	{
		return name;
	}

	public static final class Builder
	{
		private final String name;
		private String encryptionCertificateAsset;
		private String rootCertificateAsset;

		Builder(String name)
		{
			this.name = name;
		}

		public Builder encryptionPublicKeyFromAssetCertificate(AssetManager assets, String fileName)
		{
			encryptionCertificateAsset = fileName;
			return this;
		}

		public Builder rootPublicKeyFromAssetCertificate(AssetManager assets, String fileName)
		{
			rootCertificateAsset = fileName;
			return this;
		}

		public SchemeConfiguration build()
		{
			return new SchemeConfiguration(name, encryptionCertificateAsset, rootCertificateAsset);
		}
	}
}
