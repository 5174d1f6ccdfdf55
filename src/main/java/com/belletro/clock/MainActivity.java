/*
 * MainActivity is the settings screen for the app's clocks. onCreate builds every view in code
 * with absolute OffsetLayoutParams. onResume reads the clock ids stored in a shared-preferences
 * group and decides whether to rebuild the list. It then loads the selected clock into the one
 * shared renderer, `settings`, and starts a tick thread that updates the time and posts preview
 * draws. Edits change `settings`, set `dirty` and call requestRedraw. saveSettings writes the
 * changes when the user switches clocks or the activity pauses. Some buttons go through
 * requestAction, which may show an interstitial first and park the action in pendingAction.
 */
package com.belletro.clock;

import static com.belletro.clock.ClockAssets.luminance;
import static com.belletro.clock.ClockWallpaperService.bgColor;
import static com.belletro.clock.ClockWallpaperService.drawImage;
import static com.belletro.clock.ClockWallpaperService.hasImage;
import static com.belletro.clock.ClockWallpaperService.imageSavePending;
import static com.belletro.clock.ClockWallpaperService.prefsDirty;
import static com.belletro.clock.ColorUtils.grayOf;
import static com.belletro.clock.ColorUtils.lightGray;
import static com.belletro.clock.ColorUtils.panelColor;
import static com.belletro.clock.ColorUtils.shadowColor;
import static com.belletro.clock.DisplayUtil.dirty;
import static com.belletro.clock.DisplayUtil.dp;
import static com.belletro.clock.DisplayUtil.log;
import static com.belletro.clock.DisplayUtil.running;
import static com.belletro.clock.DisplayUtil.screenHeight;
import static com.belletro.clock.DisplayUtil.screenWidth;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belletro.clock.OffsetLayout.OffsetLayoutParams;
import com.belletro.clock.SettingItem.ItemListener;
import com.belletro.clock.TimeZonePicker.Listener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

/**
 * Implements the time zone picker's Listener (onTimeZoneSelected) and DialogCallback (onDialog).
 * Nearly all state is static, so the helper methods can be called from view listeners without an
 * instance.
 */
public class MainActivity extends FragmentActivity implements Listener, DialogCallback {
	
	private static final String TAG = "";
	private static final String PREFS_WIDGET_GROUP = "com.belletro.clockwidget.prefs";
	private static final int IMAGE_PERMISSION_REQUEST = 1;
	private static final int IMAGE_PERMISSION_REQUEST_B = 2;
	private static final int IMAGE_PICK_REQUEST = 1914;
	private static final int IMAGE_PICK_REQUEST_B = 1915;
	
	/**
	 * Height left below the preview and title band, set in onCreate. With screenHeight 1920,
	 * previewHeight 640, previewTop dp(50)+dp(10)=180 and subtitleHeight dp(40)=120, it is
	 * 1920-(640+180+120)=980.
	 */
	static int bottomPanelHeight;
		
	/**
	 * Sorted clock ids taken from the values of the prefs group. selectedIndex points into this
	 * list, and clockCount is its size when it was last rebuilt in onResume.
	 */
	static ArrayList<Integer> clockIds;
	static int selectedIndex;
	static int clockCount;
	/**
	 * -1 means no action is waiting. Codes 1 to 6 are dispatched in runPendingAction.
	 */
	static int pendingAction=-1;
	/**
	 * widgetId recorded at the last onPause. onResume uses it as the default when the intent has
	 * no "widgetId" extra, and skips the index search while the id is -1911.
	 */
	static int pausedClockId=-1911;
	/**
	 * Size of clockIds at the last onPause. Its starting value of -1 forces a rebuild on the first
	 * onResume.
	 */
	static int pausedClockCount=-1;
	
	// help screen views
	static RelativeLayout helpLayout;
	static TextView helpText;
	static ScrollView helpScroll;
	static View helpOverlay;
	
	// clock view
	static int previewHeight;
	static OffsetLayout rootLayout;
	static OffsetLayout contentLayout;
	static CropView clockEditor;
	static ClockPreview clockPreview;
	static ClockWidgetRenderer settings;
	static Bitmap previewBitmap;
	/**
	 * Thread that currently runs the tick loop. requestRedraw interrupts it, and the loop checks
	 * it to know which thread should keep running.
	 */
	static Thread tickThread=null;
	/**
	 * Set in onResume when the clock list or the selected clock must be reloaded.
	 */
	static boolean needsUpdate=true;
	static SectionView settingsPanel;
	static TextView titleText;
	static SettingItem nextButton;
	static SettingItem prevButton;
	static SettingItem okButton;
	static SettingItem cancelButton;
	static Activity activity;
	static AdView adView;
	public static AssetManager assetManager;
	static InterstitialAd interstitialAd;
	
	// color picker
	static ColorPickerDialog colorPicker;
	
