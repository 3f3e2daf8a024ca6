/*
 * Maps a channel identifier string to the fully qualified name of that channel's utility class.
 * The constructor preloads the known pairs from the key and path constants. get looks in the map
 * first; on a miss it derives a name by the convention in getUtilityClassName and stores it, so
 * later lookups hit the map. getChannelName reads the channel identifier from the app's manifest
 * meta-data under CHANNEL_NAME, giving a key a caller can pass to get.
 */
package com.sydelix.lcm.store.alliance.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sydelix.lcm.store.alliance.DeNALog;

import java.util.HashMap;

/**
 * 	此处保存了全部已存在的类名的映射。
 * 
 * 	如果新增了渠道版本，在此处添加一条映射。
 * 	如果新增了渠道版本支持，而没有映射，则没有关系。
 */
public class RalnevanClassMap extends HashMap<String,String>{
	/**
	 * Log tag used when the meta-data lookup in getChannelName fails.
	 */
	private static final String TAG = "RalnevanClassMap"; 
	
	/**
	 * 渠道编号
	 */
	//应用宝
	public final static String TENCENTMYAPP = "tencentmyapp";
	//安智市场
	public final static String ANZHI = "anzhi";
	public final static String NEWNINEONE = "newnineone";
	
	//oppo
	public final static String OPPO = "oppo";
	//多酷
	public final static String NEWDUOKU = "newduoku";
	//搜狗
	public final static String SOGOU = "sogou";
	public static final String SANQIWAN = "sanqiwan";
	//360
	public static final String QIHOO = "qihoopay";
	//豌豆荚
	public static final String WDJ = "WANDOUJIA";
	//渠道tag名称
	public static final String CHANNEL_NAME = "channel_name";
	//渠道号
	public static final String CHANNEL_VERSION = "channel_version";

	public static final String ALLIANCE_VERSION = "v1.0";
	
	public static final String APPCHINA = "appchina";
	public static final String DOWNJOY = "downjoy";
	public static final String DUOKU = "duoku";
	public static final String FGWAN = "fgwan";
	public static final String HUAWEI = "huawei";
	public static final String IFOX = "ifox";
	public static final String LENOVO = "lenovo";
	public static final String MENHU = "menhu";
	public static final String MUMAYI = "mumayi";
	public static final String MZW = "mzw";
	public static final String NINE_ONE = "nine_one";
	public static final String PAOJIAO = "paojiao";
	public static final String SINA = "sina";
	public static final String UC = "uc";
	public static final String XIAOMI = "xiaomi";
	public static final String ALIGAME = "aligame";
	public static final String PPS = "pps";
	public static final String EWANPORT = "ewanport";
	public static final String SIJIUYOU = "sijiuyou";
	public static final String BAIDU = "baidu";
	public static final String MOMO = "momo";
	public static final String ANGUOTECH = "anguotech";
	public static final String GUOPAN = "guopan";
	public static final String DOUYU = "douyu";
	public static final String LENGJING = "lengjing";
	public static final String BILIBILI = "bilibili";
	/**
	 * Deriving a name from "tencent" gives "com.sydelix.tencent.TencentUtility", the same class
	 * this key maps to in the constructor.
	 */
	public static final String YINGYONGBAO = "tencent";
	public static final String VIVO = "vivo";
	public static final String DUOKEMENG = "duokemeng";
	public static final String SHOUMENG = "shoumeng";
	
	
	// 平台内源码
	public static final String NONNAKED = "non_naked";

	/**
	 * 渠道对应的utility文件类名
	 */
	//应用宝
	public final static String TENCENT_UTILITYPATH = "com.sydelix.tencent.TencentUtility";
	//安智市场
	public final static String ANZHI_UTILITYPATH = "com.sydelix.anzhi.AnzhiUtility";
	/**
	 * Matches what getUtilityClassName derives from "nine_one", so this entry and the derived name
	 * agree.
	 */
	public final static String NINEONE_UTILITYPATH = "com.sydelix.nineone.NineOneUtility";
	//oppo
	public final static String OPPO_UTILITYPATH = "com.sydelix.nearme.NearMeUtility";
	//多酷
	public final static String BAIDU_UTILITYPATH = "com.sydelix.baidu.BaiduUtility";
	//搜狗
	public final static String SOGOU_UTILITYPATH = "com.sydelix.sogou.SogouUtility";
	//VIVO
	public final static String VIVO_UTILITYPATH = "com.sydelix.vivo.VivoUtility";
	/**
	 * "sanqiwan" derives to exactly this name, so this pair also agrees with the convention.
	 */
	public static final String SANQIWAN_UTILITYPATH = "com.sydelix.sanqiwan.SanqiwanUtility";
	//360
	public static final String QIHOO_UTILITYPATH = "com.sydelix.qihoopay.QihooUtility";
	//豌豆荚
	public static final String WDJ_UTILITYPATH = "com.sydelix.wdj.WdjUtility";
	
