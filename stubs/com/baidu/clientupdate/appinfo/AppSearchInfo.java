/*
 * Stand-in for the outside update-check library (com.baidu.clientupdate): the search-box offer of
 * the update server. The stand-in's server offers none, so the callback gets null.
 */
package com.baidu.clientupdate.appinfo;

public class AppSearchInfo {
}
