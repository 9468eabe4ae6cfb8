// Stand-in for the policy agent's SDK.
package com.bluejungle.pf.domain.destiny.serviceprovider;

/**
 * A plug-in's failure.
 */
public class ServiceProviderException extends Exception {
}