 	/**
 	 * Deriving from "appchina" gives "AppchinaUtility" with a lower-case c, which differs from
 	 * this name, so the explicit entry is needed for lookups to reach this class.
 	 */
 	public static final String APPCHINA_UTILITYPATH = "com.sydelix.appchina.AppChinaUtility";
	public static final String DOWNJOY_UTILITYPATH = "com.sydelix.downjoy.DownjoyUtility";
	public static final String DUOKU_UTILITYPATH = "com.sydelix.duoku.DuokuUtility";
	public static final String FGWAN_UTILITYPATH = "com.sydelix.fgwan.FgwanUtility";
	public static final String HUAWEI_UTILITYPATH = "com.sydelix.huawei.HuaweiUtility";

	public static final String IFOX_UTILITYPATH = "com.sydelix.ifox.IfoxUtility";
	public static final String LENOVO_UTILITYPATH = "com.sydelix.lenovo.LenovoUtility";
	public static final String MENHU_UTILITYPATH = "com.sydelix.menhu.MenhuUtility";
	public static final String MUMAYI_UTILITYPATH = "com.sydelix.mumayi.MumayiUtility";
	public static final String MZW_UTILITYPATH = "com.sydelix.mzw.MzwUtility";
	public static final String PAOJIAO_UTILITYPATH = "com.sydelix.paojiao.PaojiaoUtility";
	public static final String SINA_UTILITYPATH = "com.sydelix.sina.SinaUtility";
	public static final String UC_UTILITYPATH = "com.sydelix.uc.UcUtility";
	public static final String XIAOMI_UTILITYPATH = "com.sydelix.xiaomi.XiaomiUtility";
	/**
	 * The convention would give "com.sydelix.aligame.AligameUtility", not this package and class,
	 * so ALIGAME depends on its preloaded entry.
	 */
	public static final String ALIGAME_UTILITYPATH = "com.sydelix.ali.AliUtility";
	public static final String PPS_UTILITYPATH = "com.sydelix.pps.PpsUtility";
	/**
	 * The convention gives "EwanportUtility"; the capital P here is only reachable through the
	 * preloaded entry.
	 */
	public static final String EWANPORT_UTILITYPATH = "com.sydelix.ewanport.EwanPortUtility";
	public static final String SIJIUYOU_UTILITYPATH = "com.sydelix.sijiuyou.SijiuyouUtility";
	public static final String MOMO_UTILITYPATH = "com.sydelix.momo.MomoUtility";
	public static final String ANGUOTECH_UTILITYPATH = "com.sydelix.anguotech.AnguotechUtility";
	public static final String GUOPAN_UTILITYPATH = "com.sydelix.guopan.GuopanUtility";
	public static final String DOUYU_UTILITYPATH = "com.sydelix.douyu.DouyuUtility";
	public static final String LENGJING_UTILITYPATH = "com.sydelix.lengjing.LengjingUtility";
	public static final String BILIBILI_UTILITYPATH = "com.sydelix.bilibili.BilibiliUtility";
	/**
	 * The convention gives "DuokemengUtility"; the mixed case here is only reachable through the
	 * preloaded entry.
	 */
	public static final String DUOKEMENG_UTILITYPATH = "com.sydelix.duokemeng.DuoKeMengUtility";
	public static final String SHOUMENG_UTILITYPATH = "com.sydelix.shoumeng.ShouMengUtility";
	

	
	/**
	 * Preloads every known channel; a key put twice keeps only the last value, so each key should
	 * appear once.
	 */
	public RalnevanClassMap(){
		//安智
		put(ANZHI, ANZHI_UTILITYPATH);
		//appchina
		put(APPCHINA, APPCHINA_UTILITYPATH);
		//downjoy
		put(DOWNJOY, DOWNJOY_UTILITYPATH);
		//duoku
		put(DUOKU, DUOKU_UTILITYPATH);
		// This key points to the Baidu class rather than a class derived from "newduoku".
		put(NEWDUOKU, BAIDU_UTILITYPATH);
		//fgwan
		put(FGWAN, FGWAN_UTILITYPATH);
		//huawei
		put(HUAWEI, HUAWEI_UTILITYPATH);
		//ifox
		put(IFOX, IFOX_UTILITYPATH);
		//lenovo
		put(LENOVO, LENOVO_UTILITYPATH);
		//menhu
		put(MENHU, MENHU_UTILITYPATH);
		//mumayi
		put(MUMAYI, MUMAYI_UTILITYPATH);
		//mzw
		put(MZW, MZW_UTILITYPATH);
		//nineone
		put(NINE_ONE, NINEONE_UTILITYPATH);
		// Like NEWDUOKU, this key shares the Baidu class instead of a derived "Newnineone" name.
		put(NEWNINEONE, BAIDU_UTILITYPATH);
		//oppo
		put(OPPO, OPPO_UTILITYPATH);
		//pao jiao
		put(PAOJIAO, PAOJIAO_UTILITYPATH);
		//360
		put(QIHOO, QIHOO_UTILITYPATH);
		//三七玩
		put(SANQIWAN, SANQIWAN_UTILITYPATH);
		//sina
		put(SINA, SINA_UTILITYPATH);
		//搜狗
		put(SOGOU, SOGOU_UTILITYPATH);
		// Both this key and YINGYONGBAO map to the same Tencent class.
		put(TENCENTMYAPP, TENCENT_UTILITYPATH);
		//uc
		put(UC, UC_UTILITYPATH);
		//豌豆荚
		put(WDJ, WDJ_UTILITYPATH);
		//xiaomi
		put(XIAOMI, XIAOMI_UTILITYPATH);
		put(ALIGAME, ALIGAME_UTILITYPATH);
		put(PPS, PPS_UTILITYPATH);
		put(EWANPORT, EWANPORT_UTILITYPATH);
		put(SIJIUYOU, SIJIUYOU_UTILITYPATH);
		put(BAIDU, BAIDU_UTILITYPATH);
		put(MOMO, MOMO_UTILITYPATH);
		put(ANGUOTECH, ANGUOTECH_UTILITYPATH);
		put(GUOPAN, GUOPAN_UTILITYPATH);
		put(DOUYU, DOUYU_UTILITYPATH);
		put(LENGJING, LENGJING_UTILITYPATH);
		put(BILIBILI, BILIBILI_UTILITYPATH);
		put(YINGYONGBAO, TENCENT_UTILITYPATH);
		put(VIVO, VIVO_UTILITYPATH);
		put(DUOKEMENG, DUOKEMENG_UTILITYPATH);
		put(SHOUMENG, SHOUMENG_UTILITYPATH);
	}

