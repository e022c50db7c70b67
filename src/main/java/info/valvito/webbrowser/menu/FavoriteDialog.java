/*
 * Shows a small floating popup that lists bookmark folders followed by the standard bookmarks, and
 * lets the user pick one to add to the home-screen grid. The constructor builds the dialog window
 * and fills mListData, which is also the live backing list of the CustomAdapter, so folder taps
 * that insert or remove rows keep list positions and data indexes in step. The expanded state of
 * each folder lives in mFolderMap, keyed by folder label. Once the "import_bookmark" preference is
 * set, the standard bookmarks come from the bookmarktable SQLite table. Before that, they come
 * from the platform Browser bookmarks provider and are copied into the table in the background.
 * show places the window, and each focus change clamps it to the screen again using the measured
 * content size.
 */
package info.valvito.webbrowser.menu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Browser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.BookmarkManageActivity;
import info.valvito.webbrowser.DatabaseHelper;
import info.valvito.webbrowser.R;
import info.valvito.webbrowser.browser.GridData;
import info.valvito.webbrowser.browser.HPPartsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The folder rows and standard bookmarks are read once in the constructor, while a folder's
 * contents are read again each time it opens; show or showAuto must be called to make the popup
 * visible.
 */
public class FavoriteDialog
{
    private final boolean DEBUG = false;
    /**
     * Values for the kiten argument of show, which stores it in mKiten; showAuto passes KITEN_LT.
     */
    public static final int KITEN_LT = 0;
    public static final int KITEN_RT = 1;
    public static final int KITEN_LB = 2;
    public static final int KITEN_RB = 3;

    public static interface OnClientListener
    {
        void onClick(View v, int id, Object data);

        void onDismiss();
    }

    private Context mContext;
    private LayoutInflater mInflater;

    private ListView mListView;

    private View mRootView;
    private View mContent;

    private WindowManager.LayoutParams mWindowParams;

    private int mKiten;
    /**
     * Last point given to show; onWindowFocusChanged clamps it again once the content has its real
     * size.
     */
    private Point mKitenPt = new Point();

    private MyDialog mDialog;

    /**
     * One list row. Folder rows carry only the folder name as label, bookmark rows carry a label
     * and a url, and a non-folder row whose id is -1 opens the bookmark manager instead of being
     * added.
     */
    private static class CustomData
    {

        public int getId()
        {
            return this.id;
        }

        public boolean isFolder()
        {
            return isFolder;
        }

        public String getLabel()
        {
            return label;
        }

        public String getTitle()
        {
            return title;
        }

        public String getUrl()
        {
            return url;
        }

        public boolean getStatus()
        {
            return status;
        }

        private int id;
        private String label;
        private String title;
        private String url;
        private boolean status;
        private boolean isFolder;

        /**
         * isFolder keeps its default of false here, so this form always makes a bookmark row.
         */
        public CustomData(int id, String label, String title, String url)
        {
            this.id = id;
            this.label = label;
            this.title = title;
            this.url = url;
            this.status = false;
        }

        public CustomData(int id, String label, String title, String url, boolean isFolder)
        {
            this.id = id;
            this.label = label;
            this.title = title;
            this.url = url;
            this.status = false;
            this.isFolder = isFolder;
        }

        public CustomData(int id, String label, String title, String url, boolean isFolder,
                boolean status)
        {
            this.id = id;
            this.label = label;
            this.title = title;
            this.url = url;
            this.status = status;
            this.isFolder = isFolder;
        }
    }

    /**
     * Passed to CustomAdapter as its backing list, so adapter.insert and adapter.remove change
     * this same list and an adapter position is always an index into it.
     */
    private ArrayList<CustomData> mListData = new ArrayList<CustomData>();
    /**
     * Filled only during the first import from the Browser provider; saveDefaultBookmarks later
     * copies it into bookmarktable on a background thread.
     */
    private ArrayList<CustomData> mStandardListData = new ArrayList<CustomData>();

    /**
     * Maps a folder label to its expanded flag; an absent label counts as closed, so two folders
     * with the same label share one state.
     */
    private HashMap<String, Boolean> mFolderMap = new HashMap<String, Boolean>();

    private CustomData mData;

    private class CustomAdapter extends ArrayAdapter<CustomData>
    {

