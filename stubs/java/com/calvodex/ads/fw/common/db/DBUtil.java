/*
 * Stand-in for the product's framework (see README): the same shortcuts as its parent.
 */
package com.calvodex.ads.fw.common.db;

public class DBUtil extends com.calvodex.ads.fw.db.util.DBUtil
{
}
