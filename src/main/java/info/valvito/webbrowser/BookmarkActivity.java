/*
 * Dialog activity that saves the current page as a bookmark. setLayout fills the name and URL
 * fields from the intent extras and builds the destination spinner: the default bookmark label,
 * then folders from foldertable, then the new-folder entry. Picking the new-folder entry opens
 * setNewFolder's naming dialog, which puts an accepted name at the top of the list and inserts it
 * into foldertable. OK runs addBookmark, which writes either to the platform Browser provider or
 * to bookmarktable. Pausing for any reason ends in finish(), and in window mode it first starts
 * MainService.
 */
package info.valvito.webbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * ブックマーク追加専用ActivityDialog。<br>
 * 
 * <ol>
 * <li>追加先の選択 -- 既定のブックマーク、登録済みフォルダ、新規フォルダから選択する。</li>
 * <li>新規フォルダの作成 -- リストの最終行で「新規フォルダ」選択時にフォルダ名を入力できるようになる。<br>
 * 正しく入力された場合はリストに追加され、対象のアイテムを選択した状態となる。</li>
 * <li>ブックマークの登録 -- 新規登録は現在のページのもののみ。URLの編集を行うことも可能。</li>
 * </ol>
 * 
 */
public class BookmarkActivity extends Activity {

	/** Log. **/
	private final boolean DEBUG = false;

	/** ControllButton **/
	private Button mOkBtn;
	private Button mCancelBtn;

	/** SpinnerObject **/
	private Spinner mSpinner;

	/** EditText **/
	private EditText mNameEdit;
	private EditText mUrlEdit;

