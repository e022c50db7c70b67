package info.valvito.webbrowser.browser;

import java.util.ArrayList;

/*
 * ホームページの1ページ分の情報
 */
public class PageItem {

	/** ページの種類 (0:お気に入り 1:ニュース 2:アプリ 3:メモ 4:キャプチャ) */
	public int kind;
	/** タブのタイトル */
	public String mTitle;
	/** ページに並べる項目 */
	public ArrayList<GridData> mGridList;

	public void setGridList(ArrayList<GridData> list) {
		mGridList = list;
	}
}
