/*
 * Wraps one SQLite database behind a process-wide singleton, opened through DDSQLiteOpenHelper
 * with the helper and handle held in static fields. getinstance must run first, because every
 * other method reads dbhelper. Most methods open a writable handle, run one statement through the
 * Android SQLiteDatabase API and close it again. The methods that return a cursor leave the handle
 * open, so the caller closes the cursor and may then call closeDB.
 */
package com.taldario.framework.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldario.framework.util.Tools;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class SqlQueryHelper {
	private static SqlQueryHelper instance;
	private static DDSQLiteOpenHelper dbhelper;
	/**
	 * Holds the last handle opened by any method except updateTableDate and deleteTableName, which
	 * use locals. Each call overwrites it, and closeDB closes only the handle stored here.
	 */
	private static SQLiteDatabase db;
	
	/**
	 * The context is used only on the first call, to name the database after the package with
	 * schema version 4. Later contexts are ignored. Raising 4 makes DDSQLiteOpenHelper drop and
	 * rebuild every table.
	 */
	public static SqlQueryHelper getinstance(Context context){
		if(instance == null){
			instance = new SqlQueryHelper();
			dbhelper = new DDSQLiteOpenHelper(context,Tools.getPackageName(context),null,4);
		}
		return instance;
	}
	private SqlQueryHelper(){}
	/**
	 * Runs any statement that returns no rows. It always returns 1, because execSQL reports
	 * failure by throwing rather than through a result.
	 */
	public int execute(String sql){
		db = dbhelper.getWritableDatabase();
		db.execSQL(sql);
		db.close();
		return 1;
	}
	public void insert(String tablename,ContentValues cv){
		db = dbhelper.getWritableDatabase();
		db.insert(tablename, null, cv);
		db.close();
	}
	public void update(String tableName, ContentValues values) {
		update(tableName, values, null, null);
	}

	public void update(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		db = dbhelper.getWritableDatabase();
        db.update(tableName, values, whereClause, whereArgs);
        db.close();
	}
	/**
	 * Counts rows by running the query and reading the cursor's row count. For example, a select
	 * that matches 3 rows yields 3, whatever columns it names. Any failure is printed and yields
	 * 0.
	 */
	public int selectCount(String sql){
		int count = 0;
		try {
			db = dbhelper.getWritableDatabase();
			Cursor dataCount = db.rawQuery(sql,null);
			count = dataCount.getCount();
			dataCount.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return count;
	}
	/**
	 * The handle stays open because the returned cursor reads from it, so the caller must close
	 * the cursor.
	 */
	public Cursor executeQuery(String sql) {
		db = dbhelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}
	public Cursor selectAll(String table) {
		db = dbhelper.getWritableDatabase();
		// Returns all columns with the newest rows first, ordered by descending _id.
		Cursor cursor = db.query(table, null, null, null, null, null, "_id desc");
		return cursor;
	}
	public void deleteAll(String table){
		db = dbhelper.getWritableDatabase();
		db.delete(table, null, null);
		db.close();
	}

	public void insertDate (Object object){
		db = dbhelper.getWritableDatabase();
		//通过getClass()方法取得一个类的完整信息,它的返回类型是 final类型的Class,使用泛型
		Class<? extends Object> cla = object.getClass();
		//通过getFiedls()方法返回列表属性
		Field[] field = cla.getFields();
		int count = field.length;

		for(int i = 0; i < count; i++){
			String s = field[i].getName();
		}

		db.close();
	}
	/**
	 * 删除表中的数据
	 * @param tablename 表名
	 * @param whereClause where语句
	 * @param whereArgs where语句的参数
	 * @return
	 */
	public int deleteTableDate(String tablename, String whereClause, String[] whereArgs){
		// Leaves the handle open. A null whereClause deletes every row, and the method returns 1
		// however many rows matched.
		db = dbhelper.getWritableDatabase();
		db.delete(tablename, whereClause, whereArgs);
		return 1;
	}
	public int updateTableDate (String tablename,ContentValues colum, String whereClause,String[] whereArgs){
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.update(tablename, colum, whereClause, whereArgs);
		return 1;
	}
	/**
	 * 查询数据
	 * @param tablename    表名
	 * @param colums       查询的字段
	 * @return
	 */
	public Map<String, Object> queryData(String tablename,String[] colums){
		String result = "";
		db = dbhelper.getReadableDatabase();
		Cursor cursor = db.query(tablename, null , null, null, null, null, "_id asc");
		// Column positions are looked up by name once, before the rows are walked. A name the
		// table lacks gives index -1.
		int[] columname = new int[colums.length];
		Map<String, Object> params = new HashMap<String, Object>();

		for(int i = 0; i < colums.length; i++){
			columname[i] = cursor.getColumnIndex(colums[i]);
		}

		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
			for(int i = 0; i < colums.length; i++){
				params.put(colums[i], cursor.getString(columname[i]));
			}
		}
		cursor.close();
		return params;
	}

	public int deleteTableName(String name) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		db.delete(name, null, null);
		db.close();
		return 1;

	}
	/**
	 * Closes whatever handle an earlier call left in the shared field.
	 */
	public int closeDB() {
		db.close();
		return 1;

	}
}
