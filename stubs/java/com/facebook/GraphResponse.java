/* Stand-in for the Facebook SDK's GraphResponse: there is no Graph API behind the stand-in, so it carries no data. */
package com.facebook;

public class GraphResponse {
}
