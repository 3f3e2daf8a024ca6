/*
 * Generic helpers over an embedded db4o file, opened lazily by db() and held in a static
 * ObjectContainer that every DBHelper instance shares. Writes store or delete and then commit, and
 * on an exception roll back and return false. The default file is android.db4o in the app's
 * private data directory.
 */
package com.ralnevan.android.cn.localnotification.db;

import android.content.Context;
import android.util.Log;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {


	private static final String LOG = "DBHelper";
	private String path;
	private static DBHelper mDbHelper;

    private Context mContext;
	
    public DBHelper(Context context, String path) {
    	mContext = context;
    	this.path = path;
    }

    /**
     * Returns mDbHelper when set, otherwise a new helper; because the container is static,
     * separate helpers still share one open file.
     */
    public static DBHelper getInstance(Context context, String path) {
    	return mDbHelper == null ? new DBHelper(context , path) : mDbHelper;
    }
    
    public static DBHelper getInstance(Context context) {
    	return mDbHelper == null ? new DBHelper(context, context.getDir("data", Context.MODE_PRIVATE) + File.separator + "android.db4o") : mDbHelper;
    }
    
    /**
     * Shared by all instances: while it is open, a helper's own path is ignored, so the first path
     * opened stays in use until close.
     */
    private static ObjectContainer oc = null;
	
	private ObjectContainer db() {
		try {
			// Reopens after close(); if opening throws, the error is logged and the old or null
			// container is returned.
			if (oc==null || oc.ext().isClosed()) {
				oc = Db4oEmbedded.openFile(
						Db4oEmbedded.newConfiguration(), path);
			}
		} catch (Exception e) {
			Log.e(LOG,e.toString());
		}
		return oc;
	}
	
    /**
     * 获取所有对象
     */
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> queryAll(T t) {
		return new ArrayList<T>(db().query((Class<T>) t.getClass()));
    }
    
    /**
     * 条件获取
     * @param t
     */
    public <T> ArrayList<T> queryConstrain(T t){
    	// db4o query-by-example: fields of t left at default values do not constrain the match.
    	return new ArrayList<T>(db().queryByExample(t));
    }
    
    /**
     * 统计
     * @return 对象个数
     */
    public <T> int count(T t) {
    	return queryAll(t).size();
    }
    
    public <T> ArrayList<T> queryAllSortBy(T t, boolean isDesc, String sort) {
    	Query query = db().query();
    	query.constrain(t);
    	if(isDesc) query.descend(sort).orderDescending();
    	else query.descend(sort).orderAscending();
		return new ArrayList<T>(query.execute());
    }
    
    /**
     * 
     * @param t
     * @param page start with page 0
     * @param count 每页的个数
     * @return 该页的对象
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> ArrayList<T> queryLimit(T t, final int page, final int count) {
    	// Loads every object of t's class, then slices one zero-based page: with 25 objects and
    	// count 10, page 2 gives items 20 to 24 and page 3 gives an empty list.
    	ArrayList<T> queryAll = new ArrayList<T>(db().query(new Predicate(t.getClass()){

			@Override
			public boolean match(Object candidate) {
				return true;
			}
		}));
    	return queryAll.size() > count * page 
    			? new ArrayList<T>(queryAll.subList(page * count, queryAll.size() - (page+1) * count >= 0 ? (page+1) * count : queryAll.size()))
    			: new ArrayList<T>();
    }
    
    /**
     * 保存或更新
     * @param t
     * @return
     */
    public <T> boolean save(T t) {
    	try {
			// store inserts a new object or updates one this container already knows.
			db().store(t);
			db().commit();
			return true;
		} catch (Exception e) {
			db().rollback();
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * 保存多个对象
     * @param ts
     */
    public <T> void saveAll(List<T> ts) {
    	for(T t : ts) {
    		save(t);
    	}
    }
    
    /**
     * 删除
     * @param t
     */
    public <T> boolean del(T t) {
    	try {
			db().delete(t);
			db().commit();
			return true;
		} catch (Exception e) {
			db().rollback();
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * 删除所有对象
     * @param t
     */
    public <T> boolean delAll(T t) {
    	try {
			ArrayList<T> stored = queryAll(t);
			// Each delete commits on its own, so an exception midway keeps the earlier deletions
			// and rollback undoes only uncommitted work.
			for(T obj : stored) {
				db().delete(obj);
				db().commit();
			}
			return true;
		} catch (Exception e) {
			db().rollback();
			e.printStackTrace();
			return false;
		}
    }
    
    /**
     * 关闭数据库
     */
    public void close() {
    	// The next db() call opens the file again.
    	db().close();
    }

}
