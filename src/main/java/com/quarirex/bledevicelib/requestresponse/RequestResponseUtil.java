/*
 * Declares a public class in the request-response package with no members.
 */
package com.quarirex.bledevicelib.requestresponse;

public class RequestResponseUtil {

}