	// timezone picker
	TimeZonePicker timeZonePicker;
	
	/**
	 * Binds the picker's OK and Cancel listeners. OK picks the setting to change by which row
	 * opened the picker (colorPicker.target). Each branch compares the new color with the current
	 * one, so an unchanged color neither marks the clock dirty nor forces a redraw.
	 */
	private void setupColorPicker(final Context context) {
		
		colorPicker.okButton.listener=new ItemListener() {	
			@Override
			public void onTap() {
				
				int color=colorPicker.getColor();
				// The two combined rows have no swatch of their own to update. Their branches
				// below update the swatches of the separate rows instead.
				if (colorPicker.target!=settingsPanel.manualView.handsColorRow && colorPicker.target!=settingsPanel.manualView.graduationColorsRow) {
					colorPicker.target.swatchPaint.setColor(color);
					colorPicker.target.invalidate();
				} 
				
				if (colorPicker.target==settingsPanel.manualView.digitsColorRow) {
					if (settings.textColor!=color) {
						settings.textColor=color;
						requestRedraw(true);
						dirty=true;
					}
				} else if (colorPicker.target==settingsPanel.manualView.frameColorRow) {
					if (settings.bezelColor!=color) {
						settings.bezelColor=color;
						requestRedraw(true);
						dirty=true;
					}
				} else if (colorPicker.target==settingsPanel.manualView.graduationColorRow) {
					if (settings.graduationColor!=color) {
						settings.graduationColor=color;
						requestRedraw(true);
						dirty=true;
					}
				} else if (colorPicker.target==settingsPanel.manualView.dialColorRow) {
					// Changing the face color also sets backgroundDirty, so the renderer rebuilds
					// its cached face as well as redrawing.
					if (settings.faceColor!=color) {
						settings.faceColor=color;
						settings.backgroundDirty=true;
						requestRedraw(true);
						dirty=true;
					}
				} else if (colorPicker.target==settingsPanel.manualView.hourHandColorRow) {
					// Hand and center colors call requestRedraw(false), because they do not change
					// the clock face. Face-affecting colors pass true.
					if (settings.handColors[0]!=color) {
						settings.setHandColor(0,color);
						requestRedraw(false);
						dirty=true;
					}
				} else if (colorPicker.target==settingsPanel.manualView.minuteHandColorRow) {
					if (settings.handColors[1]!=color) {
						settings.setHandColor(1,color);
						requestRedraw(false);
						dirty=true;
					}
				} else if (colorPicker.target==settingsPanel.manualView.secondHandColorRow) {
					if (settings.handColors[2]!=color) {
						settings.setHandColor(2, color);
						requestRedraw(false);
						dirty=true;
					}
				} else if (colorPicker.target==settingsPanel.generalView.backgroundColorItem) {
					// The background color is handled apart from the clock settings. It does not
					// set `dirty`; instead it saves right away through saveBgColor, rebuilds the
					// gradient and recomputes the title color.
					if (bgColor!=color) {
						bgColor=color;
						prefsDirty=true;
						ClockWallpaperService.updateGradient();
						updateTitleColor();
						ClockWallpaperService.saveBgColor(context);
						clockPreview.invalidate();
					}
				} else if (colorPicker.target==settingsPanel.manualView.extraGraduationColorRow) {
					if (settings.graduationAddColor!=color) {
						settings.graduationAddColor=color;
						requestRedraw(true);
						dirty=true;
					}
				} else if (colorPicker.target==settingsPanel.manualView.handsColorRow) {
					// One color is written to both the hour and minute hands. The change counts if
					// either hand differed, and the color is then mirrored into both separate
					// rows' swatches.
					if (settings.handColors[0]!=color || settings.handColors[1]!=color) {
						settings.setHandColor(0,color);
						settings.setHandColor(1,color);
						requestRedraw(true);
						settingsPanel.manualView.hourHandColorRow.swatchPaint.setColor(color);
						settingsPanel.manualView.minuteHandColorRow.swatchPaint.setColor(color);
						settingsPanel.manualView.hourHandColorRow.invalidate();
						settingsPanel.manualView.minuteHandColorRow.invalidate();
						dirty=true;
					}
				} else if (colorPicker.target==settingsPanel.manualView.graduationColorsRow) {
					// Same pattern for the main and extra graduation colors.
					if (settings.graduationColor!=color || settings.graduationAddColor!=color) {
						settings.graduationColor=color;
						settings.graduationAddColor=color;
						requestRedraw(true);
						settingsPanel.manualView.graduationColorRow.swatchPaint.setColor(color);
						settingsPanel.manualView.extraGraduationColorRow.swatchPaint.setColor(color);
						settingsPanel.manualView.graduationColorRow.invalidate();
						settingsPanel.manualView.extraGraduationColorRow.invalidate();
						dirty=true;
					}
				} else if (colorPicker.target==settingsPanel.manualView.centerColorRow) {
					if (settings.buttonColor!=color) {
						settings.setButtonColor(color);
						requestRedraw(false);
						dirty=true;
					}
				}
				
				// The picker closes after OK whatever the target was, even when nothing changed.
				colorPicker.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onRefresh() {
				
			}
		};   	    
		
		colorPicker.cancelButton.listener=new ItemListener() {	
			@Override
			public void onTap() {
				colorPicker.setVisibility(View.GONE);
			}
			
			@Override
			public void onRefresh() {
				
			}
		};    	    
	}
	
	public static void setNavVisible(boolean b) {
		if (b) {
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			
		} else {
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * The background flag chooses which request-code pair is used. The *_B codes make
	 * onActivityResult open the editor with the freeform flag set to true.
	 */
	public static void pickImage(boolean background) {
		
		// Without the storage permission the picker is not opened here. onRequestPermissionsResult
		// starts the matching picker once the permission is granted.
		boolean permissionGranted=ContextCompat.checkSelfPermission(activity,android.Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
		if (!permissionGranted) {
			ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, background?IMAGE_PERMISSION_REQUEST_B:IMAGE_PERMISSION_REQUEST);
			return;
		}
		
		Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);	
		activity.startActivityForResult(galleryIntent, background?IMAGE_PICK_REQUEST_B:IMAGE_PICK_REQUEST);
	}
	
	public static void showHelp(boolean b) {
		Log.e(TAG, "Show help: "+String.valueOf(b));
		if (b) {
			helpScroll.setVisibility(View.VISIBLE);
			helpOverlay.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE); 
		} else {
			helpScroll.setVisibility(View.GONE);
			helpOverlay.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE); 
		}
	}
	
