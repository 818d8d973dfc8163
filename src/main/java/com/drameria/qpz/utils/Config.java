/*
 * Holds one shared integer constant, MAX_ITEMNUM, fixed at 105.
 */
package com.drameria.qpz.utils;

public class Config {

	public final static int MAX_ITEMNUM = 105;

}
