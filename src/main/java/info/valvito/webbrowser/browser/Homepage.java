/*
 * Builds the browser's home screen: a search box, a row of five tab labels and a ViewPager whose
 * pages are grids of bookmarks, news (Japanese locale only), chosen apps, flagged memos and recent
 * screen captures. setPager fills each page once, reading from the SQLite tables favoritetable and
 * apptable, a memo content provider and the external "capture" directory, and wraps each list in a
 * PageItem for HPPagerAdapter. Tab taps, swipes and the stored "last_hp_tab" key are kept in step;
 * outside the Japanese locale there is no news page, so tab indices and pager positions differ by
 * one from the app tab on, and setFocusFromTouch and setFocus convert between them. Browsing, new
 * tabs, deletions and favicon saving go to the WebViewActivity if it is non-null, else to the
 * WebWindow.
 */
package info.valvito.webbrowser.browser;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.valvito.webbrowser.AppUtil;
import info.valvito.webbrowser.DatabaseHelper;
import info.valvito.webbrowser.Define;
import info.valvito.webbrowser.R;
import info.valvito.webbrowser.WebViewActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class Homepage {
    public static final boolean DEBUG = false;
    public static final String TAG = "Homepage";

    /**
     * Shared by every loader, delete method and the icon saver to reach resources, storage, the
     * content resolver and system services.
     */
    Context mContext;
    LinearLayout mHomepageView;
    /**
     * The browsing view that search() makes visible when it hides the homepage.
     */
    View mView;
    DatabaseHelper mHelper;
    LinearLayout mTopLayout;
    WebViewActivity mWebViewActivity;
    WebWindow mWebWindow;
    /**
     * True while the top area is shown; the scale button flips it each time it toggles mTopLayout.
     */
    boolean mScaleFlag = true;

    /**
     * setCapture lists at most this many capture files, taken after sorting by name in descending
     * order.
     */
    public static final int CAPTURE_MAX_SIZE = 20;

    TextView mFavorite;
    TextView mNews;
    TextView mApp;
    TextView mMemo;
    TextView mCapture;

    ViewPager mPager;
    HPPagerAdapter mHPPagerAdapter;

    /**
     * Order matters: setHomepageListener assigns the five label fields and setPager assigns
     * mPager, and both must exist before the saved position is restored and highlighted.
     */
    public Homepage(Context context, View view, WebViewActivity activity, WebWindow window) {
        mContext = context;
        mWebViewActivity = activity;
        mWebWindow = window;
        mView = view;
        mHelper = new DatabaseHelper(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHomepageView = (LinearLayout) inflater.inflate(R.layout.homepage, null);

        setHomepageListener();
        setPager();

        SharedPreferences sp = AppUtil.getSharedPreferences(mContext);
        // The saved value is the pager position written by onPageSelected.
        int currentPosition = sp.getInt("last_hp_tab", 0);
        mPager.setCurrentItem(currentPosition);
        // Called directly so the label is highlighted even if the pager reports no page change, as
        // when the saved position is already the current item.
        setFocus(currentPosition);
    }

    /**
     * Wires the speech and search buttons, the five tab labels and the collapse button; setFocus
     * relies on the label fields assigned here.
     */
    private void setHomepageListener() {
        ImageView speech = (ImageView) mHomepageView.findViewById(R.id.speech);
        speech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebViewActivity.launchSpeech();
            }
        });
        // With no activity the button is hidden, so its listener, which calls mWebViewActivity,
        // cannot run.
        if (mWebViewActivity == null) {
            speech.setVisibility(View.GONE);
        }

        ImageButton search = (ImageButton) mHomepageView.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edit = (EditText) mHomepageView.findViewById(R.id.word);
                String text = edit.getText().toString();
                // An empty query does nothing, and the keyboard stays up.
                if (!text.equals("")) {
                    search(text);

                    // The token is null while the field is not attached to a window; then there is
                    // no keyboard to hide.
                    if (edit.getWindowToken() != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
                        inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

        mFavorite = (TextView) mHomepageView.findViewById(R.id.bookmark);
        mFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Labels always pass fixed tab indices 0 to 4; setFocusFromTouch turns them into
                // pager positions for the current locale.
                setFocusFromTouch(0);
            }
        });

        mNews = (TextView) mHomepageView.findViewById(R.id.news);
        mNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocusFromTouch(1);
            }
        });
        // Hidden under the same locale test that keeps setPager from adding the news page, so
        // labels and pages stay matched.
        if (!Locale.JAPAN.equals(Locale.getDefault())) {
            mNews.setVisibility(View.GONE);
        }

        mApp = (TextView) mHomepageView.findViewById(R.id.app);
        mApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocusFromTouch(2);
            }
        });

        mMemo = (TextView) mHomepageView.findViewById(R.id.valvito);
        mMemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocusFromTouch(3);
            }
        });

        mCapture = (TextView) mHomepageView.findViewById(R.id.capture);
        mCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFocusFromTouch(4);
            }
        });

        mTopLayout = (LinearLayout) mHomepageView.findViewById(R.id.hp_top);
        final ImageButton bt = (ImageButton) mHomepageView.findViewById(R.id.scale_updown);
        // Collapses or restores the top area and swaps the arrow icon to show which way the next
        // tap goes.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScaleFlag) {
                    mTopLayout.setVisibility(View.GONE);
                    bt.setImageResource(R.drawable.ic_find_previous_holo_dark_2);
                } else {
                    mTopLayout.setVisibility(View.VISIBLE);
                    bt.setImageResource(R.drawable.ic_find_previous_holo_dark);
                }
                mScaleFlag = !mScaleFlag;
            }
        });
    }

    /**
     * Hides the homepage and shows the browsing view before the query is handed on, activity
     * first, then window.
     */
    public void search(String text){
        mHomepageView.setVisibility(View.GONE);
        mView.setVisibility(View.VISIBLE);
        if (mWebViewActivity != null) {
            mWebViewActivity.goBrowsing(text);
        } else if (mWebWindow != null) {
            mWebWindow.goBrowsing(text);
        }
    }

    /**
     * Pages are added in tab order, so pager positions are bookmark 0, news 1, app 2, memo 3,
     * capture 4 in the Japanese locale, and bookmark 0, app 1, memo 2, capture 3 elsewhere; the
     * adapter is attached only after every item is added.
     */
    private void setPager() {
        mPager = (ViewPager) mHomepageView.findViewById(R.id.pager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Under the Japanese locale position 1 is the news page; this callback fires on
                // each scroll frame, so initNews can be called many times.
                if (position == 1) {
                    mHPPagerAdapter.initNews();
                }
            }

            @Override
            public void onPageSelected(int position) {
                SharedPreferences pref = AppUtil.getSharedPreferences(mContext);
                SharedPreferences.Editor editor = pref.edit();
                // The pager position is stored, not the tab index, and the constructor restores it
                // with setCurrentItem; commit writes synchronously.
                editor.putInt("last_hp_tab", position);
                editor.commit();

                setFocus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mHPPagerAdapter = new HPPagerAdapter(mContext, this);

        PageItem bookmark = new PageItem();
        bookmark.kind = 0;
        setBookmark(bookmark);
        mHPPagerAdapter.addItem(bookmark);

        if (Locale.JAPAN.equals(Locale.getDefault())) {
            PageItem news = new PageItem();
            news.kind = 1;
            setNews(news);
            mHPPagerAdapter.addItem(news);
        }

        PageItem app = new PageItem();
        app.kind = 2;
        setApp(app);
        mHPPagerAdapter.addItem(app);

        PageItem memo = new PageItem();
        memo.kind = 3;
        setMemo(memo);
        mHPPagerAdapter.addItem(memo);

        PageItem capture = new PageItem();
        capture.kind = 4;
        setCapture(capture);
        mHPPagerAdapter.addItem(capture);

        mPager.setAdapter(mHPPagerAdapter);
    }

    /**
     * Example outside the Japanese locale: the app label passes 2, which becomes pager position 1;
     * memo 3 becomes 2; capture 4 becomes 3; bookmark 0 stays 0.
     */
    private void setFocusFromTouch(int pageNumber) {
        // Outside the Japanese locale there is no news page, so later tabs shift down by one
        if (!Locale.JAPAN.equals(Locale.getDefault())) {
            if (pageNumber >= 1) {
                pageNumber--;
            }
        }
        // setFocus takes the pager position
        setFocus(pageNumber);
        mPager.setCurrentItem(pageNumber);
    }

    /**
     * Greys all five labels and then colours the one matching the tab index, so exactly one stays
     * blue; an index outside 0 to 4 leaves all grey. Example outside the Japanese locale: pager
     * position 2 becomes tab 3 and the memo label is coloured.
     */
    private void setFocus(int pageNumber) {
        // Map the pager position back to the tab index when the news page is absent
        if (!Locale.JAPAN.equals(Locale.getDefault())) {
            if (pageNumber >= 1) {
                pageNumber++;
            }
        }

        mFavorite.setTextColor(Color.rgb(220, 220, 220));
        mNews.setTextColor(Color.rgb(220, 220, 220));
        mApp.setTextColor(Color.rgb(220, 220, 220));
        mMemo.setTextColor(Color.rgb(220, 220, 220));
        mCapture.setTextColor(Color.rgb(220, 220, 220));

        switch (pageNumber) {
            case 0:
                mFavorite.setTextColor(Color.rgb(101, 160, 216));
                break;
            case 1:
                mNews.setTextColor(Color.rgb(101, 160, 216));
                break;
            case 2:
                mApp.setTextColor(Color.rgb(101, 160, 216));
                break;
            case 3:
                mMemo.setTextColor(Color.rgb(101, 160, 216));
                break;
            case 4:
                mCapture.setTextColor(Color.rgb(101, 160, 216));
                break;
            default:
                break;
        }
    }

    /**
     * The first cell is always the add button, with an empty label and null url and file, and the
     * stored bookmarks follow it.
     */
    private void setBookmark(PageItem page) {
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.favorite_add);
        GridData add = new GridData(bmp, "", null, null);
        ArrayList<GridData> partsList = new ArrayList<GridData>();
        partsList.add(add);

        setFavorite(partsList);

        page.setGridList(partsList);
    }

    /**
     * Reads column 1 as the label, 2 as the url and 3 as the icon file name; that name is kept as
     * the item's file so deleteDisplay can remove the icon later. A null name or an undecodable
     * file leaves the bitmap null, which is the state saveIcon looks for.
     */
    private void setFavorite(ArrayList<GridData> partsList) {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        String sql = "select * from favoritetable";
        Cursor c = db.rawQuery(sql, null);
        int rowcount = c.getCount();

        if (rowcount != 0) {
            c.moveToFirst();
            // The loop is driven by the row count, not by moveToNext's return value.
            for(int i = 1; i <= rowcount; i++) {
                Bitmap bmp = null;
                String icon = c.getString(3);
                if (icon != null) {
                    File file = mContext.getExternalFilesDir("icons");
                    // Without external storage (null) there is no icon file to read.
                    if (file != null) {
                        File savefile = new File (file.getPath(), icon);
                        bmp = BitmapFactory.decodeFile(savefile.getAbsolutePath());
                    }
                }

                GridData parts = new GridData(bmp, c.getString(1), c.getString(2), c.getString(3));
                partsList.add(parts);
                c.moveToNext();
            }
        }
        c.close();
        // The database is opened and closed on each call, as in every other method here that uses
        // mHelper.
        db.close();
    }

    /**
     * Leaves the news PageItem without a grid list; nothing is loaded for it here.
     */
    private void setNews(PageItem page) {

    }

    /**
     * Asks the memo provider for rows whose flag is 1, the flag deleteDisplay sets to 0 to hide a
     * memo, and gives every memo the same icon with its id kept for later delete or update.
     */
    private void setMemo(PageItem page) {
        Uri MEMO_CONTENT_URI = Uri.parse("content://info.valvito.memo.memoprovider/memo");
        String[] projection = new String[]{"_id", "name", "filename", "flag"};
        String selection = "flag = ?";
        String[] selectionArgs = {"1"};

        Cursor c = mContext.getContentResolver().query(MEMO_CONTENT_URI, projection, selection, selectionArgs, null);

        ArrayList<GridData> partsList = new ArrayList<GridData>();
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.valvito_memo);

        // A null cursor or no rows gives a single placeholder cell with id -1 and a label from
        // resources.
        if (c != null && c.getCount() != 0) {
            int rowcount = c.getCount();
            if (rowcount != 0) {
                c.moveToFirst();
                for(int i = 1; i <= rowcount; i++) {
                    int id = c.getInt(0);
                    String name = c.getString(1);
                    String file = c.getString(2);
                    GridData parts = new GridData(bmp, name, null, file, id);
                    partsList.add(parts);
                    c.moveToNext();
                }
            }
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
            GridData parts = new GridData(bmp, mContext.getString(R.string.homepage_memo), null, null, -1);
            partsList.add(parts);
        }

        page.setGridList(partsList);
    }

    /**
     * Without external storage the page gets no grid list at all; otherwise the names sort in
     * descending order so the highest-named captures come first.
     */
    private void setCapture(PageItem page) {
        ArrayList<GridData> partsList = new ArrayList<GridData>();
        File file = mContext.getExternalFilesDir("capture");
        if (file != null) {
            File[] fileList = file.listFiles();

            // Newest captures first
            Arrays.sort(fileList, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return f2.getName().compareTo(f1.getName());
                }
            });

            // i counts the items added, so the loop stops once CAPTURE_MAX_SIZE items are in the
            // list.
            int i = 0;
            for(File f : fileList) {
                if (i == CAPTURE_MAX_SIZE) {
                    break;
                }
                String name = f.getName();
                String label = getLabel(name);

                Bitmap bmp = null;
                try {
                    // A file that cannot be opened leaves a null bitmap, but the item is still
                    // added with its label.
                    bmp = loadBitmap(f.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The bare file name is stored so delete() can find it again in the "capture"
                // directory.
                GridData parts = new GridData(bmp, label, null, name);
                partsList.add(parts);
                i++;
            }

            page.setGridList(partsList);
        }
    }

    /**
     * Uses characters 2 to 11 of the name as two-digit year, month, day, hour and minute; for a
     * name of digits d0 to d11 the label is 'd2d3/d4d5/d6d7 d8d9:d10d11. Names shorter than 12
     * characters throw StringIndexOutOfBoundsException.
     */
    private String getLabel(String path) {
        String year = path.substring(2, 4);
        year = '\'' + year;
        String month = path.substring(4, 6);
        String day = path.substring(6, 8);
        String hour = path.substring(8, 10);
        String min = path.substring(10, 12);

        return year + "/" + month + "/" + day + " " + hour + ":" + min;
    }

    /**
     * Decodes in two passes: a bounds-only decode by path fills outWidth and outHeight without
     * pixels, then the buffered stream, still at its start, is decoded with the computed sample
     * size. A file that cannot be opened throws FileNotFoundException.
     */
    public Bitmap loadBitmap(String fileName) throws IOException {
        FileInputStream fileInput = null;
        BufferedInputStream bufInput = null;
        try {
            fileInput = new FileInputStream(fileName);
            bufInput = new BufferedInputStream(fileInput);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(fileName, options);

            int reqWidth = 100;
            int reqHeight = 100;
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(bufInput, null, options);
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) { }
            }
            if (bufInput != null) {
                try {
                    bufInput.close();
                } catch (IOException e) { }
            }
        }
    }

    /**
     * Returns a power of two that keeps both decoded sides at or above the requested size. Example
     * 1000x800 with 100x100: halves are 500 and 400; 500>100 and 400>100 gives 2, then 250 and 200
     * give 4, then 125>100 but 100 is not, so 4 is returned and the result is 250x200. If neither
     * side exceeds the request, 1 is returned.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Same layout as the bookmark page: an add cell first, then each app stored in apptable.
     */
    private void setApp(PageItem page) {
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.favorite_add);
        GridData add = new GridData(bmp, "", null, null);
        ArrayList<GridData> partsList = new ArrayList<GridData>();
        partsList.add(add);

        getSelectedApp(partsList);
        page.setGridList(partsList);
    }

    /**
     * Column 2 holds the package name, used both to fetch the icon and as the item's url, which
     * deleteDisplay matches against the package column.
     */
    private void getSelectedApp (ArrayList<GridData> partsList) {
        PackageManager pm = mContext.getPackageManager();
        SQLiteDatabase db = mHelper.getWritableDatabase();

        String sql = "select * from apptable";
        Cursor c = db.rawQuery(sql, null);
        int rowcount = c.getCount();

        if (rowcount != 0) {
            c.moveToFirst();
            for(int i = 1; i <= rowcount; i++) {
                Drawable draw = null;
                try {
                    // A package that is no longer installed throws NameNotFoundException, which
                    // leaves a null icon while the item is still listed.
                    draw = pm.getApplicationIcon(c.getString(2));
                } catch (PackageManager.NameNotFoundException e) { }
                Bitmap bmp = null;
                if (draw instanceof BitmapDrawable) {
                    bmp = ((BitmapDrawable)draw).getBitmap();
                } else if (draw != null) {
                    // An adaptive icon (Android 8 and later) is no BitmapDrawable: it is drawn into a bitmap.
                    bmp = AppUtil.drawToBitmap(draw);
                }
                GridData parts = new GridData(bmp, c.getString(1), c.getString(2), c.getString(3));
                partsList.add(parts);
                c.moveToNext();
            }
        }
        c.close();
        db.close();
    }

    public View getView() {
        return mHomepageView;
    }

    /**
     * Opens the item's url in the current tab of whichever host is set.
     */
    public void goBrowsing(GridData gridData) {
        if (mWebViewActivity != null) {
            mWebViewActivity.goBrowsing(gridData.getUrl());
        } else if (mWebWindow != null) {
            mWebWindow.goBrowsing(gridData.getUrl());
        }
    }

    /**
     * Creates a new tab with a fresh id, passing the current tab's id with it; only if addTab
     * returns true does it switch to the new tab and load the url there, otherwise nothing
     * changes.
     */
    public void goBrowsingNewTab(GridData gridData) {
        if (mWebViewActivity != null) {
            String tabId = mWebViewActivity.getTabID();
            if (mWebViewActivity.addTab(tabId, mWebViewActivity.getCurrentTabID(), gridData.getUrl(), null)) {
                mWebViewActivity.setCurrentTabID(tabId);
                mWebViewActivity.goBrowsing(gridData.getUrl());
            }
        } else if (mWebWindow != null) {
            String tabId = mWebWindow.getTabID();
            if (mWebWindow.addTab(tabId, mWebWindow.getCurrentTabID(), gridData.getUrl(), null)) {
                mWebWindow.setCurrentTabID(tabId);
                mWebWindow.goBrowsing(gridData.getUrl());
            }
        }
    }

    /**
     * kind here is a Define.TYPE_* code, not PageItem.kind: a memo or a capture. This
     * permanently removes the item, unlike deleteDisplay.
     */
    public void delete(GridData g, int kind) {
        switch (kind) {
            case Define.TYPE_VALVITO_MEMO: {
                // The memo id is appended to the provider URI, so the delete targets that single
                // row.
                Uri MEMO_URI = Uri.parse("content://info.valvito.memo.memoprovider/memo/" + g.getId());
                mContext.getContentResolver().delete(MEMO_URI, null, null);
                break;
            }
            case Define.TYPE_CAPTURE:
                // The capture file is deleted first, then its MediaStore row is removed by
                // matching its absolute path; with no path, because there was no name or no
                // storage, MediaStore is left alone.
                String path = deleteFile("capture", g.getFile());
                if (path != null) {
                    mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + " = ?",
                            new String[] { path });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes an item from the homepage only: a bookmark's row and icon file, an app's row by
     * package name, or, for a memo, a flag of 0 so setMemo's query no longer returns it. Other
     * kinds change nothing, though the database is still opened and closed.
     */
    public void deleteDisplay(GridData g, int kind) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (kind) {
            case Define.TYPE_BOOKMARK:
                db.delete("favoritetable","url = ?", new String[]{g.getUrl()});
                deleteFile("icons", g.getFile());
                break;
            case Define.TYPE_APP:
                db.delete("apptable", "package = ?", new String[]{g.getUrl()});
                break;
            case Define.TYPE_VALVITO_MEMO: {
                ContentValues values = new ContentValues();
                values.put("flag", 0);
                Uri MEMO_URI = Uri.parse("content://info.valvito.memo.memoprovider/memo/" + g.getId());
                mContext.getContentResolver().update(MEMO_URI, values, null, null);
                break;
            }
            default:
                break;
        }
        db.close();
    }

    /**
     * With a null name, or without external storage, nothing is deleted and null is returned.
     * Otherwise the path is returned whether or not the delete succeeded.
     */
    private String deleteFile(String dir, String name) {
        String path = null;
        if (name != null) {
            File file = mContext.getExternalFilesDir(dir);
            if (file != null) {
                File savefile = new File (file.getPath(), name);
                savefile.delete();
                path = savefile.getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * Stores a favicon for a bookmark that has none: the grid items are scanned for one with this
     * url and a null icon, and if several match the last is used. The PNG file is written off the
     * UI thread, and onPostExecute, on the UI thread, records its name in favoritetable and on the
     * item.
     */
    public void saveIcon(String urlStr, final Bitmap bmp) {
        // A null bitmap is ignored.
        if (bmp == null) {
            return;
        }
        if (mHomepageView != null) {
            GridView grid = (GridView) mHomepageView.findViewById(R.id.grid);
            // The grid may be absent from the homepage view, in which case nothing is saved.
            if (grid != null) {
                HPPartsAdapter adapter = (HPPartsAdapter) grid.getAdapter();
                boolean update = false;
                GridData target = null;
                for (int i = 0; i < adapter.getCount(); i++){
                    GridData g = adapter.getItem(i);
                    if (g.getUrl() != null && g.getUrl().equals(urlStr) && g.getIcon() == null) {
                        update = true;
                        target = g;
                    }
                }

                if (update) {
                    AsyncTask<GridData, Void, File> task = new AsyncTask<GridData, Void, File>() {
                        GridData mData;
                        @Override
                        protected File doInBackground(GridData... data) {
                            mData = data[0];
                            return saveImage(bmp);
                        }

                        protected void onPostExecute(File file) {
                            // A null file means no external storage or a failed write; the table
                            // and item stay unchanged.
                            if (file == null) {
                                return;
                            }
                            ContentValues values = new ContentValues();
                            values.put("file", file.getName());
                            SQLiteDatabase db = mHelper.getWritableDatabase();
                            // Every favoritetable row with this url gets the same file name.
                            db.update("favoritetable", values, "url=?", new String[] { urlStr });
                            db.close();
                            mData.setFile(file.getName());
                        }
                    };

                    task.execute(target);
                }
            }
        }
    }

    private File saveImage(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bArray = bos.toByteArray();
        File file = save(bArray);
        try {
            bos.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Writes the bytes to "icon_" plus AppUtil.getCurrentDate() plus ".png" in the "icons"
     * directory and returns that file, or null on failure.
     */
    public File save(byte[] data) {
        File file = mContext.getExternalFilesDir("icons");
        // Without external storage (null) nothing is saved, as on a write failure.
        if (file == null) {
            return null;
        }
        FileOutputStream fos = null;
        File savefile = null;
        String datestr = AppUtil.getCurrentDate();

        try {
            savefile = new File(file.getPath(), "icon_" + datestr + ".png");
            fos = new FileOutputStream(savefile);
            fos.write(data);
            fos.flush();
            // Closing inside the try means a failed write skips it, so the catch closes the stream
            // and returns null.
            fos.close();
        } catch (IOException e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e.printStackTrace();
                }
            }
            savefile = null;
        }
        return savefile;
    }

    /**
     * The event id is set before the post so the request carries it; the three remaining arguments
     * are sent as empty strings.
     */
    public void postLaunchAppInfo(String url) {
        if (mWebViewActivity != null) {
            mWebViewActivity.mHttpApi.setmEventId("H1");
            mWebViewActivity.mHttpApi.postBrowseHistory(url, "", "", "");
        } else if (mWebWindow != null) {
            mWebWindow.mHttpApi.setmEventId("H1");
            mWebWindow.mHttpApi.postBrowseHistory(url, "", "", "");
        }
    }

    /**
     * Passes the stop request to the pager adapter, doing nothing if it is null.
     */
    public void stopNews() {
        if (mHPPagerAdapter != null) {
            mHPPagerAdapter.stopNews();
        }
    }
}