	/**
	 * Sets the face-redraw flag and wakes the tick thread from its sleep. The loop swallows the
	 * InterruptedException, so it updates the time and posts drawTask at once instead of waiting
	 * for the next second or minute. Before the first onResume there is no thread, so only the
	 * flag is set.
	 */
	public static void requestRedraw(boolean background) {
		settings.redrawFace=background;
		if (tickThread!=null) tickThread.interrupt();
	}
	
	public static void updateTimeZoneText() {
		settingsPanel.generalView.timeZoneText.setText((new TimeZoneItem(settings.timeZone,null)).format(activity));
		settingsPanel.generalView.timeZoneText.invalidate();
	}
	
	/**
	 * The navigation arrows come back only when there is more than one clock to move between.
	 */
	public static void hideClockEditor() {
		clockEditor.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		if (clockCount>1) setNavVisible(true);
	}
	
	public static void showClockEditor() {
		clockEditor.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		setNavVisible(false);
	}
	
	/**
	 * Adds the full-screen CropView over the content and its OK and Cancel buttons. OK does one of
	 * two things. If the editor is not freeform, it applies the crop to the dial and refreshes the
	 * dial row. If it is freeform, it publishes the crop as the background image and sets the
	 * wallpaper image flags. Both paths close the editor.
	 */
	public static void createEditorButtons() {
		clockEditor=new CropView(activity);
		clockEditor.setLayoutParams(new OffsetLayoutParams(0, 0, screenWidth, screenHeight));
		contentLayout.addView(clockEditor);
		
		okButton=new SettingItem(activity, "OK", contentLayout, null, false, false, null);
		cancelButton=new SettingItem(activity, "Cancel", contentLayout, null, false, false, null);
		
		okButton.compact=true;
		cancelButton.compact=true;
		    
		okButton.listener=new ItemListener() {	
			@Override
			public void onTap() {
				if (!clockEditor.freeform) {
					clockEditor.applyCrop();
					settingsPanel.manualView.dialRow.listener.onRefresh();
				} else {
					clockEditor.publishCrop();
                    imageSavePending=true;
                    drawImage=true;
                    hasImage=true;
                    prefsDirty=true;
                    updateTitleColor();
                    settingsPanel.generalView.backgroundImageToggle.listener.onRefresh();
				}
				hideClockEditor();
			}
			
			@Override
			public void onRefresh() {
				
			}
		};    	    
		
		cancelButton.listener=new ItemListener() {	
			@Override
			public void onTap() {
				hideClockEditor();
			}
			
			@Override
			public void onRefresh() {
				
			}
		};
		    	    
		// The buttons split the bottom row in half: Cancel on the left, OK on the right. On a
		// 1080-pixel-wide screen each is 540 wide, with OK starting at x=540.
		okButton.place(screenWidth/2, screenHeight-SectionView.rowHeight, screenWidth/2, SectionView.rowHeight);
		cancelButton.place(0, screenHeight-SectionView.rowHeight, screenWidth/2, SectionView.rowHeight);
	}
	
