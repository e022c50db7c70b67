/*
 * Creates and migrates the single SQLite database "bookmarkdb" at schema version 5, with tables
 * for bookmarks, folders, tabs, favorites and applications. Callers construct it and open
 * databases through the standard SQLiteOpenHelper calls; onCreate builds every table for a fresh
 * install and onUpgrade creates only the tables missing at the stored version. updateDB adds a
 * number column to bookmarktable and runs on fresh creation and on upgrades from version 1.
 */
package info.valvito.webbrowser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	/*******************************************************************************************
	 * 変数
	 ******************************************************************************************/	
	/** DBバージョン */
	private static final int DB_VERSION = 5;
	/** ブックマークテーブル作成SQL */
	private static final String CREATE_TABLE_BOOKMARK_SQL = "create table " + 
			"bookmarktable" +
			"(" + "rowid" + " integer primary key autoincrement," +
                  "name" + " text not null," +
                  "url" + " text not null," +
                  "folder" + " text not null," +
                  "favicon" + " blob"+ ")";	
	/** フォルダテーブル作成SQL */
	private static final String CREATE_TABLE_FOLDER_SQL = "create table " + 
			"foldertable" +
			"(" + "rowid" + " integer primary key autoincrement," +
                  "name" + " text not null," +
                  "number" + " text not null"+ ")";
	/** タブテーブル作成SQL */
	private static final String CREATE_TABLE_TAB_SQL = "create table "	+ 
			"tabtable" +
			"(" + "rowid" + " integer primary key autoincrement," +
			"tabid" + " text not null," +
			"url" + " text not null," +
			"referer" + " text," +
			"history" + " text," +
			"flag" + " integer default 0," +
			"number" + " text not null"+ ")";
	/** お気に入りテーブル作成SQL */
	private static final String CREATE_TABLE_FAVORITE_SQL = "create table " + 
			"favoritetable" +
			"(" + "rowid" + " integer primary key autoincrement," +
                  "title" + " text not null," +
                  "url" + " text not null," +
                  "file" + " text"+ ")";
	/** アプリテーブル作成SQL */
	private static final String CREATE_TABLE_APPLICATION_SQL = "create table " + 
			"apptable" +
			"(" + "rowid" + " integer primary key autoincrement," +
                  "label" + " text not null," +
                  "package" + " text not null," +
                  "name" + " text not null," +
                  "number" + " text"+ ")";
	/*******************************************************************************************
	 * コンストラクタ
	 ******************************************************************************************/
	/**
	 * ヘルパーのコンストラクター
	 * @param context
	 */
	public DatabaseHelper(Context context) {
		// Every instance opens the same file, "bookmarkdb", at DB_VERSION; a stored version below
		// it makes SQLiteOpenHelper call onUpgrade.
		super(context, "bookmarkdb",null,DB_VERSION);
	}
	/*******************************************************************************************
	 * SQLiteOpenHelper#onCreate()
	 ******************************************************************************************/
	/**
	 * テーブルの作成
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//テーブルの作成
		db.execSQL(CREATE_TABLE_BOOKMARK_SQL);
		// The folder table keeps number as text; BookmarkManageActivity writes list positions into
		// it and sorts by it.
		db.execSQL(CREATE_TABLE_FOLDER_SQL);
		db.execSQL(CREATE_TABLE_TAB_SQL);
		db.execSQL(CREATE_TABLE_FAVORITE_SQL);
		// Once this last table exists, updateDB adds number to bookmarktable, so a fresh database
		// has the same bookmark columns as one upgraded from version 1.
		db.execSQL(CREATE_TABLE_APPLICATION_SQL);
		//アップデート
		updateDB(db);
	}
	/*******************************************************************************************
	 * SQLiteOpenHelper#onUpgrade()
	 ******************************************************************************************/	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		//テーブルの作成
		if(oldVer == 1 && newVer == 2){
			// Each branch handles one exact old and new pair and creates only the tables absent at
			// the old version: tabtable below 3, favoritetable below 4, apptable below 5. For
			// example, going from 2 to 5 runs the three creates of that branch. A pair with no
			// branch changes nothing.
			updateDB(db);		
		}else if(oldVer == 1 && newVer == 3){
			// Only upgrades starting at version 1 call updateDB, so upgrades from version 2 or
			// later leave the bookmarktable columns unchanged.
			db.execSQL(CREATE_TABLE_TAB_SQL);
			updateDB(db);
		}else if(oldVer == 1 && newVer == 4){
			db.execSQL(CREATE_TABLE_TAB_SQL);
			db.execSQL(CREATE_TABLE_FAVORITE_SQL);
			updateDB(db);
		}else if(oldVer == 1 && newVer == 5){
			db.execSQL(CREATE_TABLE_TAB_SQL);
			db.execSQL(CREATE_TABLE_FAVORITE_SQL);
			db.execSQL(CREATE_TABLE_APPLICATION_SQL);
			updateDB(db);
		}else if(oldVer == 2 && newVer == 3){
			db.execSQL(CREATE_TABLE_TAB_SQL);
		}else if(oldVer == 2 && newVer == 4){
			db.execSQL(CREATE_TABLE_TAB_SQL);
			db.execSQL(CREATE_TABLE_FAVORITE_SQL);
		}else if(oldVer == 2 && newVer == 5){
			db.execSQL(CREATE_TABLE_TAB_SQL);
			db.execSQL(CREATE_TABLE_FAVORITE_SQL);
			db.execSQL(CREATE_TABLE_APPLICATION_SQL);
		}else if(oldVer == 3 && newVer == 4){
			db.execSQL(CREATE_TABLE_FAVORITE_SQL);
		}else if(oldVer == 3 && newVer == 5){
			db.execSQL(CREATE_TABLE_FAVORITE_SQL);
			db.execSQL(CREATE_TABLE_APPLICATION_SQL);
		}else if(oldVer == 4 && newVer == 5){
			db.execSQL(CREATE_TABLE_APPLICATION_SQL);
		}
	}
	/**
	 * データベースのアップデート
	 * @param db
	 */
	private void updateDB(SQLiteDatabase db){
		//ブックマークテーブルにnumber列を追加
		db.execSQL("ALTER TABLE " + "bookmarktable" + " ADD number TEXT;");
	}
}
