/*
 * Empty marker posted on the bus when a reply reports an expired or invalid token.
 */
package com.bralevex.app.webservice;

public class SessionExpiredEvent {

}
