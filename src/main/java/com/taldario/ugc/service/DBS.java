/*
 * Singleton data layer that builds SQL strings for the poi_list, cup_list and search_list tables
 * and runs them through one shared SqlQueryHelper. String values pass through escape before they
 * are placed inside quoted literals. Inserts are guarded by count queries, so a row is written
 * only when no existing row matches the chosen key column(s). setCupHistory uses the same count to
 * choose between update and insert. Read methods copy each cursor row into string maps, then call
 * closeDB and close the cursor.
 */
package com.taldario.ugc.service;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.taldario.framework.sql.SqlQueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBS {
	public static DBS db;
	private static SqlQueryHelper sqlhelper;
	public static final String CPL="cpl";
	public static final String CPD="cpd";
	/**
	 * The first call creates the instance and binds the helper to that context; later calls ignore
	 * their argument.
	 */
	public static DBS getInstance(Context mthis){
		if(db == null){
			db = new DBS();
			sqlhelper = SqlQueryHelper.getinstance(mthis);
		}
		return db;
	}
	//转义SQL字符串字面量中的单引号
	private static String escape(String value){
		// Doubles single quotes, so O'Neil becomes O''Neil. A null stays null, and string
		// concatenation then writes it as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	private void insertDB(String table,String key,String value,String sql){
		// Nothing happens unless table, key and value are non-empty and the SQL is longer than
		// three characters.
		if(table.length() > 0 && key.length() > 0 && value.length() > 0 && sql.length() > 3){
			// Inserts only when no row has the same value in that single column.
			if(searchRepeat(table,key,value) < 1){
				try {
					sqlhelper.execute(sql);
					sqlhelper.closeDB();
				} catch (Exception e) {
					e.getMessage();
				}
			}
		}
	}
	private void updateDB(String sql){
		try {
			sqlhelper.execute(sql);
			sqlhelper.closeDB();
		} catch (Exception e) {
			e.getMessage();
		}
	}
	//统计保存数据数量
		private int searchRepeat(String table,String key,String value){
			int count = 0;
			// Only the value is escaped, so table and key must be fixed identifiers.
			String sql = "select count(*) from "+table+" where "+key+"='"+escape(value)+"'";
			Cursor cs = sqlhelper.executeQuery(sql);
			// count(*) returns one row; the guard leaves count at 0 if none comes back.
			if (cs.moveToNext()){
				count = cs.getInt(0);
			}
			cs.close();
			return count;
		}
		//根据key删除数据
		private void delKey(String table,String key,String value){
			// An empty value deletes nothing.
			if (value.length()>0){
				String sql = "delete from "+table+" where "+key+"='"+escape(value)+"'";
				sqlhelper.execute(sql);
			}
		}
		//删除某张表
		private void delTable(String table){
			if (table.length()>0){
				String sql = "delete from "+table;
				sqlhelper.execute(sql);
			}
		}
		//用两个where条件统计保存数据数量
		private int searchRepeat(String table,String key,String value,String key2,String value2){
			int count = 0;
			// The second condition always uses the cpid column; insertDB2 passes "cpid" as key2,
			// so the two agree.
			String sql = "select count(*) from "+table+" where "+key+"='"+escape(value)+"' and "
			+"cpid='"+escape(value2)+"'";
			Cursor cs = sqlhelper.executeQuery(sql);
			if (cs.moveToNext()){
				count = cs.getInt(0);
			}
			cs.close();
			return count;
		}
		//判断　如果没有相同两个key的信息　就保存
		private void insertDB2(String table,String key,String value,String key2,String value2,String sql){
			if(table.length() > 0 && key.length() > 0 && value.length() > 0 && sql.length() > 3){
				// Duplicates are judged on the pair of columns, so the same POI can be stored
				// under different tasks.
				if(searchRepeat(table,key,value,key2,value2) < 1){
					try {
						sqlhelper.execute(sql);
						sqlhelper.closeDB();
					} catch (Exception e) {
						e.getMessage();
					}
				}
			}
		}
		/**
		 * 添加POI列表　
		 * @param key 当前任务的KEY
		 * @param poiid POI的编号
		 * @param name POI的名称
		 * @param address POI的地址
		 * @param tel POI的电话
		 * @param city POI的城市
		 */
		public void addPoiHistory(String key,String poiid,String name,String address,
				String tel,String city){
			// An empty poiid is also rejected later by the length check in insertDB2.
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(name)){
				String sql = "insert into poi_list(cpid,poi_id,name,address,tel,city)"+
				" values ('"+escape(key)+"','"+escape(poiid)+"','"+escape(name)+"','"+escape(address)+"','"+escape(tel)+"'"+
				",'"+escape(city)+"')";
				insertDB2("poi_list","poi_id",poiid,"cpid",key,sql);
			}
		}
		/**
		 * 根据当前任务KEY统计POI个数
		 * @param key 当前任务的KEY
		 * @return 返回POI个数
		 */
		public int countPoi(String key){
			int count = 0;
			if (!TextUtils.isEmpty(key)){
				count = searchRepeat("poi_list", "cpid", key);
			}
			return count;
		}
		/**
		 * 根据当前任务KEY返回POI列表
		 * @param key 当前任务的KEY
		 * @return 返回POI列表　
		 */
		public String getPoiList(String key){
			String str = "";
			// Joins the trimmed ids with commas; for example, rows "12" and " 7 " give "12,7".
			// Returns an empty string when there are no rows. The SQL sets no order.
			String sql = "select poi_id from poi_list where cpid='"+escape(key)+"'";
			Cursor cs = sqlhelper.executeQuery(sql);
			while(cs.moveToNext()){
				if (str.length() > 0){
					str = str +",";
				}
				str = str+cs.getString(cs.getColumnIndex("poi_id")).toString().trim();
			}
			sqlhelper.closeDB();
			cs.close();
			return str;
		}
		/**
		 * 根据poiid删除POI
		 * @param poiid POI的编号
		 */
		public void delPoiHistory(String poiid){
			if (!TextUtils.isEmpty(poiid)){
				delKey("poi_list", "poi_id", poiid);
			}
		}
		/*
		 * 通过KEY返回ＰＯＩ的详细信息
		 * @return ArrayList<HashMap<String,String>>
		 * */
		public ArrayList<HashMap<String,String>> getPoiHistory(String key){
			// Rows come back sorted by city, descending.
			String sql = "select * from poi_list where cpid ='"+escape(key)+"' order by city desc";
			Cursor cs = sqlhelper.executeQuery(sql);
			ArrayList<HashMap<String,String>> dbList=new ArrayList<HashMap<String,String>>();
			while(cs.moveToNext()){
				HashMap<String,String> hmap = new HashMap<String,String>();
				hmap.put("cpid", cs.getString(cs.getColumnIndex("cpid")).toString().trim());
				hmap.put("poi_id", cs.getString(cs.getColumnIndex("poi_id")).toString().trim());
				// The name, address and tel columns are exposed under the keys shopname,
				// shopaddress and shopphone.
				hmap.put("shopname", cs.getString(cs.getColumnIndex("name")).toString().trim());
				hmap.put("shopaddress", cs.getString(cs.getColumnIndex("address")).toString().trim());
				hmap.put("shopphone", cs.getString(cs.getColumnIndex("tel")).toString().trim());
				hmap.put("city", cs.getString(cs.getColumnIndex("city")).toString().trim());
				dbList.add(hmap);
			}
			sqlhelper.closeDB();
			cs.close();
			return dbList;
		}
	/**
	 * 向数据库添加采集项任务
	 * @param username 登录用户信息
	 * @param name 采集项名称
	 * @param info 采集项详细说明
	 * @param explain 备注项
	 * @param stat_date 开始时间
	 * @param end_date 结束时间
	 * @param poi_list POI列表
	 * @param key 任务的KEY值
	 */
	public void setCupHistory(String username,String cpid,String name,String info,String explain,String stat_date,String end_date,String poi_list,String key){
			if (!TextUtils.isEmpty(name)){
				String sql_insert = "insert into cup_list(cpid,name,info,explain,stat_date,end_date,poi_list,key,user_name)"+
				" values ('"+escape(cpid)+"','"+escape(name)+"','"+escape(info)+"','"+escape(explain)+"'"+
				",'"+escape(stat_date)+"','"+escape(end_date)+"','"+escape(poi_list)+"','"+escape(key)+"'" +
						",'"+escape(username)+"')";
				
				// The update leaves name unchanged and matches both key and user_name.
				String sql_update = "update cup_list set cpid='"+escape(cpid)+"',info='"+escape(info)+"',explain='"+escape(explain)+"',stat_date='"+escape(stat_date)+
				"',end_date='"+escape(end_date)+"',poi_list='"+escape(poi_list)+"' where key='"+escape(key)+"' and user_name='"+escape(username)+"'";
				
				// Updates when any row already has this key; otherwise insertDB checks the same
				// key again before inserting.
				if(searchRepeat("cup_list","key",key) > 0){
					updateDB(sql_update);
				}else{
					insertDB("cup_list","key",key,sql_insert);
				}
			}
		}
	   /**
	    * 根据KEY值在数据库中获取数据　然后返回给HASHMAP
	    * @param username 登录用户信息
	    * @param cupKey 存储项的KEY
	    * @return HashMap<String,String>
	  * 	name 采集项名称
	  * 	info 采集项详细说明
	  * 	explain 备注项
	  * 	stat_date 开始时间
	  * 	end_date 结束时间
	  * 	poi_list POI列表
	    */
		public HashMap<String,String> getCupHistory(String username,String cupKey){
			String sql = "";
			if(!TextUtils.isEmpty(cupKey)){
			 sql = "select * from cup_list where key ='"+escape(cupKey)+"' and user_name='"+escape(username)+"'";
			}
			Cursor cs = sqlhelper.executeQuery(sql);
			HashMap<String,String> hmap=new HashMap<String,String>();
			// Only the first matching row is read; the map stays empty when nothing matches.
			if(cs.moveToNext()){
				hmap.put("cpid", cs.getString(cs.getColumnIndex("cpid")).toString());
				hmap.put("name", cs.getString(cs.getColumnIndex("name")).toString().trim());
				hmap.put("info", cs.getString(cs.getColumnIndex("info")).toString().trim());
				hmap.put("explain", cs.getString(cs.getColumnIndex("explain")).toString().trim());
				hmap.put("stat_date", cs.getString(cs.getColumnIndex("stat_date")).toString().trim());
				hmap.put("end_date", cs.getString(cs.getColumnIndex("end_date")).toString().trim());
				hmap.put("poi_list", cs.getString(cs.getColumnIndex("poi_list")).toString().trim());
				hmap.put("key", cs.getString(cs.getColumnIndex("key")).toString().trim());
			}
			sqlhelper.closeDB();
			cs.close();
			return hmap;
		}
		//根据KEY值删除本地存储列表
		public void delCupHistory(String key){
			delKey("cup_list", "key", key);
			// Also removes the POIs stored under this task, because addPoiHistory saves the task
			// key in their cpid column.
			delKey("poi_list", "cpid", key);
		}
		/**
		 * 返回采集项数据列表
		 * @param username 登录用户信息
		 * @return text1, text2, cupKey
		 */
		public ArrayList<HashMap<String,String>> getCupList(String username){
			// _id descending lists the newest entries first.
			String sql = "select * from cup_list where user_name='"+escape(username)+"' order by _id desc";
			Cursor cs = sqlhelper.executeQuery(sql);
			ArrayList<HashMap<String,String>> startList = new ArrayList<HashMap<String,String>>();
			while(cs.moveToNext()){
				// Completeness is 20% for each of five checks: name, info, explain, both dates
				// together, and poi_list. Example: name and info are filled and only the start
				// date is set, which gives 40%. The text null counts as empty because escape(null)
				// was stored that way.
				int num = 0;
				HashMap<String,String> hmap=new HashMap<String,String>();
			
				String name = cs.getString(cs.getColumnIndex("name")).toString().trim();
				String info = cs.getString(cs.getColumnIndex("info")).toString().trim();
				String explain = cs.getString(cs.getColumnIndex("explain")).toString().trim();
				String stat_date = cs.getString(cs.getColumnIndex("stat_date")).toString().trim();
				String end_date = cs.getString(cs.getColumnIndex("end_date")).toString().trim();
				String poi_list = cs.getString(cs.getColumnIndex("poi_list")).toString().trim();
				String cupKey = cs.getString(cs.getColumnIndex("key")).toString().trim();
				// text1 holds the info field, not the name.
				hmap.put("text1", info);
				if(name.length() > 0 && !"null".equals(name)){
					num = num+20;
				}
				if(info.length() > 0 && !"null".equals(info)){
					num = num+20;
				}
				if(explain.length() > 0 && !"null".equals(explain)){
					num = num+20;
				}
				if(stat_date.length() > 0 && !"null".equals(stat_date)
						&& end_date.length() > 0 &&!"null".equals(end_date)){
					num = num+20;
				}
				if(poi_list.length() > 0 && !"null".equals(poi_list)){
					num = num+20;
				}
				hmap.put("text2", "完成度"+num+"%");
				hmap.put("cupKey", cupKey);
				startList.add(hmap);
			}
			sqlhelper.closeDB();
			cs.close();
			return startList;
		}
		/**
		 * 返回采集项列表数量
		 * @return count 数量
		 */
		public int getCupCount(){
			// Counts the rows of every user, not one user.
			String sql = "select count(*) from cup_list";
			int count = 0;
			Cursor cs = sqlhelper.executeQuery(sql);
			if (cs.moveToNext()){
				count = cs.getInt(0);
			}
			cs.close();
			return count;
		}
		//获取搜索记录
		public ArrayList<Map<String,String>> getSearchHistory(String type,String str){
			ArrayList<Map<String,String>> startList = null;
			String sql = "";
			// At most ten rows. text holds datetime('now') values, whose year-first format sorts
			// chronologically, so the newest come first.
			String addSql = " limit 10 ";
			// A null type filters only by address across all types, a null str lists the whole
			// type, and otherwise both filters apply.
			if (type == null && str != null){
				// Only quotes are escaped, so % or _ in str still act as LIKE wildcards.
				sql = "select * from search_list where address like '%"+escape(str)+"%' order by text desc"+addSql;
			}else if (type != null && str == null){
				sql = "select * from search_list where type='"+escape(type)+"' order by text desc"+addSql;
			}else{
				sql = "select * from search_list where type='"+escape(type)+"' and address like '%"+escape(str)+"%' order by text desc"+addSql;
			}
			Cursor cs = sqlhelper.executeQuery(sql);
			startList = new ArrayList<Map<String,String>>();
			while(cs.moveToNext()){
				Map<String,String> map=new HashMap<String,String>();
				map.put("id", cs.getString(cs.getColumnIndex("_id")).toString());
				map.put("str", cs.getString(cs.getColumnIndex("address")).toString().trim());
				map.put("time", cs.getString(cs.getColumnIndex("text")).toString().trim());
				startList.add(map);
			}
			sqlhelper.closeDB();
			cs.close();
			return startList;
		}
		//清空某一类型的搜索记录
		public void delAllSearchHistory(String type){
			// An empty type deletes nothing, because delKey skips empty values.
			delKey("search_list", "type", type);
		}
		//保存　一条搜索记录
		public void setSearchHistory(String type,String str){
            if (type.length() > 0 && str.length() > 0) {
                String sql = "insert into search_list(type,address,text) values ('"
                        + escape(type) + "','" + escape(str) + "',datetime('now'))";
                // Duplicates are checked on address alone, so text already saved under another
                // type is not saved again.
                insertDB("search_list", "address", str, sql);
            }
			
		}
   }
