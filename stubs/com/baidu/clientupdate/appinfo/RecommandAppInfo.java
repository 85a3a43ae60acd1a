/*
 * Stand-in for the outside update-check library (com.baidu.clientupdate): an app the update
 * server recommends. The stand-in's server offers none, so the callback gets null.
 */
package com.baidu.clientupdate.appinfo;

public class RecommandAppInfo {
}
