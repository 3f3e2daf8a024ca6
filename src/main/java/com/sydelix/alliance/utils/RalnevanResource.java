/*
 * Looks up Android resources by name in the host app's package and reads a market configuration
 * XML once at start-up. initialize must be called first: it keeps the Context, Resources and
 * LayoutInflater, then parses the market XML into the string fields that the getters return. Each
 * lookup method calls Resources.getIdentifier against the stored package name and gives 0 or null
 * when the resource is missing or initialize was never called. getInstance hands out one shared
 * object, so the stored context and parsed values are shared by every caller.
 */
package com.sydelix.alliance.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParserException;

public class RalnevanResource {
	
    private static final String TAG = "GetActivityResource";
    /**
     * Names without the ralnevan_ prefix are only tried when the prefixed resource is missing.
     */
    public static final String MARKET_XML_NGCORE = "market";
    public static final String ALLIANCE_XML_NGCORE = "alliance";
    public static final String INIT_XML = "ralnevan_init";
    public static final String MARKET_XML = "ralnevan_market";
    public static final String ALLIANCE_XML = "ralnevan_alliance";

    public static final String MARKET_TAG = "market";

    // 资源文件类型
    private static final String STRING_CLASS_NAME = "string";
	private static final String DRAWABLE_CLASS_NAME = "drawable";
    private static final String LAYOUT_CLASS_NAME = "layout";
    private static final String STYLE_CLASS_NAME = "style";
    private static final String ANIM_CLASS_NAME = "anim";
    private static final String ID_CLASS_NAME = "id";
    private static final String COLOR_CLASS_NAME = "color";
    private static final String XML_CLASS_NAME="xml";

    /**
     * Attribute names read from the market tag; each maps to one of the m* fields below.
     */
    private static final String AFFCODE="affcode";
    private static final String VERSION="version";
    private static final String CHANNELID="channelid";
    public static final String SDK_VERSION="sdk_version";
    private static final String SMARTMAD_ID="smartMadTrackingCode";
    private static final String HIDE_SPLASH="hide_splash";
    private static final String NATIVE_PAY="native_pay";

    private Class mRClass=null;

    /**
     * xml documents(market.xml)
     */
    private String mAffcode;
    private String mVersion;
    private String mChannelId;
    private String mSdkVersion;
    private String mSmartMadTrackingCode;
    private String mHideSplash;
    private String mNativePay;
    
	private Activity mActivity;

    private Context mContext=null;
    private Resources mResources=null;
    private LayoutInflater mInflater=null;

    /**
     * Zero is also what getIdentifier returns for a missing name, so callers cannot tell "not
     * initialized" apart from "not found".
     */
    private int ErrorCode=0;
    /**
     * Set after the first initialize call even if parsing threw, so a later call never parses
     * again.
     */
    private boolean bInit=false;

    private  ResourceClass string=null;
    private  ResourceClass drawable=null;
    private  ResourceClass layout=null;
    private  ResourceClass style=null;
    private  ResourceClass anim=null;
    private  ResourceClass id=null;
    private  ResourceClass color=null;
    private ResourceClass xml=null;

    private static RalnevanResource mInstance=null;

