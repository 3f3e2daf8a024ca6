/*
 * Wraps DBHelper's db4o store with LocalNotificationEntity operations keyed by request code,
 * catching exceptions and answering false or null instead of throwing. Saving first deletes the
 * entry found for the same request code, so a save replaces it rather than adding a second.
 */
package com.ralnevan.android.cn.localnotification.db;

import android.content.Context;

import com.ralnevan.android.cn.localnotification.entity.LocalNotificationEntity;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

public class DBFetcher {
	String TAG = "DBFetcher" ;
	Context context = null ;
	DBHelper dbHelper = null ; 

	public DBFetcher(Context context){
		dbHelper=DBHelper.getInstance(context);
		this.context = context ;
	}

	public boolean saveNotificationEntity(LocalNotificationEntity entity){
		boolean result = false;
		try{
			LocalNotificationEntity noticeToBeDeleted = getNotificationByRequestCode(entity.getRequestCode());
			if(noticeToBeDeleted != null)
				delNotification(noticeToBeDeleted);
			result = dbHelper.save(entity);
			MLog.i("DB4O", "save notification " + (result ? "success" : "failed"));
		}catch(Exception e){
			e.printStackTrace() ;
			MLog.i("DB4O", "save notification failed");
		}
		return result ;
	}

	public LocalNotificationEntity getNotificationByRequestCode(int code){
		// Query-by-example; with the other fields at default values, only the request code
		// constrains the match, and a request code of 0, a default value too, matches every entry.
		LocalNotificationEntity en = new LocalNotificationEntity();
		en.setRequestCode(code);
		LocalNotificationEntity entity = null ;
		// Returns null when no entry has this code or when the query throws, as the catch leaves
		// entity null.
		try{
			ArrayList<LocalNotificationEntity> ens = dbHelper.queryConstrain(en);
			if( ens == null || ens.isEmpty()){
				return null;
			}
			System.out.println("Size:"+ens.size());
			// With several matches only the first of that request code is returned.
			for (LocalNotificationEntity e : ens) {
				if (e.getRequestCode() == code) {
					entity = e;
					break;
				}
			}
			MLog.i("DB4O", "getNotificationById success");
		}catch(Exception e){
			e.printStackTrace() ;
		}
		return entity ;
	}

	public ArrayList<LocalNotificationEntity> getAllNotifications(){
		ArrayList<LocalNotificationEntity> entities = null;
		try {
			// Any exception, such as db() handing back a null container, leaves the result null,
			// which callers check.
			entities = new ArrayList<LocalNotificationEntity>(dbHelper.queryAll(new LocalNotificationEntity()));
			MLog.i("DB4O", "getAllNotifications success. Size : " + entities.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entities;
	}

	/**
	 * false when the delete threw; the helper rolls back before reporting.
	 */
	public boolean delNotification(LocalNotificationEntity entity){
		boolean result = false;
		try{
			result = dbHelper.del(entity);
			MLog.i("DB4O", "delNotification " + (result ? "success" : "failed"));
		}catch(Exception e){
			e.printStackTrace() ;
		}
		return result ;
	}

	/**
	 * Deletes every stored LocalNotificationEntity, committing each deletion separately inside
	 * DBHelper.
	 */
	public boolean delAll(){
		boolean result = false;
		try {
			result = dbHelper.delAll(new LocalNotificationEntity());
			MLog.i("DB4O", "delAll " + (result ? "success" : "failed"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