        public CustomAdapter(Context context, int textViewId, ArrayList<CustomData> itemList)
        {
            super(context, textViewId, itemList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view;
            view = mInflater.inflate(R.layout.bookmark_list_item, null);

            // Transparent so the dialog's own background shows behind each row.
            view.setBackgroundColor(0x00000000);
            TextView labelText = (TextView) view.findViewById(R.id.labelText);
            mData = getItem(position);
            String text = mData.getLabel();
            labelText.setText(text);
            ImageView statusView = (ImageView) view.findViewById(R.id.statusView);
            // Folder labels are drawn in blue with an open or closed icon taken from mFolderMap; a
            // folder that has never been toggled shows as closed.
            if (mData.isFolder())
            {
                labelText.setTextColor(0xff2b2be4);
                if (mFolderMap.containsKey(mData.getLabel()))
                {
                    boolean status = mFolderMap.get(mData.getLabel());
                    if (!status)
                    {
                        statusView.setImageResource(R.drawable.folder_normal);
                    } else
                    {
                        statusView.setImageResource(R.drawable.folder_opened);
                    }
                } else
                {
                    statusView.setImageResource(R.drawable.folder_normal);
                }
            } else
            {
                // The id -1 row is blue like a folder, and INVISIBLE keeps the icon's space so its
                // label lines up with folder labels; ordinary bookmarks use GONE and lose that
                // space.
                if (mData.getId() == -1)
                {
                    labelText.setTextColor(0xff2b2be4);
                    statusView.setVisibility(View.INVISIBLE);
                }
                else{
                    labelText.setTextColor(0xff000000);
                    statusView.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * mHelper and mAdapter are set before init because init already reads the database through
     * mHelper.
     */
    public FavoriteDialog(Context context, HPPartsAdapter adapter)
    {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHelper = new DatabaseHelper(mContext);
        mAdapter = adapter;
        init();
    }

    // -------------------------------------------------------------------------
    // 初期化
    // -------------------------------------------------------------------------
    private void init()
    {

        // The window is set up before any content. FLAG_WATCH_OUTSIDE_TOUCH makes outside touches
        // reach MyDialog.onTouchEvent as ACTION_OUTSIDE, and FLAG_NOT_TOUCH_MODAL lets touches
        // outside the popup pass on to the windows behind it.
        mDialog = new MyDialog(mContext, R.style.Theme_CustomProgressDialog);
        final Window window = mDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        mWindowParams = window.getAttributes();
        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // This replaces the WRAP_CONTENT width set just above, so the window is 200 pixels wide.
        mWindowParams.width = 200;
        // Top-left gravity makes x and y plain pixel offsets from the screen's top-left corner,
        // which is what setWindowPos and calcPopupLocation produce.
        mWindowParams.gravity = (Gravity.LEFT | Gravity.TOP);
        mWindowParams.x = 0;
        mWindowParams.y = 0;
        mWindowParams.format = PixelFormat.TRANSLUCENT;
        if (!(mContext instanceof Activity)) {
            // Only a dialog shown from the service (the floating window) needs a system window type;
            // the full-screen browser's is a window of its activity and needs no overlay permission.
            mWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mWindowParams.dimAmount = 0.0f;
        window.setAttributes(mWindowParams);

        mRootView = mInflater.inflate(R.layout.bookmark_list_dialog, null);
        mDialog.setContentView(mRootView);

        // base_layout's size is used for clamping to the screen, and the setters cast its layout
        // params to FrameLayout.LayoutParams, so its parent must be a FrameLayout.
        mContent = mRootView.findViewById(R.id.base_layout);

        mListView = (ListView) mRootView.findViewById(R.id.listview);
        // Folder rows are added first and standard bookmarks after them, so folders sit at the top
        // of the list.
        getBookmarks();
        CustomAdapter customAdapater = new CustomAdapter(mContext, 0, mListData);
        mListView.setAdapter(customAdapater);

        mListView.setScrollingCacheEnabled(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The click position indexes mListData directly because it is the adapter's
                // backing list, and this includes rows inserted by an open folder.
                CustomData data = mListData.get(position);
                if (data.isFolder())
                {
                    // Passing the folder's position lets its bookmarks be inserted just below it
                    // and later removed from there.
                    readBookmarksFromFolder(data.getLabel(), position);
                }
                else
                {
                    int bid = data.getId();
                    if (bid == -1)
                    {
                        Intent intent_bm = new Intent(mContext, BookmarkManageActivity.class);
                        mContext.startActivity(intent_bm); 
                        dismiss();
                    }
                    else
                    {
                        // Any other bookmark row, including rows from an opened folder, is saved
                        // as a favorite and the popup closes.
                        addFavorite(data);
                        dismiss();
                    }
                }
            }
        });
        final BaseDialogLayout base = new BaseDialogLayout(mContext);
        base.setTitle(mRootView);
    }

    DatabaseHelper mHelper;
    HPPartsAdapter mAdapter;

    /**
     * Writes the row's label and url into favoritetable, then adds the same pair to the grid
     * adapter so the grid shows it without a reload; the database is closed after the single
     * insert.
     */
    public void addFavorite(CustomData data)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("title", data.getLabel());
        values.put("url", data.getUrl());
        db.insert("favoritetable", null, values);
        db.close();

        GridData grid = new GridData(null, data.getLabel(), data.getUrl(), null);
        mAdapter.add(grid);
    }

    private void readBookmarksFromFolder(String folder, int position)
    {

        // A folder counts as open only when its entry exists and is true; in every other case it
        // is opened.
        if (mFolderMap.containsKey(folder) && mFolderMap.get(folder))
        {
            closeFolder(folder, position);
        }
        else
        {
            openFolder(folder, position);
        }

    }

    /**
     * Inserts the folder's bookmarks right after the folder row, in their number order, reading
     * column 0 as the id, 1 as the label and 2 as the url. For a folder at position 3 with two
     * bookmarks, i runs over 1 and 2, so they land at positions 4 and 5.
     */
    private void openFolder(String folder, int position)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        String query = "select * from bookmarktable where folder = ? order by number";

        Cursor c = db.rawQuery(query, new String[] {folder});
        int rowcount = c.getCount();
        if (rowcount != 0)
        {
            CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
            c.moveToFirst();
            for (int i = 1; i <= rowcount; i++)
            {
                CustomData data = new CustomData(c.getInt(0), c.getString(1), null, c.getString(2),
                        false, true);
                adapter.insert(data, position + i);
                c.moveToNext();
            }

        }
        c.close();
        db.close();

        // The folder is marked open even when it has no bookmarks; the next tap then calls
        // closeFolder, which counts zero rows and removes nothing.
        mFolderMap.put(folder, true);
    }

    /**
     * Removes as many rows after the folder as the folder currently has in bookmarktable. This
     * matches what openFolder inserted only if the table has not changed in between.
     */
    private void closeFolder(String folder, int position)
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        String query = "select * from bookmarktable where folder = ?";
        Cursor c = db.rawQuery(query, new String[] {folder});

        int count = c.getCount();
        CustomAdapter adapter = (CustomAdapter) mListView.getAdapter();
        // 数分ボタンを削除する
        for (int i = 0; i < count; i++)
        {
            // Each removal shifts the next child up, so the row just after the folder is taken
            // every time; for a folder at 3 with two bookmarks, index 4 is removed twice.
            CustomData data = mListData.get(position + 1);
            adapter.remove(data);
        }

        c.close();
        db.close();

        mFolderMap.put(folder, false);
    }

