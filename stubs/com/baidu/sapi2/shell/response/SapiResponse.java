/*
 * Stand-in for the outside sign-in library (com.baidu.sapi2): a successful answer of the account
 * service.
 */
package com.baidu.sapi2.shell.response;

public class SapiResponse {
}
