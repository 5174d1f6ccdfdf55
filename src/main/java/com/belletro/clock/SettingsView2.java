/*
 * Builds the scrolling settings page. The constructor creates every row, header, spacer and slider
 * inside one OffsetLayout, and gives each row a listener: its onTap writes a setting or asks
 * MainActivity for an action, and its onRefresh copies current state back into the row. Nothing is
 * positioned until layoutRows runs; it stacks the general, info and time zone sections, then shows
 * either the wallpaper controls or the widget controls depending on widgetId, hiding the other
 * set. The sliders turn progress into stored values with fixed offsets, and syncSliders applies
 * the reverse mapping.
 */
package com.belletro.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.util.ArrayList;

public class SettingsView2 extends ScrollView {

	OffsetLayout container;

	AutofitTextView timeZoneText;

	/**
	 * Handed to every row whose onRefresh reads state back (the toggles, the click action, the
	 * background color and the time zone reset); rows with an empty onRefresh are built with null
	 * instead.
	 */
	ArrayList<SettingItem> dependentItems;

	SettingItem secondHandToggle;
	SettingItem handShadowToggle;
	SettingItem clickActionItem;
	SettingItem backgroundColorItem;
	SettingItem backgroundImageToggle;

	SettingItem wallpaperPickButton;
	
	SettingItem resetPositionButton;
	BlockView spacers[];

	SectionHeader generalHeader;

	SectionHeader timezoneHeader;
	SettingItem resetTimezoneButton;
	SettingItem timeZoneRow;

	SectionHeader clockHeader; 

	SectionHeader performanceWarning;
	SectionHeader resolutionWarning;
	SettingItem resolutionRow;

	SliderRow sizeSlider;
	SliderRow horizontalOffsetSlider;
	SliderRow verticalOffsetSlider;

	SectionHeader wallpaperHeader;

	SectionHeader infoHeader;

	SettingItem monthToggle;
	SettingItem dayToggle;
	SettingItem dateToggle;
	SettingItem batteryToggle;

	SettingItem manualSetupButton;
	SettingItem styleButton;