    private void getBookmarks()
    {
        getOriginalBookmarkFolder();
        getDefaultBookmarks();
    }

    /**
     * Each folder row gets id 9999 and takes its label from column 1 of foldertable, in number
     * order.
     */
    private void getOriginalBookmarkFolder()
    {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        String query = "select * from foldertable order by number";
        Cursor c = db.rawQuery(query, null);

        int rowcount = c.getCount();

        if (rowcount != 0)
        {
            c.moveToFirst();
            for (int i = 0; i < rowcount; i++)
            {
                mListData.add(new CustomData(9999, c.getString(1), null, null, true));
                c.moveToNext();
            }
        }

        c.close();
        db.close();

    }

    /**
     * Runs only while "import_bookmark" is unset. A null cursor from the provider still sets the
     * flag, so the import is not tried again and no standard bookmarks are listed.
     */
    private void importDefaultBookmarks()
    {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(Browser.BOOKMARKS_URI,
                new String[] {Browser.BookmarkColumns.URL, Browser.BookmarkColumns.TITLE},
                "bookmark= 1", null, null);

        if (cursor == null)
        {
            SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("import_bookmark", true);
            edit.commit();
        }
        else
        {
            Toast.makeText(mContext, mContext.getString(R.string.bookmark_import),
                    Toast.LENGTH_LONG).show();
            int urlcolumn, titlecolumn;
            urlcolumn = cursor.getColumnIndex(Browser.BookmarkColumns.URL);
            titlecolumn = cursor.getColumnIndex(Browser.BookmarkColumns.TITLE);
            cursor.moveToFirst();
            int rowcount = cursor.getCount();
            // Rows are copied into mStandardListData with id 0, then appended to the list as one
            // block.
            if (rowcount > 0)
            {
                int count = 1;
                do
                {
                    String url = cursor.getString(urlcolumn);
                    String title = cursor.getString(titlecolumn);
                    mStandardListData.add(new CustomData(0, title, null, url));

                    count++;
                }
                while (cursor.moveToNext());
                mListData.addAll(mStandardListData);
            }
            else
            {
                Toast.makeText(mContext, mContext.getString(R.string.no_bookmark),
                        Toast.LENGTH_SHORT).show();

                // Close the dialog after a short delay when there is nothing to show
                final Handler mHandler = new Handler();
                // The Handler was created on the calling thread, which is the main thread when
                // called from the constructor, so the delayed dismiss runs there after the
                // 2-second sleep.
                new Thread(new Runnable(){
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        mHandler.post(new Runnable(){
                            public void run()
                            {
                                dismiss();
                            }
                        });
                    }
                }).start();
            }

            // Saving also runs for an empty result, and it is what sets the flag, so an empty
            // provider is not read again.
            cursor.close();
            saveDefaultBookmarks();
        }

    }

