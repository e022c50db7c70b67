/*
 * Lets the user reorder, rename, add and delete bookmark folders kept in foldertable of the shared
 * SQLite database. setLayout loads the folder rows in stored order, appends a built-in standard
 * entry after them, and binds the list to a drag-and-drop TouchListView whose drop listener moves
 * items through the adapter. The long-press menu stores the pressed entry in mData, which the
 * rename and delete dialogs read when confirmed. Each database change is followed by refresh,
 * which clears the list and rebuilds the whole layout from the database. Pressing the OK button
 * writes each entry's list position back as its number and closes the screen.
 */
package info.valvito.webbrowser;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import info.valvito.webbrowser.menu.CustomAdapter;
import info.valvito.webbrowser.menu.CustomData;
import info.valvito.webbrowser.tlv.TouchListView;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkManageActivity extends ActionBarActivity 
{
	/*************************************************
	 * 変数
	 ************************************************/
	private final boolean DEBUG = false;
	/** カスタムアダプタ */
	private CustomAdapter adapter = null;
	/** リストデータ */
	private ArrayList<CustomData> mListData = new ArrayList<CustomData>();
	/** TouchListVeiw */
	private TouchListView mTouchListView;
	/** DBヘルパー */
	private DatabaseHelper mHelper;
	/** カスタムデータ */
	private CustomData mData;
	/** ダイアログ表示フラグ */
	boolean mDisplayFlag = false;
	/** フォルダーデータ表示フラグ */
	private HashMap<String, Boolean> mFolderMap = new HashMap<String, Boolean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark_manage);
		setTitle(R.string.bookmark_manage_title);
		//DB作成
		mHelper = new DatabaseHelper(this);
		// The helper must exist before this call, since setLayout reads foldertable through it;
		// the notice dialog is shown afterwards on top of the filled list.
		setLayout();
		//通知ダイアログ
		alertNotifyDialog();
	}
	/**
	 * レイアウトの設定
	 */
	private void setLayout(){
		//フォルダーデータ取得
		getBookmarkFolder();
		//TouchListView取得
		mTouchListView = (TouchListView) findViewById(android.R.id.list);
		// mListData must already be filled here because the adapter is built from it; each call
		// creates a new adapter and new listeners, which is what lets refresh rebuild the screen
		// after clearing the list.
		adapter = new CustomAdapter(this,0,mListData,1);
		mTouchListView.setAdapter(adapter);
		mTouchListView.setDropListener(onDrop);
		mTouchListView.setRemoveListener(onRemove);
		mTouchListView.setScrollingCacheEnabled( false );
		mTouchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// クリックされたアイテムを取得します
				CustomData data = mListData.get(position);
				// Only folder entries open BookmarkFolderActivity, and the folder is handed over
				// by its label in the "name" extra rather than by its row id.
				if(data.isFolder()){
					Intent intent = new Intent(BookmarkManageActivity.this,BookmarkFolderActivity.class);
					intent.putExtra("name",data.getLabel());
					startActivity(intent);					
				}
			}
		});
		mTouchListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			private ContextMenu mLongClickMenu;
			private View mView;
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view,
					ContextMenu.ContextMenuInfo menuInfo) 
			{
				mLongClickMenu = menu;
				mView = view;
				AdapterView.AdapterContextMenuInfo adapterinfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// Stores the pressed entry in the activity-wide mData; the rename and delete
				// handlers read it only when their dialog is confirmed, so it must still refer to
				// this entry then.
				mData = mListData.get(adapterinfo.position);
				//最上位のフォルダーの場合は処理しない
				if(mData.getLabel().equals(getString(R.string.bookmark_standard))){
					// The built-in standard entry gets no header and no items, so it cannot be
					// renamed or deleted from this menu.
					return ;
				}
				menu.setHeaderTitle(mData.getLabel());
				menu.add(10, 
						10, 
						0, 
						getString(R.string.folder_change_name)
						).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
						{
							@Override
							public boolean onMenuItemClick(MenuItem item) 
							{
								changeFolderName();
								return true;
							}
						});
				menu.add(10,
						20, 
						0,
						getString(R.string.delete)
						).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								//長押しされたのはフォルダーか？
								if(mData.isFolder()){
						    		//テーマの設定
						    		ContextThemeWrapper cw = new ContextThemeWrapper(BookmarkManageActivity.this, android.R.style.Theme_DeviceDefault_Light);
									// Deletion needs an explicit OK; on confirm the folder row and
									// the bookmarks filed under it are removed, then the list is
									// rebuilt so the entry disappears.
									new AlertDialog.Builder(cw)
									.setTitle(getString(R.string.delete_confirm))
									.setPositiveButton("OK", new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int whichButton){
											//削除
											deleteFolder();
											Toast.makeText(BookmarkManageActivity.this,getString(R.string.bookmark_delete_completed), Toast.LENGTH_SHORT).show();
											//画面の更新
											refresh();
										}
									})
									.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									})
									.show();
								}
								// The click is reported as handled even when the entry is not a
								// folder and no dialog appears.
								return true;
							}
						});
			}		
		});
		//Button
		Button button = (Button) findViewById(R.id.ok);
		button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Positions are saved before finish, so the order on screen when OK is pressed is
			// written to the number column before the screen closes.
			save();
			finish();
		}
		});
	}
	/**
	 * 通知ダイアログの設定
	 */
	private void alertNotifyDialog(){
		//SharedPreferences
		SharedPreferences sharePref = AppUtil.getSharedPreferences(this);
		// The notice is shown while "bookmark_dialog" is true, which is also the default when the
		// key has never been written.
		boolean bookmark_alert_dialog = sharePref.getBoolean
				("bookmark_dialog", true);
		//チェックボックスにチェック?
		if(bookmark_alert_dialog){
			View outer = LayoutInflater
					.from(getApplicationContext())
					.inflate(R.layout.notify_dialog, null);
			//ダイアログ
			AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_notify_title)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//SharedPreferencesへ書き込み
					SharedPreferences sharePref = AppUtil.getSharedPreferences(BookmarkManageActivity.this);
					SharedPreferences.Editor editor = sharePref.edit();
					// Stores the inverse of the checkbox: ticking it writes false, so the notice
					// is skipped on the next visit; leaving it unticked writes true and keeps
					// showing it.
					editor.putBoolean("bookmark_dialog", !mDisplayFlag);
					editor.commit();
				}
            })
            .create();
			dialog.setView(outer, 0, 0, 0, 0);
			dialog.show();
			//チェックボックスの状態を監視
			CheckBox checkBox = (CheckBox)outer.findViewById(R.id.checkBox1);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// mDisplayFlag starts false, so pressing OK without touching the checkbox
					// writes true.
					mDisplayFlag = isChecked;
				}
			});
		}		
	}
 
	/**
	 * DropListener
	 */
	private TouchListView.DropListener onDrop=
		new TouchListView.DropListener() 
	{
		@Override
		public void drop(int from, int to) 
		{
			// Moves the dragged item by removing it at position from and inserting it again at
			// position to.
			CustomData item = adapter.getItem(from);
			adapter.remove(item);
			int index = to;
			// After the removal the list is one shorter, so a target equal to its size is clamped
			// to the last slot: with four items, dragging from 1 to 3 leaves three items, to
			// equals 3, and the item is inserted at index 2.
			if(to == mListData.size()){
				index = to - 1;
			}
			adapter.insert(item, index);
		}
	};
	/**
	 * RemoveListener
	 */
	private TouchListView.RemoveListener onRemove = 
		new TouchListView.RemoveListener() 
	{
		// Swipe removal does nothing, so the list changes only by dragging or through the dialogs.
		@Override
		public void remove(int which) 
		{
		}
	};
	/**
	 * 画面の更新
	 */
	private void refresh(){
		//リストをクリア
		mListData.clear();
		//レイアウトの再設定
		setLayout();
	}
	/**
	 * フォルダーのデータ取得
	 */
	private void getBookmarkFolder(){
		// Database folders are added first and the built-in entry after them, so on every load the
		// built-in entry is the last item.
		getOriginalBookmarkFolder();
		getDefaultBookmarks();
	}
	/**
	 * フォルダーのデータ取得
	 */
	private void getOriginalBookmarkFolder(){
		// データベースを開く
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// クエリの実行
		String query = "select * from foldertable order by number";
		// Rows come back sorted by the number column that save writes; with select * the columns
		// follow the table definition, so index 0 is rowid and index 1 is name.
		Cursor c = db.rawQuery(query, null);
		// カーソルの個数分ループ
		int rowcount = c.getCount();
		// An empty table adds nothing here, and the list then holds only the built-in entry.
		if(rowcount != 0){
			c.moveToFirst();
			for (int i = 0; i < rowcount; i++) {
				// Each row becomes a folder entry whose id is the rowid, which changeFolderName
				// later uses to update exactly this row.
				mListData.add(new CustomData(c.getInt(0),c.getString(1),null,null,true));
				c.moveToNext();
			}
		}
		//データベースを閉じる
		c.close();
		db.close();
	}
	/**
	 * フォルダーのデータ取得
	 */
	public void getDefaultBookmarks(){
		// The built-in entry has id 9999 and the standard label; that label is what the context
		// menu compares to skip it.
		mListData.add(new CustomData(9999,getString(R.string.bookmark_standard),null,null,true));		
	}
	/**
	 * フォルダーの位置を更新
	 */
	private void save(){
		// データベースを開く
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Each entry's number is its 1-based position, so the first item shown gets 1 and the
		// third gets 3; rows are matched by name, so the built-in entry only changes a row that
		// carries the same label.
		for(int i = 0;i < mListData.size();i++){
			CustomData data = mListData.get(i);
			// クエリの実行
			ContentValues values = new ContentValues();
			int number = i + 1;
			values.put("number",(AppUtil.convert(String.valueOf(number))));
			db.update("foldertable", values, "name=?",new String[]{data.getLabel()});
		}
		//データベースを閉じる
		db.close();		
	}
	private void changeFolderName(){
		final EditText editView = new EditText(this);
		editView.setText(mData.getLabel());
		// Prefills the current name and places the cursor after its last character.
		editView.setSelection(mData.getLabel().length());
		//テーマの設定
		ContextThemeWrapper cw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light);
		new AlertDialog.Builder(cw)
		.setTitle(getString(R.string.folder_change_name))
		.setView(editView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Empty input closes the dialog with no change; a name equal to any listed label,
				// including the built-in one and the folder's own current name, is rejected with a
				// toast.
				if(editView.getText().length() != 0){
					//フォルダー名の確認
					if(isExist(editView.getText().toString())){
						//キャンセルする
						Toast.makeText(BookmarkManageActivity.this,
								getString(R.string.bookmark_change_folder_error),
								Toast.LENGTH_LONG).show();
					}else{
						//foldertable変更
						ContentValues value1 = new ContentValues();
						value1.put("name", editView.getText().toString());
						SQLiteDatabase db = mHelper.getWritableDatabase();
						// Both updates run on one open database and finish before refresh reloads
						// the list.
						db.update("foldertable", value1,"rowid=?",new String[]{String.valueOf(mData.getId())});
						//bookmarktable変更
						ContentValues value2 = new ContentValues();
						value2.put("folder", editView.getText().toString());
						// Bookmarks are matched by folder name; mData still holds the old label
						// here because refresh runs only afterwards, which is what lets this
						// update find them.
						db.update("bookmarktable", value2,"folder=?",new String[]{String.valueOf(mData.getLabel())});
						//データベースを閉じる
						db.close();	
						//画面の更新
						refresh();
					}
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				// Search and back are consumed so they cannot dismiss the dialog; with touches
				// outside also ignored, only OK or Cancel close it.
				switch (keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
						result = true;
						break;
					case KeyEvent.KEYCODE_BACK:
						result = true;
						break;
				}
			    return result;
			}
		})
		.show()
		//他の所をタッチしても反応しない
		.setCanceledOnTouchOutside(false);
	}
	/**
	 * フォルダーの削除
	 */
	private void deleteFolder(){
		// The folder row and every bookmark filed under it are both matched by mData's label, not
		// by its id.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		//フォルダーの削除
		db.delete("foldertable", "name = ?", new String[]{mData.getLabel()});
		//フォルダーにあるブックマークの削除
		db.delete("bookmarktable", "folder = ?", new String[]{mData.getLabel()});
		// データベースを閉じる
		db.close();
	}
	/**
	 * データベースの確認
	 */
	private void checkFolderDB(){
		// Writes each foldertable row's name and number to the debug log.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		//クエリの実行
		String query = "select * from foldertable";
		Cursor c = db.rawQuery(query, null);
		//カーソルの個数分ループ
		int rowcount = c.getCount();
		if(rowcount != 0){
			c.moveToFirst();
			for (int i = 0; i < rowcount; i++) {
				// Index 1 is name and index 2 is number, following the column order of the table
				// definition.
				Log.d("BookmarkManageActivity","name = " + c.getString(1));
				Log.d("BookmarkManageActivity","number = " + c.getString(2));
				c.moveToNext();
			}
		}
		c.close();
		db.close();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the add action opens a dialog; every selection, handled or not, is reported as
		// consumed.
		switch (item.getItemId()) {
		case R.id.action_add:
			setNewFolder();
			break;
		default:
			break;
		}
		return true;
	}
	/**
	 * 新しいフォルダーを追加
	 */
	private void setNewFolder(){
		final EditText editView = new EditText(this);
		//テーマの設定
		ContextThemeWrapper cw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light);
		new AlertDialog.Builder(cw)
		.setTitle(getString(R.string.bookmark_new_folder_name))
		.setView(editView)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Same checks as rename: empty input does nothing, and a name matching any listed
				// label shows an error instead of inserting.
				if(editView.getText().length() != 0){
					//フォルダー名の確認
					if(isExist(editView.getText().toString())){
						//キャンセルする
						Toast.makeText(BookmarkManageActivity.this,
								getString(R.string.bookmark_new_folder_error),
								Toast.LENGTH_LONG).show();
					}else{
						//追加ボタンを押下時の処理
						ContentValues values = new ContentValues();
						values.put("name", editView.getText().toString());
						// A new folder is stored with number "9999" until the next save rewrites
						// numbers from list positions.
						values.put("number", "9999");
						SQLiteDatabase db = mHelper.getWritableDatabase();
						// Only the folder row is inserted; its rowid comes from the table's
						// autoincrement key.
						db.insert("foldertable", null, values);
						//データベースを閉じる
						db.close();	
						//画面の更新
						refresh();
					}
				}
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean result = false;
				switch (keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
						result = true;
						break;
					case KeyEvent.KEYCODE_BACK:
						result = true;
						break;
				}
			    return result;
			}
		})
		.show()
		.setCanceledOnTouchOutside(false);
	}
	/**
	 * 入力されたフォルダを探す
	 * @param folder 入力されたフォルダ名
	 * @return 見つかったらtrue,見つからなければfalse
	 */
	private boolean isExist(String folder){
		@SuppressWarnings("unchecked")
		ArrayAdapter<CustomData> adapter = (ArrayAdapter<CustomData>) mTouchListView.getAdapter();
		boolean result = false;
        // Linear scan over the adapter's items with exact, case-sensitive comparison, stopping at
        // the first match; an empty adapter yields false.
        for ( int i = 0; i < adapter.getCount(); i++ ){
            CustomData data = adapter.getItem(i);
            String name = data.getLabel();
            if(name.equals(folder)){
            	result = true;
            	break;
            }
        }
        return result;
	}
	/*******************************************************************************************
	 * Activity#onDestroy()
	 ******************************************************************************************/
	@Override
    public void onDestroy(){
        super.onDestroy();
        Intent intent = getIntent();
        Context mContext = getApplicationContext();
        SharedPreferences pref = 
        		AppUtil.getSharedPreferences(mContext);
        //Activity表示時にframeを表示するフラグ
        Boolean flg = pref.getBoolean
        		("activity_disp_flg",true);
        //起動時にサイズ変更のタイプ
    	String startupSize = pref.getString(
				"startup_size","continue");
		//前回表示されていたURL
        String lastUrl = pref.getString(
				"last_url","");
        //frame表示をする場合
        if(!flg && !startupSize.equals("home")){
        	// When activity_disp_flg is false and startup_size is not "home", MainService is asked
        	// to show its window, carrying this activity's launch intent as "intent_data" and the
        	// last URL, or an empty string if none was saved, as "back".
        	Intent Serviceintent = new Intent(mContext,
        			MainService.class);
        	Serviceintent.setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW");
            Serviceintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Serviceintent.putExtra("intent_data",intent);
            Serviceintent.putExtra("back", lastUrl);
        	mContext.startService(Serviceintent);
        }
        finish();
    }
}
