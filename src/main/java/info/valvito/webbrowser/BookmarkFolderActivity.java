/*
 * Lists the bookmarks of one folder, named by the intent's "name" extra, in a TouchListView whose
 * rows can be dragged into a new order. readBookmarks loads rows from bookmarktable through a
 * CustomAdapter built over mListData. A long press stores the row in mData, and the rename, move
 * and delete actions each change that row by rowid and then call refresh(). refresh() clears the
 * lists and runs setLayout again, which builds a new adapter and reloads from the database. Drags
 * only reorder the adapter in memory; onPause calls save(), which writes the shown order back to
 * the number column.
 */
package info.valvito.webbrowser;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import info.valvito.webbrowser.menu.CustomAdapter;
import info.valvito.webbrowser.menu.CustomData;
import info.valvito.webbrowser.tlv.TouchListView;

import java.util.ArrayList;

/**
 * ブックマークフォルダ表示画面。<br>
 * 
 * 
 */
public class BookmarkFolderActivity extends ActionBarActivity {

	/** DEBUG **/
	private final boolean DEBUG = false;

	/** TouchListView **/
	private TouchListView mTouchListView;

	/** DatabaseHelper **/
	private DatabaseHelper mHelper;

	/** リストのアダプター **/
	private CustomAdapter adapter = null;

	/** フォルダ名 **/
	private String mFolderName;

	/** Adapter Data **/
	private CustomData mData;
	/**
	 * The CustomAdapter is built over this list. The context menu and save() read rows from it by
	 * position, while rows are added and moved through the adapter.
	 */
	private ArrayList<CustomData> mListData = new ArrayList<CustomData>();

	/** フォルダリスト **/
	private ArrayList<String> mFolderList = new ArrayList<String>();
	/**
	 * Index chosen in the move dialog; it indexes mFolderList, which the dialog's items array
	 * mirrors.
	 */
	private int mIdx;