	/** Database **/
	DatabaseHelper mHelper = new DatabaseHelper(BookmarkActivity.this);

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark);

		// 画面レイアウト設定
		setLayout();
	}

	/**
	 * 画面レイアウト設定
	 */
	private void setLayout() {

		// Intent
		Intent intent = getIntent();
		// The starting intent must carry extras with a "name" string; a missing name is null and
		// throws at the length() call below.
		Bundle bundle = intent.getExtras();
		String name = bundle.getString("name");
		String url = bundle.getString("url");

		// EditText
		mNameEdit = (EditText) findViewById(R.id.editName);
		mNameEdit.setText(name);
		// Puts the caret after the last character of the prefilled name.
		mNameEdit.setSelection(name.length());

		mUrlEdit = (EditText) findViewById(R.id.editUrl);
		mUrlEdit.setText(url);

		// Spinner
		mSpinner = (Spinner) findViewById(R.id.save_to);

		// ArrayAdapterの作成
		ArrayAdapter<String> adapter = null;
		// A null adapter makes setAdapter build a new one; this local stays null, because the new
		// adapter reaches the spinner only through mSpinner.setAdapter.
		setAdapter(adapter, null);

		// リスナー設定
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Spinner spinner = (Spinner) parent;
				String str = spinner.getSelectedItem().toString();

				// "新規フォルダ"の選択時に各種設定を行う。
				if (str.equals(getString(R.string.bookmark_new_folder))) {
					setNewFolder();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// ControllButton(OK)
		mOkBtn = (Button) findViewById(R.id.ok);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// addBookmark runs before finish() so it can still read the spinner and both text
				// fields.
				addBookmark();
				finish();
			}
		});

		// ControllButton(CANCEL)
		mCancelBtn = (Button) findViewById(R.id.cancel);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// テーマ、背景色の変更
		BaseActivityLayout layout = new BaseActivityLayout(this);
		ImageView imageView1 = (ImageView) findViewById(R.id.title_img1);
		ImageView imageView2 = (ImageView) findViewById(R.id.title_img2);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.title);
		layout.setTitle(linearLayout, imageView1, imageView2);
	}

	/**
	 * ブックマークの追加先ドロップダウンリストの作成
	 * 
	 * @param adapter
	 * @param name
	 */
	private void setAdapter(ArrayAdapter<String> adapter, String name) {

		// アダプターがなければ作成する
		if (adapter == null) {
			// First build: the list becomes default label, stored folders, new-folder entry.
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		} else {
			// Rebuild after a folder is named: the new name goes first, so the caller's
			// setSelection(0) picks it. The database insert happens after this call, so the name
			// is not read back from foldertable a second time.
			adapter.clear();
			adapter.add(name); // 新規フォルダの先頭に追加
		}

		// 既定の"ブックマーク"を追加
		adapter.add(getString(R.string.bookmark_standard));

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
				// Column 1 of foldertable is taken as the folder's display name.
				adapter.add(c.getString(1));
				c.moveToNext();
			}
		}
		// カーソルを閉じる
		c.close();
		// データベースを閉じる
		db.close();

		// "新規フォルダの作成"は末尾に追加
		adapter.add(getString(R.string.bookmark_new_folder));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
	}

	/**
	 * ブックマークの追加先フォルダの追加処理
	 */
	private void setNewFolder() {

		// EditText
		final EditText editView = new EditText(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light))
				.setTitle(getString(R.string.bookmark_new_folder_name))
				.setView(editView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 文字が未入力の場合
						if (editView.getText().length() == 0) {
							// Every exit from this dialog sets position 0, so the spinner never
							// stays on the new-folder entry.
							mSpinner.setSelection(0); // 既定を選択
							return;
						}
						// 既に存在している場合
						if (isExist(editView.getText().toString())) {
							Toast.makeText(BookmarkActivity.this,
									getString(R.string.bookmark_new_folder_error),
									Toast.LENGTH_LONG).show();
							mSpinner.setSelection(0); // 既定を選択
							return;
						}
						// ArrayAdapter
						@SuppressWarnings("unchecked")
						ArrayAdapter<String> adapter = (ArrayAdapter<String>) mSpinner.getAdapter();
						// Reuses the spinner's current adapter, which takes the else branch in
						// setAdapter.
						setAdapter(adapter, editView.getText().toString());
						mSpinner.setSelection(0); // 先頭を選択

						// 追加完了後にデータベースに追加する
						ContentValues values = new ContentValues();
						values.put("name", editView.getText().toString());
						values.put("number", "9999");
						SQLiteDatabase db = mHelper.getWritableDatabase();
						db.insert("foldertable", null, values);
						db.close();
					} // onClick(PositiveButton)
				}) // OnClickListener(PositiveButton)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mSpinner.setSelection(0); // 既定を選択
					}
				}) // OnClickListener(NegativeButton)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

						boolean result = false;

						// Back and search are consumed, and touches outside are ignored further
						// down, so only OK or Cancel can close the dialog, and each of them resets
						// the spinner.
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

				}); // OnKeyListener
		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 入力されたフォルダ名が既に存在しているかを判定する。
	 * 
	 * @param folder
	 * @return falseの場合は存在しない、trueの場合は存在している
	 */
	private boolean isExist(String folder) {
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) mSpinner.getAdapter();
		// Exact, case-sensitive comparison against each label, including the fixed first and last
		// entries.
		String name;
		for (int i = 0; i < adapter.getCount(); i++ ) {
			name = adapter.getItem(i);
			if (name.equals(folder)) {
				return true;
			}
		}
		return false;
	}

	// ----------------------------------------------------------

	/**
	 * ブックマーク登録アクション
	 */
	private void addBookmark() {

		// The spinner only holds Strings, so the cast holds.
		String folder = (String) mSpinner.getSelectedItem();

		// ColumnName : bookmark = 1 : bookmark
		if (folder.equals(getString(R.string.bookmark_standard))) {

			// ブックマーク取込完了フラグの取得
			SharedPreferences preferences = AppUtil.getSharedPreferences(this);
			// The "import_bookmark" flag is false until it is saved, so a fresh install writes
			// default bookmarks to the Browser provider.
			boolean isImport = preferences.getBoolean("import_bookmark", false);
			// 取込済みの場合は独自のブックマーク処理を行う
			if (isImport) {
				addMyBookmark(folder);
			} else {
				addDefaultBookmark();
			}
		} else {
			addMyBookmark(folder);
		}
		Toast.makeText(BookmarkActivity.this, getString(R.string.bookmark_add_completed),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * 既定のブックマーク追加<br>
	 * (ブックマーク取込処理未完了時)
	 */
	private void addDefaultBookmark() {

		ContentValues values = new ContentValues();
		// BOOKMARK set to "1" marks the row as a bookmark, not a history entry, in the Browser
		// provider.
		values.put(Browser.BookmarkColumns.BOOKMARK, "1");
		values.put(Browser.BookmarkColumns.URL, mUrlEdit.getText().toString());
		values.put(Browser.BookmarkColumns.TITLE, mNameEdit.getText().toString());
		getContentResolver().insert(Browser.BOOKMARKS_URI, values);
	}

	/**
	 * 独自のブックマーク追加処理(自作DB)<br>
	 * 
	 * @param folder
	 */
	private void addMyBookmark(String folder) {

		ContentValues values = new ContentValues();
		values.put("name", mNameEdit.getText().toString()); // 編集可
		values.put("url", mUrlEdit.getText().toString()); // 編集可
		// The folder column stores the display label, which is how BookmarkFolderActivity later
		// selects rows by folder name.
		values.put("folder", folder);

		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.insert("bookmarktable", null, values);
		db.close();
	}

	/**
	 * 保存済みデータのチェック
	 */
	private void checkDB() {

		// データベース生成
		SQLiteDatabase db = mHelper.getWritableDatabase();

		// カーソルの作成
		String query = "select * from bookmarktable";
		Cursor c = db.rawQuery(query, null);
		// 登録データの保有数を取得
		int rowcount = c.getCount();
		if (rowcount != 0) {
			// カーソルを先頭に設定
			c.moveToFirst();
			for (int i = 0; i < rowcount; i++ ) {
				// 表示
				Log.d("BookmarkActivity", "name = " + c.getString(1));
				Log.d("BookmarkActivity", "url = " + c.getString(2));
				Log.d("BookmarkActivity", "folder = " + c.getString(3));
				c.moveToNext();
			}
		}
		// カーソルを閉じる
		c.close();
		// データベースを閉じる
		db.close();

	}

	// ----------------------------------------------------------

	@Override
	public void onPause() {
		// finish() from the OK and Cancel buttons also leads here, so this branch runs on every
		// exit, not only when the user switches away.
		super.onPause();

		Intent intent = getIntent();
		Context mContext = getApplicationContext();
		SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
		// SharedPreferencesから起動方法を取得
		Boolean flg = pref.getBoolean("activity_disp_flg", true);
		// SharedPreferencesからスタート画面を取得
		String startupSize = pref.getString("startup_size", "continue");
		// SharedPreferencesから前回のURLを取得
		String lastUrl = pref.getString("last_url", "");

		// The service is started only when "activity_disp_flg" is false and the start screen is
		// not "home"; missing keys default to true and "continue".
		if (flg || startupSize.equals("home")) {
			// Activity起動
		} else {
			// ウィンドウ表示での起動時
			Intent mainServiceIntent = new Intent(mContext, MainService.class);
			mainServiceIntent.setAction("info.valvito.webbrowser.ACTION_SHOW_WINDOW");
			mainServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The intent that started this activity is forwarded whole, and the last saved URL
			// goes under "back".
			mainServiceIntent.putExtra("intent_data", intent);
			// 前回のURL
			mainServiceIntent.putExtra("back", lastUrl);

			// Serviceの起動
			mContext.startService(mainServiceIntent);
		}
		// Ending here means the dialog never resumes after it loses the foreground.
		finish();
	}

	// ----------------------------------------------------------

}
