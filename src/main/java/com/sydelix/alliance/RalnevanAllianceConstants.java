/*
 * Holds string constants that pair each short channel key with the fully qualified name of a
 * utility class, plus a version label and a set of method names. NONNAKED is the only key with no
 * matching class path. Nothing here is computed; the file only names values, so any lookup that
 * uses them must match these exact strings.
 */
package com.sydelix.alliance;

/**
 * Keys and paths come in pairs written next to each other (for example XIAOMI with
 * XIAOMI_UTILITYPATH). Adding a channel means adding both strings with the same pattern.
 */
public class RalnevanAllianceConstants {
	
	//Alliance
	public static final String XIAOMI = "xiaomi"; 							//小米
	public static final String XIAOMI_UTILITYPATH = "com.sydelix.xiaomi.XiaomiUtility"; 		//小米

	//alliance
	public static final String WDJ = "wdj";
	public static final String WDJ_UTILITYPATH = "com.sydelix.wdj.WdjUtility";
	public static final String ANZHI = "anzhi";
	public static final String ANZHI_UTILITYPATH = "com.sydelix.anzhi.AnzhiUtility";
	public static final String DOWNJOY = "downjoy";
	public static final String DOWNJOY_UTILITYPATH = "com.sydelix.downjoy.DownjoyUtility";
	public static final String PAOJIAO = "paojiao";
	public static final String PAOJIAO_UTILITYPATH = "com.sydelix.paojiao.PaojiaoUtility";
	public static final String MUMAYI = "mumayi";
	public static final String MUMAYI_UTILITYPATH = "com.sydelix.mumayi.MumayiUtility";
	public static final String MZW = "mzw";
	public static final String MZW_UTILITYPATH = "com.sydelix.mzw.MzwUtility";
	public static final String NINE_ONE = "nine_one";
	public static final String NINEONE_UTILITYPATH = "com.sydelix.nineone.NineOneUtility";
	public static final String APPCHINA = "appchina";
	public static final String APPCHINA_UTILITYPATH = "com.sydelix.appchina.AppChinaUtility";
	public static final String HUAWEI = "huawei";
	public static final String HUAWEI_UTILITYPATH = "com.sydelix.huawei.HuaweiUtility";
	public static final String OPPO = "oppo";
	/**
	 * The OPPO key points at a class in a nearme package, so the package name of a path does not
	 * always match its key.
	 */
	public static final String OPPO_UTILITYPATH = "com.sydelix.nearme.NearMeUtility";
	/**
	 * The value is "qihu", not "qihoo"; code that compares keys must use this constant rather than
	 * the spelled-out name.
	 */
	public static final String QIHOO = "qihu";
	public static final String QIHOO_UTILITYPATH = "com.sydelix.qihoopay.QihooUtility";
	public static final String LENOVO = "lenovo";
	public static final String LENOVO_UTILITYPATH = "com.sydelix.lenovo.LenovoUtility";
	public static final String DUOKU = "duoku";
	public static final String DUOKU_UTILITYPATH = "com.sydelix.duoku.DuokuUtility";
	public static final String SOGOU = "sogou";
	public static final String SOGOU_UTILITYPATH = "com.sydelix.sogou.SogouUtility";
	public static final String UC = "uc";
	public static final String UC_UTILITYPATH = "com.sydelix.uc.UcUtility";
	/**
	 * The key constant is TENCENTMYAPP while its path constant is TENCENT_UTILITYPATH, so the two
	 * names of a pair do not always share a prefix.
	 */
	public static final String TENCENTMYAPP = "tencentmyapp";
	public static final String TENCENT_UTILITYPATH = "com.sydelix.tencent.TencentUtility";
	public static final String ALIGAME = "aligame";
	public static final String ALIGAME_UTILITYPATH = "com.sydelix.ali.AliUtility";

	public static final String FGWAN = "fgwan";
	public static final String FGWAN_UTILITYPATH = "com.sydelix.fgwan.FgwanUtility";

	/**
	 * A key with no class path beside it.
	 */
	public static final String NONNAKED = "non_naked";
	
	
	public static final String MENHU = "menhu";
	public static final String MENHU_UTILITYPATH = "com.sydelix.menhu.MenhuUtility";

	public static final String PPS = "pps";
	public static final String PPS_UTILITYPATH = "com.sydelix.pps.PpsUtility";

	public static final String SANQIWAN = "sanqiwan";
	public static final String SANQIWAN_UTILITYPATH = "com.sydelix.sanqiwan.SanqiwanUtility";

	public static final String SINA = "sina";
	public static final String SINA_UTILITYPATH = "com.sydelix.sina.SinaUtility";

	public static final String IFOX = "ifox";
	public static final String IFOX_UTILITYPATH = "com.sydelix.ifox.IfoxUtility";
	
	/**
	 * A plain version label string for this set of constants.
	 */
	public static final String ALLIANCE_VERSION = "v1.0";
	
	
	/**
	 * Method names kept as strings; the class itself only defines them and calls none of them.
	 */
	public static final String METHOD_GETINSTANCE = "getInstance";
	public static final String METHOD_INITIAL = "initial";
	public static final String METHOD_ONCREATE = "onCreate";
	public static final String METHOD_LOGOUT = "logout";
	public static final String METHOD_ONRESUME = "onResume";
	public static final String METHOD_ONPAUSE = "onPause";
	public static final String METHOD_ONDESTROY = "onDestroy";
}