	/**
	 * Only the clock with id -1915 gets a title color that depends on the background; every other
	 * clock gets lightGray. With a background image the title is near white. Otherwise a radial
	 * gradient is rebuilt, centered on the preview, with a radius equal to the preview's longer
	 * side, running from bgColor to bgColor shifted by -50. Preview bounds of 1080x1240 give
	 * center (540,620) and radius 1240.
	 */
	public static void updateTitleColor() {
		if (settings.widgetId==-1915) {
			if (drawImage) {
				titleText.setTextColor(grayOf(250));
				clockPreview.invalidate();
			} else {
				final int radialWidth;
				if (clockPreview.bounds.width()>clockPreview.bounds.height()) radialWidth=clockPreview.bounds.width();
				else radialWidth=clockPreview.bounds.height();
				RadialGradient radial=new RadialGradient(clockPreview.bounds.width()/2, clockPreview.bounds.height()/2,
						radialWidth, ClockWallpaperService.bgColor, ColorUtils.shiftColor(bgColor,-50),
						Shader.TileMode.CLAMP);
				clockPreview.shaderPaint.setShader(radial);
				// A background luminance under 130 gives a light title, and 130 or more gives a
				// dark one.
				titleText.setTextColor(luminance(bgColor)<130?grayOf(250):grayOf(15));
			}
		} else {
			titleText.setTextColor(lightGray);
		}
	}
	
	/**
	 * Clears `dirty`, writes the crop file only when the image changed, then saves the preferences
	 * for the current widgetId. Afterwards it notifies whatever draws that clock: id -1915 sets
	 * the wallpaper service's refresh flag; any other id flags its widget to reload and interrupts
	 * that widget's engine.
	 */
	public static void saveSettings() {
		dirty=false;
		if (settings.imageChanged) clockEditor.saveCropToFile(activity,settings.widgetId);
		settings.savePrefs(activity);
		if (settings.widgetId==-1915) ClockWallpaperService.refreshRequested=true;
		else {
			ClockWidget.widgetMap.get(settings.widgetId).reloadPrefs=true;
			ClockWidget.widgetMap.get(settings.widgetId).engine.interrupt();
		}
		Log.e(TAG, "save: "+String.valueOf(settings.widgetId));
	}
	
