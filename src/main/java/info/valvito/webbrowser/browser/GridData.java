/*
 * Holds the data for one grid tile: icon bitmap or image URL, title, URL, file name, id and time.
 * Each constructor fills a different subset, and only the file name can change afterwards.
 */
package info.valvito.webbrowser.browser;

import android.graphics.Bitmap;

public class GridData {
	   private Bitmap mIcon;
	   private String mImageUrl;
	   private String mTitle;
	   private String mUrl;
       private String mFile;
       private int mId;
	   private String mTime;
	   
	   public GridData(Bitmap icon, String title, String url, String file) {
		       this.mIcon = icon;
		       this.mTitle = title;
		       this.mUrl = url;
		       this.mFile = file;
		   }
	   
	   /**
	    * Other constructors leave the id at 0.
	    */
	   public GridData(Bitmap icon, String title, String url, String file,int id){
		    this.mIcon = icon;
		    this.mTitle = title;
		    this.mUrl = url;
		    this.mFile = file;
		    this.mId = id;
	   }

	   /**
	    * Objects built this way return null from getIcon and getFile, and the site argument is not
	    * stored.
	    */
	   public GridData(String image, String title, String url,String site, String time){
		    this.mImageUrl = image;
		    this.mTitle = title;
		    this.mUrl = url;
		    this.mTime = time;
	   }

	   public Bitmap getIcon() {
		       return mIcon;
		   }
	   public String getImageUrl() {
		    return mImageUrl;
		   }
	   public String getTitle() {
		       return mTitle;
		   }
	   public String getUrl() {
		       return mUrl;
		   }
	   public String getFile(){
		    return mFile;  
	   }

	   public void setFile(String file){
		    this.mFile = file;  
	   }
	   
	   public int getId(){
		    return mId;
	   }

	   
	   public String getTime(){
		    return mTime;
	   }
	    
}
