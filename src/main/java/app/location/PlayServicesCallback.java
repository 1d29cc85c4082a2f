package app.location;

/**
 * An activity that hands its location fragment (Play services or the plain fallback) to the
 * fragments it hosts.
 */
public interface PlayServicesCallback
{
	LocationService2 getPlayServicesFragment();
}