	@Override
	public String get(Object key) {
		// An absent key gives null here, which the empty check below treats as a miss.
		String value = super.get(key);
		if (TextUtils.isEmpty(value)) {
			// On a miss, a key that is neither null nor a String throws ClassCastException here.
			String name = (String)key;
			value = getUtilityClassName(name);
			// Only a non-empty key is cached; null or "" falls through and returns null from
			// getUtilityClassName without changing the map.
			if (!TextUtils.isEmpty(name)) {
				put(name, value);
			}
		}

		return value;
	}

	/**
	 * The package is the lower-cased channel with underscores removed. The class is each
	 * underscore segment capitalised, followed by "Utility". For example, "nine_one" gives
	 * "com.sydelix.nineone.NineOneUtility", which equals NINEONE_UTILITYPATH.
	 */
	public String getUtilityClassName(String channel) {
		// Null or "" gives null, which get returns unchanged.
		if (TextUtils.isEmpty(channel)) {
			return null;
		}

		// For example, "nine_one" splits into "nine" and "one"; trailing empty pieces are dropped
		// by split.
		String [] segments = channel.split("_");
		StringBuffer sb = new StringBuffer();
		// The package segment is the whole channel lower-cased with every underscore removed, so
		// "nine_one" gives "com.sydelix.nineone.".
		sb.append("com.sydelix.").append(channel.toLowerCase().replaceAll("_", "")).append(".");

		for (int i = 0; i < segments.length; i++) {
			String name = segments[i].toLowerCase();
			// Each segment becomes upper-case first letter plus lower-case rest; an empty segment,
			// as from "a__b" or a leading underscore, makes substring(0,1) throw
			// StringIndexOutOfBoundsException.
			sb.append(name.substring(0,1).toUpperCase()).append(name.substring(1));
		}

		sb.append("Utility");

		return sb.toString();
	}
	
	/**
	 * Returns null when the app has no meta-data bundle, when the CHANNEL_NAME key is absent, or
	 * when the package lookup fails.
	 */
	public String getChannelName(Context context) {

		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			return appInfo.metaData == null ? null : appInfo.metaData.getString(CHANNEL_NAME);
		} catch (PackageManager.NameNotFoundException e) {
			// The failure is logged and turned into a null return, so callers must handle null
			// rather than an exception.
			DeNALog.e(TAG, "Get meta-data error", e);
			return null;
		}
	}

}