	/**
	 * Returns the DATA column of the first row, or null with no row. The cursor is closed in
	 * finally even when a read throws.
	 */
	public String getPathFromUri(Context context, Uri uri) {
	    Cursor cursor = null;
	    try { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(uri,  proj,  null, null, null);
	        if (cursor == null || !cursor.moveToFirst()) return null;
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        return cursor.getString(column_index);
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	@Override
	public void onDialog(DialogInterface dialog) {
		settingsPanel.generalView.timeZoneRow.setEnabled(true);
	}
	
	/**
	 * Dismisses any picker fragment already shown under the same tag before showing a new one, so
	 * only one picker is open at a time. The arguments are the current time and the device's
	 * current zone.
	 */
	public void showTimeZonePicker(FragmentActivity v) {
		FragmentManager fragmentManager = v.getSupportFragmentManager();
		Bundle b = new Bundle();
		Time time = new Time();
		time.setToNow();
		b.putLong("bundle_event_start_time", time.toMillis(false));
		b.putString("bundle_event_time_zone", time.timezone);
	    
		timeZonePicker= (TimeZonePicker) fragmentManager.findFragmentByTag("tzPickerDialogFragment");
		if(timeZonePicker != null){
			timeZonePicker.dismiss();
		}
	    
		timeZonePicker = new TimeZonePicker();
		timeZonePicker.setArguments(b);
		timeZonePicker.setListener(this);
		timeZonePicker.setCallback(this);
		timeZonePicker.show(fragmentManager, "tzPickerDialogFragment");
	}
		
	@Override
    public void onTimeZoneSelected(TimeZoneItem tzi) {
        settings.setTimeZone(tzi.zoneId);
        Time time=new Time();
        time.setToNow();
        // The reset button is enabled only while the chosen zone differs from the device zone at
        // this moment.
        settingsPanel.generalView.resetTimezoneButton.setEnabled(!tzi.zoneId.equals(time.timezone));
        requestRedraw(true);
        dirty=true;
        updateTimeZoneText();
        log("tz set: "+String.valueOf(tzi.zoneId));
        settingsPanel.generalView.timeZoneRow.setEnabled(true);
    }
	
	/**
	 * Codes 3 and 6 disable their buttons until the action is handled. Code 3 is re-enabled by
	 * onDialog or onTimeZoneSelected, and code 6 by onResume.
	 */
	public void requestAction(int action) {
		if (action==3) {
			settingsPanel.generalView.timeZoneRow.setEnabled(false);
		} else if (action==6) {
			settingsPanel.generalView.wallpaperPickButton.setEnabled(false);
		}
		
		pendingAction=action;
		
		// When interstitialAd.isLoaded() is true the action is not run here. It stays in pendingAction
		// and runs from the runPendingAction call at the end of onResume. A second request before
		// then replaces it.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		} else runPendingAction();
		
	}
	
	/**
	 * Pages 5, 2 and 4 are shown directly. Code 5 fills the app picker before showing page 1. Code
	 * 3 opens the time zone picker, and code 6 starts the background image pick. pendingAction is
	 * reset afterwards, so each request runs at most once.
	 */
	void runPendingAction() {
		
		if (pendingAction==-1) return;
		
		// execute pending action
		if (pendingAction==1) {
			settingsPanel.showPage(5);
		} else if (pendingAction==2) {
			settingsPanel.showPage(2);
		} else if (pendingAction==3) {
			showTimeZonePicker((FragmentActivity) activity);
		} else if (pendingAction==4) {
			settingsPanel.showPage(4);
		} else if (pendingAction==5) {
			settingsPanel.appPicker.populate(activity);
			settingsPanel.showPage(1);
		} else if (pendingAction==6) {
			pickImage(true);
		}
		
		pendingAction=-1;
		
	}
	
	// ad utility
	AdRequest buildAdRequest() {
		return new AdRequest.Builder().build();
	}
	
	/**
	 * When the active live wallpaper comes from this app's package, the wallpaper preferences are
	 * loaded. When another wallpaper is active, or none is, the preferences stored under id -1915
	 * are deleted.
	 */
	public void checkWallpaper() {
		WallpaperManager manager = WallpaperManager.getInstance(this);
		WallpaperInfo info=manager.getWallpaperInfo();
		  
		if (info!=null) {
			String pkg=info.getPackageName();
			Log.e(TAG,"WALLPAPER PACKAGE: "+pkg);
			 
			if (pkg.equals("com.belletro.clock")) {
				Log.e(TAG,"WALLPAPER OK");
				ClockWallpaperService.loadPreferences(this);
			} else {
				ClockWidgetRenderer.deletePrefs(this,-1915);
				Log.e(TAG,"WALLPAPER WRONG !!!");
			}
		} else {
			Log.e(TAG,"WALLPAPER INFO NULL!!!");
			ClockWidgetRenderer.deletePrefs(this,-1915);
		}
    }
	
	/**
	 * The order matters. Dirty settings are saved while widgetId still points at the previous
	 * clock, and only then is widgetId switched and the new preferences loaded.
	 */
	public void refreshClockDisplay() {
		// clear the selection and save the previous clock
		if (settingsPanel.appPicker.items!=null && settingsPanel.appPicker.selectedIndex!=-1) {
			settingsPanel.appPicker.items[settingsPanel.appPicker.selectedIndex].setSelected(false);
			settingsPanel.appPicker.selectedIndex=-1;
		}
		
		if (dirty) saveSettings();
		hideClockEditor();
		
		// Clamps the index when the list has shrunk. For example, selectedIndex 3 with only 2 ids
		// becomes 1.
		if (selectedIndex>=clockIds.size()) selectedIndex=clockIds.size()-1;
		settings.widgetId=clockIds.get(selectedIndex);
		
		Log.e(TAG,"clockcount: "+String.valueOf(clockCount)+" wlist_s: "+String.valueOf(clockIds.size())+" nr:"+String.valueOf(selectedIndex));
		
		if (clockCount>1) {
			// The title reads position over total. selectedIndex 0 of 3 clocks shows "1/3", with
			// extra text added for id -1915.
			if (settings.widgetId==-1915) titleText.setText(String.valueOf(selectedIndex+1)+"/"+String.valueOf(clockIds.size())+", "+"Живые обои");
			else titleText.setText(String.valueOf(selectedIndex+1)+"/"+String.valueOf(clockIds.size()));
			titleText.setVisibility(View.VISIBLE);
			setNavVisible(true);
		} else if (clockCount==1) {
			if (settings.widgetId==-1915) {
				titleText.setText("Живые обои");
				titleText.setVisibility(View.VISIBLE);
			}
			else titleText.setVisibility(View.GONE);
			setNavVisible(false);
		} else {
			titleText.setVisibility(View.GONE);
			setNavVisible(false);
		}
		
		Log.e(TAG,"resume id: "+String.valueOf(settings.widgetId));
		
		// imageChanged is reset before reloading, so a crop made for the previous clock is not
		// saved under the new id.
		settings.imageChanged=false;
		settings.reloadPrefs(this);
        settings.prefsLoaded=true;
        
        requestRedraw(true);
		
		Log.e(TAG,"SIZE = "+String.valueOf(settings.size));
        
        settingsPanel.refresh(true);
        updateTimeZoneText();
        
        settingsPanel.goHome(true);
        // The scroll reset is posted to run after the refreshed panel has been laid out.
        settingsPanel.manualView.post(new Runnable() {
			@Override
			public void run() {
				settingsPanel.manualView.scrollTo(0, 0);
			}
		});
        
        updateTitleColor();
        
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==IMAGE_PICK_REQUEST_B && resultCode==RESULT_OK) {       
			log("PATH: "+getPathFromUri(this,data.getData()));
		    showClockEditor();
			clockEditor.loadImage(getPathFromUri(this,data.getData()),true);
		} else if (requestCode==IMAGE_PICK_REQUEST && resultCode==RESULT_OK) {
			showClockEditor();
			clockEditor.loadImage(getPathFromUri(this,data.getData()),false);
		}
		
		if (requestCode==IMAGE_PICK_REQUEST_B) log(String.valueOf(resultCode));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dirty=false;
		activity=this;
		assetManager=this.getAssets();
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight=metrics.heightPixels;
		screenWidth=metrics.widthPixels;
		DisplayUtil.density=metrics.density;
		// The preview takes a third of the screen height, for example 640 on a 1920-pixel-high
		// screen.
		previewHeight=(int)(screenHeight/3f);
		
		final int titleHeight=dp(50);
		final int previewTop=titleHeight+dp(10);
		final int subtitleHeight=dp(40);
		
		rootLayout=new OffsetLayout(this);
		setContentView(rootLayout);
		
		contentLayout=new OffsetLayout(this);
		contentLayout.setLayoutParams(new OffsetLayoutParams(0, 0, screenWidth, screenHeight));
		rootLayout.addView(contentLayout);
		
		bottomPanelHeight=screenHeight-(previewHeight+previewTop+subtitleHeight);
		
		clockPreview=new ClockPreview(this,screenWidth,screenHeight,previewTop);
		clockPreview.setLayoutParams(new OffsetLayoutParams(0, 0, screenWidth, screenHeight-bottomPanelHeight));
		clockPreview.setBackgroundColor(ColorUtils.shade(45));
		contentLayout.addView(clockPreview);
		
		titleText=new TextView(this);
		titleText.setTextSize(20);
		titleText.setGravity(Gravity.CENTER);
		titleText.setShadowLayer(3, 1, 1, Color.BLACK);
		// The title band sits directly under the preview, at y = previewTop + previewHeight.
		titleText.setLayoutParams(new OffsetLayoutParams(0,previewHeight+previewTop,screenWidth,subtitleHeight));
		contentLayout.addView(titleText);
		
		// Starts with id -1910. onResume sets the real clock id before anything is loaded.
		settings=new ClockWidgetRenderer(this,-1910,true);
		
		settingsPanel=new SectionView(this);
        OffsetLayoutParams cParams=new OffsetLayoutParams(0,screenHeight-bottomPanelHeight,screenWidth,bottomPanelHeight);
        settingsPanel.setLayoutParams(cParams);
        contentLayout.addView(settingsPanel);
        
        nextButton=new SettingItem(this, "", contentLayout, "gfx/arrow_right.png", false, false, null);
        prevButton=new SettingItem(this, "", contentLayout, "gfx/arrow_left.png", false, false, null);
        
        colorPicker=new ColorPickerDialog(this, screenWidth, screenHeight);
        setupColorPicker(this);
        contentLayout.addView(colorPicker);
        colorPicker.setVisibility(View.GONE);
        
        createEditorButtons();
        
        // time zone button
        settingsPanel.generalView.timeZoneRow=new SettingItem(this, "Выберите часовой пояс", settingsPanel.generalView.container, null, false, false, null);
        
        settingsPanel.generalView.timeZoneRow.listener=new ItemListener() {	
			@Override
			public void onTap() {
				((MainActivity)activity).requestAction(3);
			}
			
			@Override
			public void onRefresh() {
				
			}
		};
		    	    
        // Next wraps from the last index to 0, and previous wraps from 0 to the last index. Each
        // move saves and reloads through refreshClockDisplay.
        nextButton.listener=new ItemListener() {	
			@Override
			public void onTap() {
				if (selectedIndex<clockIds.size()-1) selectedIndex++;
				else selectedIndex=0;
				refreshClockDisplay();
			}
			
			@Override
			public void onRefresh() {
				
			}
		};
		    	    
        prevButton.listener=new ItemListener() {	
			@Override
			public void onTap() {
				if (selectedIndex>0) selectedIndex--;
				else selectedIndex=clockIds.size()-1;
				refreshClockDisplay();
			}
			
			@Override
			public void onRefresh() {
				
			}
		};
		    	    
		nextButton.compact=true;
		prevButton.compact=true;
		    	    
		// The width beside the square preview on each side. With a width of 1080 and previewHeight
		// 640 it is 220. The button size is 0.8*220=176. If that is over dp(50), for example 150,
		// the size is capped and the margin becomes 0.1*220=22; otherwise the margin centers the
		// button in the side strip.
		float sideBarWidth=(screenWidth-previewHeight)/2f;
		int arrowButtonSize= (int)(sideBarWidth*0.8f);
		int arrowMargin;
		if (arrowButtonSize>dp(50)) {
		   	arrowButtonSize=dp(50);
		   	arrowMargin=(int)(sideBarWidth*0.1f);
		} else {
		   	arrowMargin=(int)((sideBarWidth-arrowButtonSize)/2f);
		}
		    	    
		// The arrows are centered vertically on the preview. With previewTop 180, previewHeight
		// 640 and size 150, their top is 180+320-75=425.
		prevButton.place(arrowMargin,previewTop+previewHeight/2-arrowButtonSize/2,   arrowButtonSize,arrowButtonSize);
		nextButton.place(screenWidth-arrowButtonSize-arrowMargin,previewTop+(int)(previewHeight/2-arrowButtonSize/2), arrowButtonSize,arrowButtonSize);
		
		// help screen
		helpOverlay=new View(this);
		helpOverlay.setBackgroundColor(shadowColor);
		helpOverlay.setLayoutParams(new OffsetLayoutParams(0,0,screenWidth,previewTop));
		rootLayout.addView(helpOverlay);
		
		helpScroll=new ScrollView(this);
		helpScroll.setLayoutParams(new OffsetLayoutParams(0,previewTop,screenWidth,screenHeight-previewTop));
		helpScroll.setBackgroundColor(panelColor);
		rootLayout.addView(helpScroll);
		
		helpLayout=new RelativeLayout(this);
		helpScroll.addView(helpLayout);
		helpLayout.setBackgroundColor(panelColor);
		
		helpText=new TextView(this);
		helpText.setTextColor(lightGray);
		int textPadding=(int)(screenWidth*0.08f);
		helpText.setPadding(textPadding,textPadding,textPadding,textPadding);
		helpLayout.addView(helpText);
		helpText.setText("Похоже, у вас нет настроенных часов. "+
		"Вы можете добавить часы на свой домашний экран в качестве виджета или установить его как живые обои.\n"+
		"\n"+
		"\n"+
		"Чтобы добавить виджет часов:\n"+
		"\n"+
		"• Перейти на главный экран\n"+
		"• Нажмите и удерживайте свободное пространство\n"+
		"• Выберите «Приложения и виджеты»\n"+
		"• (Нажмите «Виджеты» в верхней части экрана)\n"+
		"• Найдите, затем нажмите и удерживайте виджет «Аналоговые часы»\n"+
		"• Перетащите виджет в предпочтительную позицию на главном экране.\n"+
		"\n"+
		"\n"+
		"Чтобы настроить часы как живые обои:\n"+
		"\n"+
		"• Перейти на главный экран\n"+
		"• Нажмите и удерживайте свободное пространство\n"+
		"• Выберите «Установить обои»\n"+
		"• Выберите «Живые обои»\n"+
		"• Найдите и нажмите «Аналоговые часы»\n"+
		"• (Настройте часы, нажав «Настройки»)\n"+
		"• Нажмите «Установить обои».\n"+
		"\n"+
		"\n"+
		"Чтобы настроить виджет часов или живые обои:\n"+
		"\n"+
		"• Откройте приложение «Часы»\n"+
		"• Найдите часы, которые вы хотите настроить\n"+
		"• Ваши изменения будут автоматически сохранены при выходе из приложения.");
		
		adView=new AdView(this);
		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		
		// The banner is 320x50 dp, centered horizontally at the top.
		OffsetLayoutParams ad_lParams=new OffsetLayoutParams(screenWidth/2-dp(160),0,dp(320),dp(50));
		adView.setLayoutParams(ad_lParams);
		rootLayout.addView(adView);
		
		// The banner stays hidden until an ad has loaded. onResume hides it again before each new
		// load.
		AdListener adListener=new AdListener() { 
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			};		    
		};
		adView.setAdListener(adListener);
		
		// Help and editor start hidden; onResume decides whether help is shown.
		showHelp(false);
		hideClockEditor();
		
		// The interstitial is loaded once here. requestAction shows it only if it has finished
		// loading.
		interstitialAd = new InterstitialAd(this);
	    interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
	    
	    interstitialAd.loadAd(buildAdRequest());
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK  && settingsPanel.currentPage!=0) {
			settingsPanel.goHome(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		colorPicker.setVisibility(View.GONE);
		running=false;
		if (timeZonePicker!=null) timeZonePicker.dismiss();
		adView.pause();
		
		settings.updateRunState(this,false,true);
		
		pausedClockId=settings.widgetId;
		Log.e(TAG,"pause id: "+String.valueOf(pausedClockId));
		
		pausedClockCount=clockIds.size();
		if (DisplayUtil.dirty) saveSettings();
	}
	
	/**
	 * Each granted request opens the gallery with the matching pick code. An empty result array
	 * counts as a denial. The toast is shown only when shouldShowRequestPermissionRationale
	 * returns false.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {	    
		switch (requestCode) {
	    case IMAGE_PERMISSION_REQUEST: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
	        	Intent galleryIntent = new Intent(Intent.ACTION_PICK,
	                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);	
	           	startActivityForResult(galleryIntent, IMAGE_PICK_REQUEST);	
	        } else {
	        	if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
	        		Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
	        	}	            
	        }
	        return;
	    }
	    case IMAGE_PERMISSION_REQUEST_B: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
	        	Intent galleryIntent = new Intent(Intent.ACTION_PICK,
	                  android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);	
	        	startActivityForResult(galleryIntent, IMAGE_PICK_REQUEST_B);
	        } else {
	        	if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
	        		Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
	        	}	            
	        }
	        return;
	    }
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		dirty=false;
		
		ClockWidget.restoreWidgets(this);
		
		// Falls back to the id recorded at pause. The extra is removed, so a later resume without
		// a new intent uses the paused id.
		int passedClockId=getIntent().getIntExtra("widgetId", pausedClockId);
		getIntent().removeExtra("widgetId");
		
		Log.e(TAG, "REAL resume id: "+String.valueOf(passedClockId)+", curClockId: "+String.valueOf(settings.widgetId));
		
		// The wallpaper check is skipped when the intent carries a nonzero "isWpPreview" extra.
		if (getIntent().getIntExtra("isWpPreview", 0)==0) checkWallpaper();
		
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_WIDGET_GROUP,Context.MODE_PRIVATE);
		// The values of the widget prefs group are the clock ids. The raw Collection is used both
		// for the contains check and for filling clockIds.
		Collection valueList=sharedPrefs.getAll().values();
		settingsPanel.manualView.dialPickRow.setEnabled(true);
		settingsPanel.generalView.wallpaperPickButton.setEnabled(true);
		
		ClockAssets.loadSize(settings.sizeIndex);
		
		settings.updateRunState(this,true,false);
		
		// A rebuild happens when the requested id differs from the loaded one, when the loaded id
		// is no longer stored, when the count changed since pause (for example 2 then 3), or on
		// the first resume.
		needsUpdate=passedClockId!=settings.widgetId;
		if (!valueList.contains(settings.widgetId)) {
			needsUpdate=true;
		}
		if (pausedClockCount!=-1) {
			if (pausedClockCount!=valueList.size()) needsUpdate=true;
		} else {
			needsUpdate=true;
		}
		
		Log.e(TAG, "Do Update: "+String.valueOf(needsUpdate));
		
		if (needsUpdate) {
			
			// The passed id is set here only for the index search below. refreshClockDisplay then
			// sets widgetId again from clockIds.get(selectedIndex).
			settings.widgetId=passedClockId;
			
			clockIds=new ArrayList<Integer>();
			clockIds.addAll(valueList);
			Collections.sort(clockIds);
			
			clockCount=valueList.size();
			
			// When the id is not found, selectedIndex keeps its old value and refreshClockDisplay
			// clamps it.
			if (clockCount>1 && settings.widgetId!=-1911) {
				for (int i=0;i<clockIds.size();i++) {
					if (clockIds.get(i)==settings.widgetId) {
						selectedIndex=i;
						break;
					}
				}
			}
			
			// With no stored clock ids, only the help screen is shown.
			if (valueList.size()!=0) {
				showHelp(false);
				refreshClockDisplay();
			} else {
				showHelp(true);
				Log.e(TAG,"NO CLOCKS !!!");
			}
		}
		
        adView.setVisibility(View.GONE);
        adView.resume();
        adView.loadAd(buildAdRequest());
		
		running=true;
		
		// Each cycle reads the time in the clock's own zone, updates the renderer and posts the
		// preview draw to the UI thread.
		tickThread=new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends when running turns false in onPause, or once a later onResume has
				// started the next thread.
				while (running && tickThread==Thread.currentThread()) {
					Calendar cal = Calendar.getInstance(settings.timeZone);
					
					settings.updateTime(cal);
					activity.runOnUiThread(clockPreview.drawTask);
					
					try {
						int timeToWait;
						// With three hands the thread sleeps until the next whole second: at 250
						// ms it waits 750. Otherwise it sleeps until the next minute: at 12 s 250
						// ms it waits 60000-250-12000=47750.
						if (settings.handsNr==3) {
							timeToWait=1000-cal.get(Calendar.MILLISECOND);
						} else {
							timeToWait=60000-cal.get(Calendar.MILLISECOND)-cal.get(Calendar.SECOND)*1000;
						}
						if (timeToWait>0) Thread.sleep(timeToWait);
					} catch (InterruptedException e) {}
				}
			}
		});
		
		tickThread.start();
		
		// Runs an action that was parked while the interstitial was shown.
		runPendingAction();
	}
}