    /**
     * Copies the imported rows into bookmarktable under the bookmark_standard folder name, with
     * number 9999. The flag is set in onPostExecute, on the main thread and only after every
     * insert, so getDefaultBookmarks reads the table only once it is complete.
     */
    private void saveDefaultBookmarks()
    {

        AsyncTask task = new AsyncTask(){

            @Override
            protected Object doInBackground(Object... params)
            {
                // Its own helper: a folder tap meanwhile opens and closes mHelper's database on the
                // main thread, which would close this one too.
                SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
                Iterator<CustomData> it = mStandardListData.iterator();
                while (it.hasNext())
                {
                    ContentValues values = new ContentValues();
                    CustomData item = it.next();
                    values.put("name", item.getLabel());
                    values.put("url", item.getUrl());
                    values.put("folder",
                            mContext.getString(R.string.bookmark_standard));
                    values.put("number", 9999);
                    db.insert("bookmarktable", null, values);

                }
                db.close();

                return null;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("import_bookmark", true);
                edit.commit();
            }

        };
        task.execute();
    }

    /**
     * With the flag unset, the rows come from the provider import. With it set, they are the
     * bookmarktable rows whose folder is the bookmark_standard string, read with the id from
     * column 0, the label from 1 and the url from 2. Imported rows all share number 9999, so their
     * order among themselves is left to SQLite.
     */
    public void getDefaultBookmarks()
    {
        SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
        boolean isImport = pref.getBoolean("import_bookmark", false);
        if (!isImport)
        {
            importDefaultBookmarks();
        }
        else
        {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            String query = "select * from bookmarktable where folder = ? order by number";
            Cursor c = db.rawQuery(query,
                    new String[] {mContext.getString(R.string.bookmark_standard)});

            int rowcount = c.getCount();
            if (rowcount != 0)
            {
                c.moveToFirst();
                for (int i = 1; i <= rowcount; i++)
                {
                    CustomData data = new CustomData(c.getInt(0), c.getString(1), null,
                            c.getString(2), false);

                    mListData.add(data);

                    c.moveToNext();
                }

            }

            c.close();
            db.close();
        }

    }

    /**
     * Writes the name, url and folder columns of every bookmarktable row to the debug log.
     */
    private void checkDB()
    {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        String query;
        Cursor c;
        int rowcount;
        query = "select * from bookmarktable";
        c = db.rawQuery(query, null);
        rowcount = c.getCount();

        if (rowcount != 0)
        {
            c.moveToFirst();
            for (int i = 0; i < rowcount; i++)
            {
                Log.d("FavoriteDialog", "name = " + c.getString(1));
                Log.d("FavoriteDialog", "url = " + c.getString(2));
                Log.d("FavoriteDialog", "folder = " + c.getString(3));

                c.moveToNext();
            }
        }

        c.close();
        db.close();

    }

