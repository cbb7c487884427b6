/*
 * Shows an inflated layout in a focusable, outside-touchable PopupWindow below an anchor view,
 * with a translucent background. initPopupMenu must run before showPopupMenu or getItemById,
 * because it creates pop and popView. In half mode the popup is half the screen width.
 */
package com.dormeto.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dormeto.R;

public class PopupMenu {

	private Context ctx = null;
	private PopupWindow pop = null;
	private DisplayMetrics dm;
	private int width;
	private View popView;
	private boolean half;
	
	public PopupMenu(Context ctx){
		this.ctx = ctx;
	}
	
	public void initPopupMenu(int layout, boolean half){
		this.half = half;
		popView = LayoutInflater.from(ctx).inflate(layout, null);
		popView.setBackgroundResource(R.drawable.inputbox_layoutbg);
		popView.getBackground().setAlpha(200);
		dm = new DisplayMetrics();
		pop = new PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		// The display width in pixels, read once at init and used for every later show.
		width = wm.getDefaultDisplay().getWidth();  
		ColorDrawable dw = new ColorDrawable(0);
		pop.setBackgroundDrawable(dw);
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
	}
	
	public void showPopupMenu(View parent){
		if(half){
			int[] location = new int[2];
			parent.getLocationOnScreen(location);
			pop.setWidth(width / 2);
			// This offset centres the content within a half-screen-wide popup. With width 1080 and
			// popView 300 wide, it is (540-300)/2 = 120. Before the first layout
			// popView.getWidth() is 0, which gives 270.
			pop.showAsDropDown(parent, (width / 2 - popView.getWidth()) / 2, 0);  
		}else{
			DisplayMetrics dm = new DisplayMetrics();
			int[] location = new int[2];
			parent.getLocationOnScreen(location);
			// The negative y offset of half the anchor's height pulls the popup up over the
			// anchor's lower half.
			pop.showAsDropDown(parent, (width - popView.getWidth()) / 2, -parent.getHeight() / 2);  
		}
	}
	
	public void closePopupMenu(){
		if(pop != null)pop.dismiss();
	}
	
	public View getItemById(int id){
		return popView.findViewById(id);
	}
}
