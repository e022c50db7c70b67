/*
 * Callback interface with one no-argument onSelect method, typed as an EventListener.
 */
package info.valvito.webbrowser.menu;

import java.util.EventListener;

public interface ItemSelectListener extends EventListener {
	abstract void onSelect();

}
