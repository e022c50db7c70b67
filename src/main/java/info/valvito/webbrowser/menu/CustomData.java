/*
 * Holds one list entry for the menu adapters: label, icon, url, id, folder and child flags, and a
 * type. The adapters read these fields to build rows. The constructors differ only in which fields
 * they set; any field they leave out stays null, false or 0.
 */
package info.valvito.webbrowser.menu;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class CustomData implements Serializable{

	private String label;
	/**
	 * An instance serialises only while this is null, because Drawable does not implement
	 * Serializable.
	 */
	private Drawable draw;
	private String url;
	private int id;
	/**
	 * The folder and child flags have no setters; only the five- and six-argument constructors set
	 * them.
	 */
	private boolean mFolderFlag	= false;
	private	boolean mChild	= false;
	/**
	 * Defaults to 0 and changes only through setType. CustomAdapter shows getDraw() as the icon
	 * when this is Define.TYPE_APP.
	 */
	private	int		mType;

	public CustomData(int id, String label , Drawable draw){
		setId(id);
		setLabel(label);
		setDraw(draw);
	}

	public CustomData(int id, String label , Drawable draw, String url){
		setId(id);
		setLabel(label);
		setDraw(draw);
		setUrl(url);
	}

	public CustomData(int id, String label , Drawable draw, String url, boolean fold){
		setId(id);
		setLabel(label);
		setDraw(draw);
		setUrl(url);
		mFolderFlag	= fold;
	}

	public CustomData(int id, String label , Drawable draw, String url, boolean fold, boolean child){
		setId(id);
		setLabel(label);
		setDraw(draw);
		setUrl(url);
		mFolderFlag	= fold;
		mChild	= child;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setDraw(Drawable draw) {
		this.draw = draw;
	}

	public Drawable getDraw() {
		return draw;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public boolean	isFolder()
	{
		return mFolderFlag;
	}
	
	public boolean	isChild()
	{
		return mChild;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}
}