    /**
     * Clamps the point so content of its current measured size fits within the screen's right and
     * bottom edges; the left and top edges are not adjusted. Before layout, the width and height
     * are 0 and the point is returned unchanged.
     */
    private Point calcPopupLocation(int x, int y, int kiten)
    {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int[] pos = {x, y};
        int[] offsets = new int[2];
        offsets[0] = (int) (20 * dm.density);
        offsets[1] = (int) (30 * dm.density);

        int w = mContent.getWidth();
        int h = mContent.getHeight();

        Point pt = new Point(x, y);

        // Keep the popup inside the screen
        if (pt.x + w > dm.widthPixels)
        {
            // On a 1080-pixel-wide screen with 400-pixel-wide content and x of 800, 800 + 400
            // exceeds 1080, so x becomes 680.
            pt.x = dm.widthPixels - w;
        }
        if (pt.y + h > dm.heightPixels)
        {
            pt.y = dm.heightPixels - h;
        }

        return pt;
    }

    public void dismiss()
    {
        mDialog.dismiss();
    }

    /**
     * Returns the layout param value, which can be a negative constant such as WRAP_CONTENT or
     * MATCH_PARENT rather than a pixel size; the same holds for getContentWidth.
     */
    public int getContentHeight()
    {
        return mContent.getLayoutParams().height;
    }

    public int getContentWidth()
    {
        return mContent.getLayoutParams().width;

    }

    public int getWindowX()
    {
        return mWindowParams.x;
    }

    public int getWindowY()
    {
        return mWindowParams.y;
    }

    public boolean isShowing()
    {
        return mDialog.isShowing();
    }

    /**
     * Changes only the content size; the window keeps its position until setWindowPos is called.
     */
    public void setContentHeight(int height)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContent.getLayoutParams();
        params.height = height;
        mContent.setLayoutParams(params);
    }

    public void setContentSize(int w, int h)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContent.getLayoutParams();
        params.width = w;
        params.height = h;
        mContent.setLayoutParams(params);
    }

    public void setContentWidth(int width)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContent.getLayoutParams();
        params.width = width;
        mContent.setLayoutParams(params);
    }

    /**
     * Stores the position and applies it to the window at once; because the value is kept in
     * mWindowParams, it also applies when the dialog is shown later.
     */
    public void setWindowPos(int x, int y)
    {
        mWindowParams.x = x;
        mWindowParams.y = y;
        updateWindow();
    }

    /**
     * The point is recorded before showing so onWindowFocusChanged can clamp it again once the
     * content is measured.
     */
    public void show(Point pt, int kiten)
    {
        mKiten = kiten;
        mKitenPt.set(pt.x, pt.y);
        setWindowPos(pt.x, pt.y);
        mDialog.show();
    }

    /**
     * Centres a 300 by 270 dp box. At density 2 on a 1080 by 1920 screen, x is (1080 - 600) / 2 =
     * 240 and y is (1920 - 540) / 2 = 690.
     */
    public void showAuto(View v)
    {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        Point pt = new Point();
        pt.set((int) ((dm.widthPixels - 300 * dm.density) / 2),
                (int) ((dm.heightPixels - 270 * dm.density) / 2));
        show(pt, KITEN_LT);
    }

    public void updateWindow()
    {
        mDialog.getWindow().setAttributes(mWindowParams);
    }

    /**
     * Dialog that closes on the back key and on any touch outside it.
     */
    class MyDialog extends Dialog
    {
        public MyDialog(Context context, int theme)
        {
            super(context, theme);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event)
        {
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev)
        {
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public void onBackPressed()
        {
            dismiss();
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            return super.onContextItemSelected(item);
        }

        @Override
        public void onContextMenuClosed(Menu menu)
        {
            super.onContextMenuClosed(menu);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            super.onCreateContextMenu(menu, v, menuInfo);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item)
        {
            return super.onMenuItemSelected(featureId, item);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.FROYO)
        public boolean onTouchEvent(MotionEvent event)
        {
            // Close the dialog when touched outside of it
            if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE)
            {
                // Returning true marks the outside touch as handled by this dialog.
                dismiss();
                return true;
            }

            return super.onTouchEvent(event);
        }

        /**
         * Runs both when focus is gained and when it is lost. By the time the window first gains
         * focus, its content has been laid out, so calcPopupLocation sees real sizes and can pull
         * the popup back on screen.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus)
        {
            super.onWindowFocusChanged(hasFocus);
            Point pt = calcPopupLocation(mKitenPt.x, mKitenPt.y, mKiten);
            setWindowPos(pt.x, pt.y);
        }
    }

}