	/** 順序変更を行ったかどうかのフラグ **/
	private boolean mChangeFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark_folder);

		// フォルダ名
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getExtras() must be non-null and carry "name"; the folder name is used both as the title
		// and as the query filter.
		mFolderName = extras.getString("name");
		setTitle(mFolderName);

		// データベースヘルパーの生成
		mHelper = new DatabaseHelper(this);

		// 画面設定
		setLayout();
	}

	/**
	 * ブックマークの読込み
	 */
	private void readBookmarks() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// カーソルの作成
		String query = "select * from bookmarktable where folder = ? order by number";
		String[] selectionArgs = { mFolderName };
		// The folder name is bound as a parameter, so any characters in it are matched literally,
		// and rows come back in number order.
		Cursor c = db.rawQuery(query, selectionArgs);
		// 登録データの保有数を取得
		int rowcount = c.getCount();
		if (rowcount != 0) {
			// CustomAdapter作成
			CustomAdapter adapter = (CustomAdapter) mTouchListView.getAdapter();

			// カーソルを先頭に設定
			c.moveToFirst();
			CustomData data;
			// The loop counter only counts rows; the cursor's position drives the reads.
			for (int i = 1; i <= rowcount; i++ ) {
				// CustomAdapterにデータ設定
				data = new CustomData(c.getInt(0), // id
						c.getString(1), // name
						null,
						c.getString(2), // url
						false,
						true);
				adapter.add(data);
				c.moveToNext();
			}
		}
		// カーソルを閉じる
		c.close();
		// データベースを閉じる
		db.close();
	}

	/**
	 * 画面設定
	 */
	private void setLayout() {

		mTouchListView = (TouchListView) findViewById(android.R.id.list);
		// A new adapter is built on each call, including each refresh, so it must start from the
		// cleared mListData.
		adapter = new CustomAdapter(this, 0, mListData, 1);
		mTouchListView.setAdapter(adapter);
		mTouchListView.setDropListener(onDrop);
		mTouchListView.setRemoveListener(onRemove);

		mTouchListView.setScrollingCacheEnabled(false);

		// 長押しメニューの作成
		mTouchListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			// long clickMenu
			private ContextMenu mLongClickMenu;
			private View mView;

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {

				// メニューの参照をクラスフィールドに保存しておく。
				mLongClickMenu = menu;
				mView = v;

				// view, contextMenuInfo infoを使えば特定のアイテムの処理ができる。
				AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) info;

				// mData keeps the long-pressed row after the menu closes; the click handlers below
				// read it, and it changes only when the next menu is built.
				mData = mListData.get(adapterInfo.position);

				// ヘッダの設定
				menu.setHeaderTitle(mData.getLabel());

				// All three items share order 0, so they show in the order added: rename, move,
				// delete. The ids do not set the order.
				menu.add(10, 10, 0, getString(R.string.bookmark_change_name)) // change name
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								changeBookmarkName();
								return true;
							}
						});
				menu.add(10, 30, 0, getString(R.string.bookmark_move_folder)) // move folder
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								moveToFolder();
								return true;
							}
						});
				menu.add(10, 20, 0, getString(R.string.delete)) // delete bookmark
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {

								// Delete acts at once, with no confirmation, and then reloads the
								// list.
								deleteOriginalBookmark();
								Toast.makeText(
										BookmarkFolderActivity.this,
										getString(R.string.bookmark_delete_completed),
										Toast.LENGTH_SHORT).show();
								refresh();
								return true;
							}
						});

			} // onCreateContextMenu
		}); // setOnCreateContextMenuListener

		// ブックマークフォルダの読込み
		readBookmarks();
	}
	
	// ----------------------------------------------------------
	
	/**
	 * ブックマーク名の変更処理
	 */
	private void changeBookmarkName() {

		// EditText
		final EditText editView = new EditText(BookmarkFolderActivity.this);
		editView.setText(mData.getLabel());
		editView.setSelection(mData.getLabel().length());

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light))
				.setTitle(R.string.bookmark_change_name)
				.setView(editView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 文字が未入力の場合
						if (editView.getText().length() == 0) {
							return;
						}

						// データベースの名前を更新する
						ContentValues values = new ContentValues();
						values.put("name", editView.getText().toString());

						SQLiteDatabase db = mHelper.getWritableDatabase();
						// Only the name column changes; the folder and order stay the same.
						db.update("bookmarktable", values, "rowid=?",
								new String[] { String.valueOf(mData.getId()) });
						db.close();

						// リフレッシュ
						refresh();

					} // onClick(PositiveButton)
				}) // OnClickListener(PositiveButton)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						/* cancel処理 */
					}
				}) // OnClickListener(NegativeButton)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

						boolean result = false;
						// Back and search are consumed, and touches outside are ignored further
						// down, so only OK or Cancel closes the dialog.
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_SEARCH:
							result = true;
							break;
						default:
							result = false;
							break;
						}
						return result;
					}
				});
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	// ----------------------------------------------------------
	
	/**
	 * ブックマーク移動ダイアログ
	 */
	private void moveToFolder() {

		// リスト(フォルダリスト)の作成
		mFolderList.clear();
		getFolderList();
		String[] items = mFolderList.toArray(new String[0]);

		// 初期選択位置に合わせる
		mIdx = 0;

		// ダイアログ生成
		new AlertDialog.Builder(this).setTitle(getString(R.string.bookmark_choice_folder))
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mIdx = which;
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Moving to the current folder is allowed; the row stays listed with its
						// new number until save() renumbers it.
						doMove(mFolderList.get(mIdx));
						// リフレッシュ
						refresh();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/* cancel処理 */
					}
				}).show();
	}

	/**
	 * フォルダリストの入手
	 */
	private void getFolderList() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// カーソルの作成
		String query = "select * from foldertable order by number";
		Cursor c = db.rawQuery(query, null);
		// 登録データの保有数を取得
		int rowcount = c.getCount();
		if (rowcount != 0) {
			// カーソルを先頭に設定
			c.moveToFirst();
			for (int i = 0; i < rowcount; i++ ) {
				mFolderList.add(c.getString(1));
				c.moveToNext();
			}
		}
		// カーソルを閉じる
		c.close();
		// データベースを閉じる
		db.close();
		// 既定のフォルダを追加
		mFolderList.add(getString(R.string.bookmark_standard));
	}

	/**
	 * フォルダの移動処理。
	 * 
	 * @param folder
	 */
	private void doMove(String folder) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("folder", folder);
		// The number is replaced together with the folder; for the same folder, readBookmarks
		// orders rows by this column.
		values.put("number", 9999);
		db.update("bookmarktable", values, "rowid=?",
				new String[] { String.valueOf(mData.getId()) });
		db.close();
	}

	// ----------------------------------------------------------

	/**
	 * ブックマークの削除処理
	 */
	private void deleteOriginalBookmark() {

		SQLiteDatabase db = mHelper.getWritableDatabase();
		String id = String.valueOf(mData.getId());
		// Removes only the bookmarktable row; nothing in this method touches the platform Browser
		// provider.
		db.delete("bookmarktable", "rowid = ?", new String[] { id });
		db.close();
	}

	// ----------------------------------------------------------

	/**
	 * 画面リフレッシュ
	 */
	private void refresh() {
		// データの破棄
		mListData.clear();
		mFolderList.clear();
		// 画面設定
		setLayout();
	}

	// ----------------------------------------------------------

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.support.v7.app.ActionBarActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		save(); // 現在の順序を保存する
	}

	// ----------------------------------------------------------

	/**
	 * ブックマークの順序を保存する。<br>
	 * Noエントリは表示順の連番で再設定される。
	 */
	private void save() {

		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Every listed row is rewritten, whether or not a drag happened. For example, the third
		// shown row gets AppUtil.convert("3").
		for (int i = 0; i < mListData.size(); i++ ) {
			CustomData data = mListData.get(i);
			ContentValues values = new ContentValues();

			String num = String.valueOf(i + 1);
			// The sequence number is turned into a string and passed through AppUtil.convert
			// before it is stored.
			String number = AppUtil.convert(num);

			values.put("number", number); // 順序のみの変更
			db.update("bookmarktable", values, "rowid=?",
					new String[] { String.valueOf(data.getId()) });
		}
		db.close();
	}

	// ----------------------------------------------------------

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {

			// The item is taken out and then inserted at the target index, which counts from after
			// the removal. For example, a drop from 0 to 2 in [A, B, C] gives [B, C] and then [B,
			// C, A].
			CustomData item = adapter.getItem(from);

			adapter.remove(item);
			adapter.insert(item, to);

			// 順序変更フラグの設定
			mChangeFlag = true;
		}
	};

	// ----------------------------------------------------------

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		// A swipe-to-remove gesture leaves both the list and the database unchanged; bookmarks are
		// deleted only through the context menu.
		@Override
		public void remove(int which) {
			/* Do nothing */
		}
	};

	// ----------------------------------------------------------

	/**
	 * 保存済みデータのチェック
	 */
	private void checkDB() {

		// データベース生成
		SQLiteDatabase db = mHelper.getWritableDatabase();

		// カーソルの作成
		String query = "select * from bookmarktable where folder = ? order by number";
		String[] selectionArgs = { mFolderName };
		Cursor c = db.rawQuery(query, selectionArgs);
		// 登録データの保有数を取得
		int rowcount = c.getCount();
		if (rowcount != 0) {
			// カーソルを先頭に設定
			c.moveToFirst();
			for (int i = 0; i < rowcount; i++ ) {
				// 表示
				Log.d("BookmarkFolderActivity", "name = " + c.getString(1));
				Log.d("BookmarkFolderActivity", "url = " + c.getString(2));
				Log.d("BookmarkFolderActivity", "folder = " + c.getString(3));
				Log.d("BookmarkFolderActivity", "number = " + c.getString(5));
				c.moveToNext();
			}
		}
		// カーソルを閉じる
		c.close();
		// データベースを閉じる
		db.close();
	}

	// ----------------------------------------------------------

}