	public SettingsView2(final Context context) {
		super(context);
		container = new OffsetLayout(context);
		this.addView(container);

		dependentItems = new ArrayList<SettingItem>();

		secondHandToggle = new SettingItem(context,"Секундная стрелка",container,null,true,false,dependentItems);
		secondHandToggle.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				MainActivity.settings.setHandsNr(secondHandToggle.checked);
				// The hand toggles and the battery toggle request a redraw with false, while the
				// month, day, date and time zone rows pass true.
				MainActivity.requestRedraw(false);
				DisplayUtil.dirty = true;
			}
			@Override
			public void onRefresh() {
				// handsNr is compared with 3, so any other value shows the toggle unchecked.
				secondHandToggle.setChecked(MainActivity.settings.handsNr == 3);
			}			
		};

		handShadowToggle = new SettingItem(context,"Тени стрелки",container,null,true,false,dependentItems);
		handShadowToggle.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				MainActivity.settings.drawShadows = handShadowToggle.checked;
				MainActivity.requestRedraw(false);
				DisplayUtil.dirty = true;
			}
			@Override
			public void onRefresh() {
				handShadowToggle.setChecked(MainActivity.settings.drawShadows);
			}			
		};

		// This button and the picker, resolution, click-action and manual-setup rows hold no
		// state; each only forwards its own code to MainActivity.requestAction.
		styleButton = new SettingItem(context,"Выбрать стиль",container,null,false,false,null);
		styleButton.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				((MainActivity) MainActivity.activity).requestAction(1);
			}
			@Override
			public void onRefresh() {
			}			
		};

		wallpaperPickButton = new SettingItem(context,"Выберите фоновое изображение",container,null,false,false,null);
		wallpaperPickButton.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				((MainActivity) MainActivity.activity).requestAction(6);
			} 
			@Override
			public void onRefresh() {
			}			
		};


		// Built with an empty title; layoutRows fills its label from the size list's selected row.
		resolutionRow = new SettingItem(context,"",container,null,false,false,null);
		resolutionRow.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				((MainActivity) MainActivity.activity).requestAction(4);
			}
			@Override
			public void onRefresh() {
			}			
		};

		clickActionItem = new SettingItem(context,"",container,null,false,false,dependentItems);
		clickActionItem.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				((MainActivity) MainActivity.activity).requestAction(5);
			} 
			@Override
			public void onRefresh() {
				// Click behaviour is read from a preferences file whose name ends with the widget
				// id, so each widget keeps its own intentType and intentPackage; a missing
				// intentType reads as 1.
				SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs.id_" + String.valueOf(MainActivity.settings.widgetId), Context.MODE_PRIVATE);
				int t = prefs.getInt("intentType", 1);
				// 1: open settings, 2: launch an app, 0: do nothing
				if (t==1) {
					setSettingsIntent(context);
				} else if (t==2) {

					// If this package is not installed, getApplicationInfo throws
					// NameNotFoundException and the catch below falls back to the settings action.
					String packageName = prefs.getString("intentPackage", "");
					PackageManager packageManager = context.getPackageManager();

					try
					{
						ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
						String applicationLabel = packageManager.getApplicationLabel(applicationInfo).toString();

						clickActionItem.setText("При нажатии: Лаунчер" + applicationLabel);
						try {
							// The icon may not be a BitmapDrawable; that failed cast is swallowed,
							// leaving icon and hasBitmap as they were, so only the label changes.
							BitmapDrawable appIcon = (BitmapDrawable)packageManager.getApplicationIcon(applicationInfo);
							clickActionItem.icon = appIcon.getBitmap();
							clickActionItem.hasBitmap = true;
						} catch (NullPointerException | ClassCastException e2){
						}

					} catch( final PackageManager.NameNotFoundException e ) {
						// The fallback shows the settings label, saves intent 1 with a null
						// package for this widget and refreshes the clock, so later refreshes take
						// the t==1 path.
						setSettingsIntent(context);
						ClockWidgetRenderer.saveIntent(context, MainActivity.settings.widgetId, 1, null);
						ClockWidget.refreshClock(context);
					}
				} else if (t==0) {
					clickActionItem.setText("При нажатии: ничего не делать");
					clickActionItem.hasBitmap = false;
				}

			}			
		};

		backgroundColorItem = new SettingItem(context,"Фоновый цвет",container,null,false,true,dependentItems);
		backgroundColorItem.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				// The picker gets the row itself and the current background color; onRefresh later
				// copies bgColor into the row's swatch.
				MainActivity.colorPicker.show(backgroundColorItem,ClockWallpaperService.bgColor,false);
			} 
			@Override
			public void onRefresh() { 
				backgroundColorItem.swatchPaint.setColor(ClockWallpaperService.bgColor);
			}			
		};

		backgroundImageToggle = new SettingItem(context,"Фоновое изображение",container,null,true,false,dependentItems);
		backgroundImageToggle.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				ClockWallpaperService.drawImage = backgroundImageToggle.checked;
				// This is saved at once, while the hand and date toggles only set dirty.
				ClockWallpaperService.saveDrawImageFlag(context);
				MainActivity.updateTitleColor();
				ClockWallpaperService.prefsDirty = true;
				MainActivity.clockPreview.invalidate();
			} 
			@Override
			public void onRefresh() {
				// The toggle can be used only when a background image exists, but its checked
				// state still mirrors drawImage while disabled.
				backgroundImageToggle.setEnabled(ClockWallpaperService.hasImage);
				backgroundImageToggle.setChecked(ClockWallpaperService.drawImage);
			}			
		};

		sizeSlider = new SliderRow(context,container, 50);
		sizeSlider.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress maps to a percentage by adding 50, e.g. progress 40 stores
				// wallpaperSize 90; the value is saved only when the touch ends, while
				// onProgressChanged just relabels during the drag.
				ClockWallpaperService.wallpaperSize = seekBar.getProgress()+50;
				ClockWallpaperService.saveSize(MainActivity.activity);
				ClockWallpaperService.sizeChanged = true;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateSizeLabel();
			}
		});

		horizontalOffsetSlider = new SliderRow(context,container, 200);
		horizontalOffsetSlider.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Offsets are centered on progress 100: progress 70 stores -30 and progress 100
				// stores 0.
				ClockWallpaperService.offsetX = seekBar.getProgress()-100;
				ClockWallpaperService.saveOffsetX(MainActivity.activity);
				ClockWallpaperService.sizeChanged = true;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateHorizontalLabel();
			}
		});

		verticalOffsetSlider = new SliderRow(context,container, 200);
		verticalOffsetSlider.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Same centered mapping as the horizontal slider, written to offsetY.
				ClockWallpaperService.offsetY = seekBar.getProgress()-100;
				ClockWallpaperService.saveOffsetY(MainActivity.activity);
				ClockWallpaperService.sizeChanged = true;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateVerticalLabel();
			}

		});


		resetPositionButton = new SettingItem(context,"Сбросить положение часов",container,null,false,false,null);
		resetPositionButton.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {	

				// Defaults are offset 0 and -30 and size 90, which syncSliders turns into progress
				// 100, 70 and 40. All three are saved first; setProgress does not call
				// onStopTrackingTouch, so syncSliders does not save them again.
				ClockWallpaperService.offsetX = 0;
				ClockWallpaperService.offsetY = -30;
				ClockWallpaperService.wallpaperSize = 90;

				ClockWallpaperService.saveOffsetX(MainActivity.activity);
				ClockWallpaperService.saveOffsetY(MainActivity.activity);
				ClockWallpaperService.saveSize(MainActivity.activity);

				ClockWallpaperService.sizeChanged = true;	

				syncSliders();

			} 
			@Override
			public void onRefresh() {}			
		};

		// Four blocks placed between sections. spacers[3] appears only in the wallpaper layout.
		spacers = new BlockView[4];
		for (int i = 0; i<spacers.length;i++) {
			spacers[i] = new BlockView(context,container);
		}

		generalHeader = new SectionHeader(context,container,"Генеральные",true);
		timezoneHeader = new SectionHeader(context,container,"Часовой пояс",true);
		clockHeader = new SectionHeader(context,container,"",true);
		// Created here, but layoutRows hides it on every pass.
		performanceWarning = new SectionHeader(context,container,"Если у вас возникли проблемы с производительностью, попробуйте отключить секундную стрелку.",false);
		resolutionWarning = new SectionHeader(context,container,"Разрешение влияет на качество виджетов часов. Попробуйте уменьшить разрешение, если у вас возникли проблемы с производительностью.",false);
		wallpaperHeader = new SectionHeader(context,container,"Фон",true);
		infoHeader = new SectionHeader(context,container,"Информация",true);



		// Text for the time zone section that may shrink from baseTextSize down to half of it so
		// it fits in at most two centered lines.
		timeZoneText = new AutofitTextView(context);
		timeZoneText.setTextColor(ColorUtils.lighterGray);
		timeZoneText.setGravity(Gravity.CENTER);
		timeZoneText.setMaxLines(2);
		timeZoneText.setMaxTextSize(SectionView.baseTextSize);
		timeZoneText.setMinTextSize((int) (SectionView.baseTextSize*0.5f));
		container.addView(timeZoneText);

		resetTimezoneButton = new SettingItem(context,"Сбросить часовой пояс",container,null,false,false,dependentItems);
		resetTimezoneButton.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				// Disabled at once because after the reset the stored zone equals the device zone,
				// the same test onRefresh uses to enable it.
				resetTimezoneButton.setEnabled(false);

				// setToNow leaves the device's current zone in t.timezone, which becomes the
				// stored time zone.
				Time t = new Time();
				t.setToNow();
				MainActivity.settings.setTimeZone(t.timezone);
				MainActivity.requestRedraw(true);
				MainActivity.updateTimeZoneText();
				DisplayUtil.dirty = true;

			} 
			@Override
			public void onRefresh() {
				Time t = new Time();
				t.setToNow();
				resetTimezoneButton.setEnabled(!MainActivity.settings.timeZoneId.equals(t.timezone));
			}			
		};

		manualSetupButton = new SettingItem(context,"Настроить вручную",container,null,false,false,null);
		manualSetupButton.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				((MainActivity) MainActivity.activity).requestAction(2);
			} 
			@Override
			public void onRefresh() {
			}			
		};

		batteryToggle = new SettingItem(context,"Показать батарею",container,null,true,false,dependentItems);
		batteryToggle.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				MainActivity.settings.drawBattery = batteryToggle.checked;
				// Unlike the other info toggles, this one also sets batteryPending.
				MainActivity.settings.batteryPending = true;
				MainActivity.requestRedraw(false);
				DisplayUtil.dirty = true;
			}
			@Override
			public void onRefresh() {
				batteryToggle.setChecked(MainActivity.settings.drawBattery);
			}			
		};

		monthToggle = new SettingItem(context,"Показать месяц",container,null,true,false,dependentItems);
		monthToggle.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				MainActivity.settings.drawMonth = monthToggle.checked;
				MainActivity.requestRedraw(true);
				DisplayUtil.dirty = true;
			}
			@Override
			public void onRefresh() {
				monthToggle.setChecked(MainActivity.settings.drawMonth);
			}			
		};

		dayToggle = new SettingItem(context,"Показать день",container,null,true,false,dependentItems);
		dayToggle.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				MainActivity.settings.drawDay = dayToggle.checked;
				MainActivity.requestRedraw(true);
				DisplayUtil.dirty = true;
			}
			@Override
			public void onRefresh() {
				dayToggle.setChecked(MainActivity.settings.drawDay);
			}			
		};

		dateToggle = new SettingItem(context,"Показать дату",container,null,true,false,dependentItems);
		dateToggle.listener = new SettingItem.ItemListener() {
			@Override
			public void onTap() {
				MainActivity.settings.drawDate = dateToggle.checked;
				MainActivity.requestRedraw(true);
				DisplayUtil.dirty = true;
			}
			@Override
			public void onRefresh() {
				dateToggle.setChecked(MainActivity.settings.drawDate);
			}			
		};


	}

	public void syncSliders() {
		// Reverses the listener mappings, size minus 50 and offsets plus 100, e.g. offsetY -30
		// gives progress 70. Labels are refreshed explicitly because setProgress with an unchanged
		// value does not call onProgressChanged.
		sizeSlider.slider.setProgress(ClockWallpaperService.wallpaperSize-50);
		updateSizeLabel();
		horizontalOffsetSlider.slider.setProgress(ClockWallpaperService.offsetX+100);
		updateHorizontalLabel();
		verticalOffsetSlider.slider.setProgress(ClockWallpaperService.offsetY+100);
		updateVerticalLabel();
	}

	/**
	 * Each layoutAt or placeWithPadding call takes the running top and returns the top for the
	 * next element. timeZoneRow is not created in the constructor, so it must be assigned before
	 * this runs.
	 */
	public void layoutRows(int widgetId) {

		performanceWarning.setVisibility(View.GONE);

		int top = DisplayUtil.dpToPx(5.0f);
		//general

		top = generalHeader.layoutAt(top);
		
		top = performanceWarning.layoutAt(top);
		
		top = secondHandToggle.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);
		top = handShadowToggle.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);
		
		top = styleButton.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);
		top = manualSetupButton.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

		// Spacers are used in the order 1, 0, 2, then 3, so their indices do not follow screen
		// order.
		top = spacers[1].layoutAt(top);

		top = infoHeader.layoutAt(top);

		top = batteryToggle.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);
		top = monthToggle.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);
		top = dayToggle.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);
		top = dateToggle.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

		top = spacers[0].layoutAt(top);

		top = timezoneHeader.layoutAt(top);

		// timeZoneText has no placement helper: it is laid out by hand inside the side margins
		// with one rowHeight, and top is advanced to match.
		timeZoneText.setLayoutParams(new OffsetLayout.OffsetLayoutParams(SectionView.margin,top, DisplayUtil.screenWidth - 2*SectionView.margin, SectionView.rowHeight));

		top = top + SectionView.rowHeight;


		top = timeZoneRow.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

		top = resetTimezoneButton.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

		top = spacers[2].layoutAt(top);

		// -1915 is the id used for the live wallpaper
		if (widgetId == -1915) {

			Log.e("", "LAYOUT WALLPAPER");

			// Each branch sets visibility for both control sets, so laying out the same view again
			// with the other kind of id hides what the previous layout showed.
			clickActionItem.setVisibility(View.GONE);

			resolutionRow.setVisibility(View.GONE);
			resolutionWarning.setVisibility(View.GONE);

			sizeSlider.show();
			horizontalOffsetSlider.show();
			verticalOffsetSlider.show();

			resetPositionButton.setVisibility(View.VISIBLE);

			spacers[3].setVisibility(View.VISIBLE);

			wallpaperPickButton.setVisibility(View.VISIBLE);
			backgroundImageToggle.setVisibility(View.VISIBLE);
			backgroundColorItem.setVisibility(View.VISIBLE);

			wallpaperHeader.setVisibility(View.VISIBLE);

			// clockHeader is shared by both layouts; only its text changes.
			clockHeader.setText("Расположение часов на столе");
			top = clockHeader.layoutAt(top);

			top = sizeSlider.layout(top,DisplayUtil.dpToPx(10.0f));
			top = horizontalOffsetSlider.layout(top, DisplayUtil.dpToPx(10.0f));
			top = verticalOffsetSlider.layout(top, DisplayUtil.dpToPx(10.0f));

			top = resetPositionButton.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

			top = spacers[3].layoutAt(top);

			top = wallpaperHeader.layoutAt(top);

			top = backgroundColorItem.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);
			top = backgroundImageToggle.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);
			top = wallpaperPickButton.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

			// The sliders are resynced to the stored wallpaper values each time this layout runs.
			syncSliders();


		} else {

			sizeSlider.hide();
			horizontalOffsetSlider.hide();
			verticalOffsetSlider.hide();

			resetPositionButton.setVisibility(View.GONE);

			spacers[3].setVisibility(View.GONE);

			wallpaperPickButton.setVisibility(View.GONE);
			backgroundImageToggle.setVisibility(View.GONE);
			backgroundColorItem.setVisibility(View.GONE);

			wallpaperHeader.setVisibility(View.GONE);

			clickActionItem.setVisibility(View.VISIBLE);

			resolutionRow.setVisibility(View.VISIBLE);
			resolutionWarning.setVisibility(View.VISIBLE);

			clockHeader.setText("Виджет");
			top = clockHeader.layoutAt(top);

			top = resolutionWarning.layoutAt(top);
			// The label set below reads sizeView.selectedIndex, so
			// MainActivity.settingsPanel.sizeView must already be built; its constructor sets the
			// selection.
			top = resolutionRow.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

			top = clickActionItem.placeWithPadding(0, top, DisplayUtil.screenWidth,SectionView.rowHeight);

			// Same label format that SizeListView writes on tap, taken here from sizeView's
			// selected row.
			resolutionRow.label = "Максимальное разрешение:" + MainActivity.settingsPanel.sizeView.items[MainActivity.settingsPanel.sizeView.selectedIndex].label;
			
		}



	}

	public void updateSizeLabel() {
		// Shows progress plus 50, matching the value stored on release, e.g. progress 40 reads
		// 90%.
		sizeSlider.label.setText("Размер часов:" + String.valueOf(sizeSlider.slider.getProgress() + 50) + "%");
	}

	public void updateHorizontalLabel() {
		// Shows progress minus 100, so the range is centered on zero, e.g. progress 70 reads -30%.
		horizontalOffsetSlider.label.setText("Горизонтальное положение часов:" + String.valueOf(horizontalOffsetSlider.slider.getProgress() - 100) + "%");
	}

	public void updateVerticalLabel() {
		// Same centered mapping as the horizontal label.
		verticalOffsetSlider.label.setText("Вертикальное положение часов:" + String.valueOf(verticalOffsetSlider.slider.getProgress() - 100) + "%");
	}


	/**
	 * Used for intentType 1 and as the fallback when a launcher package is gone. It always sets
	 * the label, then loads this app's own icon by package name; if that lookup throws, icon and
	 * hasBitmap stay as they were.
	 */
	public void setSettingsIntent(Context context) {
		clickActionItem.setText("При нажатии: Открыть настройки");
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai;
			ai = pm.getApplicationInfo( "com.belletro.clock", PackageManager.GET_META_DATA);
			BitmapDrawable appIcon = (BitmapDrawable)pm.getApplicationIcon(ai);
			clickActionItem.icon = appIcon.getBitmap();
			clickActionItem.hasBitmap = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
	}


}
