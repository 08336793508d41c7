/*
 * Defines the local SQLite schema: three tables, search_list, cup_list and poi_list, each keyed by
 * an autoincrement _id. cup_list and poi_list both carry a cpid column. SQLiteOpenHelper calls
 * onCreate when the database file is first made and calls onUpgrade when the version passed to the
 * constructor rises.
 */
package com.taldario.framework.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DDSQLiteOpenHelper extends SQLiteOpenHelper{

	public DDSQLiteOpenHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version){
		super(context,name,factory,version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table search_list(_id integer primary key autoincrement,"
				+ "type nvarchar(50), address nvarchar(50), value text, text nvarchar(50),remark nvarchar(300))");
		db.execSQL("create table cup_list(_id integer primary key autoincrement,"
				+ "cpid nvarchar(50),name nvarchar(100),info nvarchar(50),explain text,stat_date nvarchar(50),"
				+ "end_date nvarchar(50),poi_list nvarchar(100),key nvarchar(100),user_name nvarchar(100),"
				+ "note1 nvarchar(100),note2 text)");
		db.execSQL("create table poi_list(_id integer primary key autoincrement,"
				+ "cpid nvarchar(50),poi_id nvarchar(50),name nvarchar(100),address nvarchar(100),"
				+ "tel nvarchar(100),city nvarchar(50),note1 nvarchar(100),note2 text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version rise discards every row. All three tables are dropped and then rebuilt by
		// onCreate, so after an upgrade the schema always matches onCreate exactly.
		db.execSQL("DROP TABLE IF EXISTS cup_list");
		db.execSQL("DROP TABLE IF EXISTS search_list");
		db.execSQL("DROP TABLE IF EXISTS poi_list");
		onCreate(db);
	}

}
