// Stands in for the missing org.dratevan SIP library (header): the Route header.
package org.dratevan.sip.header;

import org.dratevan.sip.address.NameAddress;

public class RouteHeader extends Header {

	public RouteHeader(NameAddress route) {
		super("Route", route.toString());
	}
}