    /**
     * Only the first call stores the context; later calls, even with a different context, change
     * nothing and just log.
     */
    public void initialize(Context context) {
    	
    	if (!bInit) {
    		mContext = context;
    		mResources = mContext.getResources();
    		mInflater = LayoutInflater.from(mContext);
    		try {
    			parseMarketXml();
    		} catch (XmlPullParserException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
            bInit = true;
		}else {
			AllianceMLog.i(TAG , "init resource again");
		}
	}

    /**
     * Created on first use, but unusable for lookups until initialize has run, since mResources
     * stays null until then.
     */
    public static RalnevanResource getInstance() {
        if (null == mInstance) {
            mInstance = new RalnevanResource();
        }
        return mInstance;
    }

    public String getAffcode(){ return mAffcode;}
    public String getVersion(){ return mVersion;}
    public String getChannelId(){ return mChannelId;}
    public String getSdkVersion(){ return mSdkVersion;}
    public String getSmartMadId(){return mSmartMadTrackingCode;}
    public String getHideSplash(){ return mHideSplash;}
    public String getNativePay(){ return mNativePay;}
    /**
     * Tries ralnevan_market first, then falls back to market. If neither resource exists, nothing
     * is read and the getters stay null.
     */
    private void parseMarketXml() throws XmlPullParserException, IOException {
    	
        // The prefixed name wins: if both ralnevan_market and market exist, only ralnevan_market
        // is read.
        XmlResourceParser xrp=getXmlForParser(MARKET_XML);
        if (xrp == null) { // 兼容ngCore
        	xrp = getXmlForParser(MARKET_XML_NGCORE);
        }
        if (xrp == null) {
            return;
        }
        
        int eventType = xrp.getEventType();
        while(eventType!=XmlResourceParser.END_DOCUMENT){
            // Only the first market start tag is read; any attribute it lacks leaves its field
            // null.
            if(eventType== XmlResourceParser.START_TAG && xrp.getName().equals(MARKET_TAG)){
                mAffcode=xrp.getAttributeValue(null, AFFCODE);
                mVersion=xrp.getAttributeValue(null,VERSION);
                mChannelId=xrp.getAttributeValue(null,CHANNELID);
                mSdkVersion=xrp.getAttributeValue(null,SDK_VERSION);
                mSmartMadTrackingCode=xrp.getAttributeValue(null,SMARTMAD_ID);
                mHideSplash=xrp.getAttributeValue(null,HIDE_SPLASH);
                mNativePay=xrp.getAttributeValue(null,NATIVE_PAY);
                break;
            }
            eventType = xrp.next();
        }
        xrp.close();
        
        Log.d(TAG, "mAffcode is "+mAffcode);
        Log.d(TAG, "mVersion is "+mVersion);
        Log.d(TAG, "mChannelId is "+mChannelId);
    }

    /**
     * Returns null when neither ralnevan_alliance nor market... alliance exists, so callers must
     * check. The caller owns the parser and must close it.
     */
    public XmlResourceParser getAllianceParser(){
        // Same fallback order as the market file: ralnevan_alliance first, then alliance.
        XmlResourceParser xrp = getXmlForParser(ALLIANCE_XML);
        if (xrp == null) { // 兼容ngCore
			xrp = getXmlForParser(ALLIANCE_XML_NGCORE);
		}
        return xrp;
    }

    /**
     * Maps a field name to an int by reflection on the class passed to setClass.
     */
    public class ResourceClass{
        private Class mResClass;

        void setClass(Class resClass){
            mResClass=resClass;
        }

        /**
         * Returns -1 on any failure, unlike the 0 used by the getIdentifier lookups; if setClass
         * was never called, the resulting exception is caught by the Throwable catch and -1 is
         * returned.
         */
        public int get(String property){
            int retValue = -1;
            try{
                Field tempField=mResClass.getField(property);
                // The argument is ignored when the field is static.
                Object obj=tempField.get(mResClass);
                retValue=(Integer)obj;
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }catch(SecurityException e){
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                AllianceMLog.e(TAG,e.toString());
            }catch (Throwable d){}
            return retValue;
        }
    }

    //-------------------------------------------------------------
    /**
     * 获取 color
     * @param colorname
     * @return
     */
    public int getColor(String colorname) {
        // Returns the resource id, not the color value; pass it to Resources.getColor to get the
        // ARGB int.
        int colorId=ErrorCode;
        if(mResources!=null){
            colorId = mResources.getIdentifier(colorname, COLOR_CLASS_NAME, mContext.getPackageName());
        }else{
            AllianceMLog.e(TAG, "this "+colorname+"not found ");
        }
        return colorId;
    }
    
    /**
     * 获取 string
     * @param strname
     * @return
     */
    public String getString(String strname) {
        String retValue=null;
        if(mResources!=null){
            // getIdentifier returns 0 for an unknown name, so 0 is checked before getString to
            // avoid a lookup exception.
            int strId=mResources.getIdentifier(strname, STRING_CLASS_NAME, mContext.getPackageName());
            if (strId == 0)
			{
				AllianceMLog.e(TAG,"this "+strname+"not found");
			}else{
	            retValue=mResources.getString(strId);
			}
        }else{
            AllianceMLog.e(TAG,"this "+strname+"not found");
        }
        return retValue;
    }

    /**
     * Returns 0 both when the name is unknown and before initialize.
     */
    public int getStringForId(String strname) {
        int retValue=ErrorCode;
        if(mResources!=null){
            retValue=mResources.getIdentifier(strname, STRING_CLASS_NAME, mContext.getPackageName());
        }else{
            AllianceMLog.e(TAG,"this "+strname+"not found");
        }
        return retValue;
    }
    
    /**
     * 获取 drawable
     * @param drawname
     * @return
     */
    public Drawable getDrawable(String drawname) {
        Drawable retDrawable=null;
        if(mResources!=null){
            // As in getString, a 0 id is logged and null returned rather than passed to
            // getDrawable.
            int drawId=mResources.getIdentifier(drawname, DRAWABLE_CLASS_NAME, mContext.getPackageName());
            if (drawId == 0)
			{
				AllianceMLog.e(TAG,"this "+drawname+"not found");
			}
            else{
                retDrawable=mResources.getDrawable(drawId);
			}
        }else{
        	AllianceMLog.e(TAG,"this "+drawname+"not found");
        }
        return retDrawable;
    }

    /**
     * 获取 drawable
     * @param drawname
     * @return
     */
    public int getDrawableForId(String drawname) {
        // Returns 0 for an unknown name or before initialize, so callers must check for 0 before
        // using the id.
        int drawId=ErrorCode;
        if(mResources!=null){
            drawId=mResources.getIdentifier(drawname, DRAWABLE_CLASS_NAME, mContext.getPackageName());
        }else{
        	AllianceMLog.e(TAG,"this "+drawname+"not found");
        }
        return drawId;
    }
    
    /** 获取 layout
     * @param layoutname
     * @return
     */
    public int getLayoutForId(String layoutname) {
    	
        int retId=ErrorCode;
        if(mResources!=null){

        	// Returns 0 when the layout name is unknown.
        	retId=mResources.getIdentifier(layoutname, LAYOUT_CLASS_NAME, mContext.getPackageName());
        }else{
        	AllianceMLog.e(TAG,"LayoutInflater does not init");
        }
        return retId;
    }

    public View getLayoutForView(String layoutname){
        View retView=null;
        if(mResources!=null){
            int retId=mResources.getIdentifier(layoutname, LAYOUT_CLASS_NAME, mContext.getPackageName());
            // Inflates with a null parent, so layout params on the root element of the layout are
            // not applied.
            if(mInflater!=null&&retId!=0)
                retView=mInflater.inflate(retId, null);
            else
				AllianceMLog.e(TAG,"this"+layoutname+"does not init");
        }else{
        	AllianceMLog.e(TAG,"this "+layoutname+" not found");
        }
        return retView;
    }

    /**
     * 获取 id
     * @param idname
     * @return
     */
    public int getId(String idname) {
        // Looks up a view id declared in the app's resources; 0 means no such id.
        int retId=ErrorCode;
        if(mResources!=null){
            retId=mResources.getIdentifier(idname, ID_CLASS_NAME, mContext.getPackageName());
        }else{
        	AllianceMLog.e(TAG,"this "+idname+"not found");
        }
        return retId;
    }

    /**
     * 获得 bitmap
     * @param imgname
     * @return
     */
    public Bitmap getBitmap(String imgname) {
        Bitmap retBitmap=null;
        if(mResources!=null){
            int imgId=mResources.getIdentifier(imgname, DRAWABLE_CLASS_NAME, mContext.getPackageName());
            // decodeResource can still return null when the resource is not a decodable image.
            if(imgId==0)
            	AllianceMLog.e(TAG,"this "+imgname+"not found");
            else
                retBitmap=BitmapFactory.decodeResource(mResources, imgId);
        }else{
        	AllianceMLog.e(TAG,"this "+imgname+"not found");
        }
        return retBitmap;
    }

    /**
     * 获取 style
     * @param stylename
     * @return
     */
    public int getStyle(String stylename) {
        int retId=ErrorCode;
        if(mResources!=null){
            // Returns the style resource id, or 0 when unknown.
            retId=mResources.getIdentifier(stylename, STYLE_CLASS_NAME, mContext.getPackageName());
        }else{
        	AllianceMLog.e(TAG,"this "+stylename+"not found");
        }
        return retId;
    }

    /**
     * 获取 anim
     * @param animname
     * @return
     */
    public int getAnim(String animname) {
        int retId=ErrorCode;
        if(mResources!=null){
            // Returns the anim resource id, or 0 when unknown.
            retId=mResources.getIdentifier(animname, ANIM_CLASS_NAME, mContext.getPackageName());
        }else{
        	AllianceMLog.e(TAG,"this "+animname+"not found");
        }
        return retId;
    }

    /**
     * 获取 XML 解析器
     * @param xmlname
     * @return
     */
    public XmlResourceParser getXmlForParser(String xmlname){
        XmlResourceParser retXML=null;
        if(mResources!=null){
            // The file must sit in res/xml; the returned parser belongs to the caller, who must
            // close it.
            int xmlid=mResources.getIdentifier(xmlname, XML_CLASS_NAME, mContext.getPackageName());
            if (xmlid == 0)
			{
				AllianceMLog.e(TAG,"this "+xmlname+"not found");
			}else{
            	retXML=mResources.getXml(xmlid);
			}
        }else{
        	AllianceMLog.e(TAG,"this "+xmlname+"not found");
        }
        return  retXML;
    }

    public int getXmlForId(String xmlname){
    	int retId=ErrorCode;
    	if(mResources!=null){
    		// Unlike getXmlForParser this only reports the id and opens nothing, so there is
    		// nothing to close.
    		retId=mResources.getIdentifier(xmlname, XML_CLASS_NAME, mContext.getPackageName());
        }else{
        	AllianceMLog.e(TAG,"this "+xmlname+"not found");
        }
        return retId;
    }
}
