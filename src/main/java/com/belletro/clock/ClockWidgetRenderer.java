/*
 * Draws one analog clock into an off-screen bitmap and, for home-screen widgets, pushes that
 * bitmap to the launcher through AppWidgetManager. The constructor loads the widget's stored
 * settings, picks a bitmap size bucket and starts a TickThread. The thread wakes once a second, or
 * once a minute with two hands, reads the time, calls update() and sends the result. update()
 * computes the hand angles, loads the ClockAssets bitmaps for the current size bucket and calls
 * drawFrame(). drawFrame() composites the cached dial (redrawn by drawFace() only when flagged),
 * the battery, the hands and the hub. applySize() and the drawing step share sizeIndex and the
 * bitmaps, so both run under synchronized(this).
 */
package com.belletro.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Renders one analog clock face for an app widget, the settings preview, or the -1915 instance.
 * Per-widget settings live in "com.belletro.clockwidget.prefs.id_<widgetId>".
 */
public class ClockWidgetRenderer {
    /**
     * Rotation in degrees, clockwise from 12 o'clock, for the hour (0), minute (1) and second (2)
     * hand, filled in by update().
     */
    private float handAngles[] = new float[3];
    /**
     * Offsets that place each scaled hand bitmap so its pivot sits on the dial center before
     * rotation; computed in updateLayout().
     */
    private float handTranslateX[] = new float[3];
    private float handTranslateY[] = new float[3];
    /**
     * hours comes from Calendar.HOUR, so it runs 0 to 11.
     */
    private int seconds, minutes, hours;
    /**
     * dayOfWeek is Calendar.DAY_OF_WEEK minus one, so Sunday is 0; month is Calendar.MONTH, which
     * is 0-based.
     */
    public int dayOfMonth, dayOfWeek, month;
    /**
     * scale maps source bitmaps of the current bucket to the widget size; center is half the size;
     * hubPosTwo/hubPosThree are the top-left offsets of the two hub bitmaps.
     */
    private float scale, center, hubPosTwo, hubPosThree;

    /**
     * Shared by all renderers: the largest allowed index into ClockAssets.sizes, read from the
     * global prefs file (default 4) and enforced by clampSize().
     */
    public static int maxWidgetSize;
    int storedSize;
    /**
     * Bucket this renderer held before its latest applySize(), handed to ClockAssets.switchSize()
     * so the old bucket can be released.
     */
    int previousSizeIndex = -1;
    /**
     * Index into ClockAssets.sizes, bitmapCache and refCounts chosen by applySize().
     */
    int sizeIndex;
    /**
     * Set from outside; update() on the tick thread consumes it by re-reading prefs and
     * re-checking the battery receivers.
     */
    public boolean reloadPrefs;
    public int widgetId;
    public boolean preview;
    public boolean drawGraduationAdd;
    public int graduationType;
    public int numbersType;
    public int handsNr;
    public int size;
    public boolean drawShadows;
    public boolean drawFaceImg;
    public boolean faceHasImg;
    boolean drawBattery;
    boolean drawMonth;
    boolean drawDay;
    boolean drawDate;
    /**
     * Battery level divided by scale, e.g. level 45 of 100 gives 0.45.
     */
    float batteryFraction;
    int batteryStatus;
    int batteryLevel;
    int batteryWidth;
    int batteryHeight;
    /**
     * When true, the next update() registers or drops the battery receivers to match drawBattery.
     */
    public boolean batteryPending;
    public boolean drawBezel;
    public int bezelColor;
    public int textColor;
    public int graduationColor;
    public int graduationAddColor;
    public int faceColor;
    public int buttonColor;
    int handImageIds[];
    Paint handPaints[];
    public int handColors[];
    int handAlphas[];
    public Bitmap faceBitmap;
    public Bitmap backgroundBitmap;
    public Bitmap faceImage;
    /**
     * When true, the next drawFrame() repaints backgroundBitmap via drawFace() and then clears the
     * flag.
     */
    public boolean redrawFace;
    private Matrix drawMatrix;
    /**
     * Set by applySize() and consumed by update() under the same lock, which then loads bitmaps
     * and rebuilds the layout.
     */
    boolean sizeChanged;
    boolean sizeUpdated;
    /**
     * When true, loadFaceImage() takes MainActivity.previewBitmap instead of reading the stored
     * PNG.
     */
    public boolean faceInMemory = false;
    // A crop was put on the face and not yet written to "<widgetId>.png".
    public boolean imageChanged;
    public boolean prefsLoaded;
    /**
     * Tells update() to call loadFaceImage() once; loadPrefs() sets it to faceHasImg.
     */
    boolean faceImagePending = true;
    /**
     * Per-hand shadow shift in pixels, set in updateLayout() and applied only when drawShadows is
     * on.
     */
    float shadowOffsetX[];
    float shadowOffsetY[];
    public PendingIntent clickIntent;
    public int romanFontNr;
    public int arabicFontNr;
    Bitmap batteryImage;
    /**
     * Marks the battery image as stale, so drawFrame() calls ClockRenderer.drawBattery() before
     * compositing it.
     */
    public boolean backgroundDirty = true;
    Rect batteryRect;
    boolean numberShadows;
    private BroadcastReceiver screenOnReceiver;
    private BroadcastReceiver screenOffReceiver;
    private BroadcastReceiver batteryReceiver;
    /**
     * Draws into faceBitmap once updateLayout() has attached it; drawFrame() renders every frame
     * here.
     */
    public Canvas canvas;
    public TickThread engine = null;
    TimeZone timeZone;
    String timeZoneId;
    Paint facePaint;
    Paint buttonPaint;

    /**
     * Indexed by graduationType: 0 draws nothing, 1 and 2 draw bars, 3 draws dots, 4 and 5 draw a
     * strip, with 5 adding an inner ring pair.
     */
    public static final String[] graduationTypeNames = { "none", "lines", "rounded lines", "dots", "strip",
            "strip & circle" };
    /**
     * Indexed by numbersType; getNumbersDisplayType() folds the "main" entries 2 and 3 onto 0 and
     * 1, and drawFace() skips numerals for 4.
     */
    public static final String[] numbersTypeNames = { "arabic", "roman", "arabic main", "roman main", "none" };

    /**
     * widgetId is the app-widget id or the -1915 wallpaper marker; preview selects the
     * settings-screen instance, which skips prefs, widget registration and the launcher update.
     */
    public ClockWidgetRenderer(Context context, int widgetId, boolean preview) {
        Time time = new Time();
        time.setToNow();
        // The zone here is only a starting value; loadPrefs() replaces it with the stored
        // "timeZone" entry for real widgets.
        setTimeZone(time.timezone);
        Calendar calendar = Calendar.getInstance(this.timeZone);
        this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Subtracting one makes Sunday 0, which is how updateTime() stores it too.
        this.dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        this.month = calendar.get(Calendar.MONTH);
        // maxWidgetSize must be loaded before applySize(), because clampSize() reads it.
        loadMaxSize(context);
        ClockAssets.initResources(context);
        this.widgetId = widgetId;
        this.preview = preview;
        this.handImageIds = new int[3];
        this.handPaints = new Paint[3];
        this.handColors = new int[3];
        this.handAlphas = new int[3];
        // Indices into ClockAssets.bitmapCache for the hour, minute and second hand bitmaps, in
        // handAngles order.
        handImageIds[0] = 7;
        handImageIds[1] = 8;
        handImageIds[2] = 9;
        for (int i = 0; i < this.handPaints.length; i++) {
            this.handPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        }
        this.facePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        this.buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        this.canvas = new Canvas();
        this.drawMatrix = new Matrix();
        // For a real widget the order matters: prefs give the stored size and colors,
        // updateWidget() sets the click action, then applySize() picks the bucket from that stored
        // size.
        if (!preview) {
            registerWidget(context);
            reloadPrefs(context);
            updateWidget(context);
            applySize(this.size);
        } else {
            // The preview is sized from the settings screen's preview height, not from stored
            // prefs.
            applySize(MainActivity.previewHeight);
        }
        // Starts the tick thread; with drawBattery on, it also registers the battery and screen
        // receivers.
        updateRunState(context, true, false);
    }

    /**
     * Returns 0 when the widget has no stored size.
     */
    public static int getSize(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs.id_"
                + String.valueOf(appWidgetId), Context.MODE_PRIVATE);
        return prefs.getInt("size", 0);
    }

    public static void setSize(Context context, int appWidgetId, int size) {
        SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs.id_"
                + String.valueOf(appWidgetId), Context.MODE_PRIVATE);
        prefs.edit().putInt("size", size).commit();
    }

    /**
     * intentType 1 opens MainActivity, 2 launches intentPackage, 0 means no click action (see
     * updateWidget()); only type 2 keeps a package entry.
     */
    public static void saveIntent(Context context, int appWidgetId, int intentType, String intentPackage) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs.id_"
                + String.valueOf(appWidgetId), Context.MODE_PRIVATE).edit();

        prefs.putInt("intentType", intentType);
        if (intentType == 2) {
            prefs.putString("intentPackage", intentPackage);
        } else {
            prefs.remove("intentPackage");
        }
        prefs.commit();
    }

    /**
     * Synchronized so a receiver pair is never registered or torn down twice at once; the battery
     * receiver is switched first, then the screen receivers that turn it off and on with the
     * display.
     */
    private synchronized void setActive(Context context, boolean active) {
        setBatteryReceiver(context, active);
        if (active) {
            Log.e("", "BATTERY CREATE - " + String.valueOf(this.widgetId));
            // Registered only when none is held, so a repeated enable adds no second pair.
            if (screenOnReceiver == null) registerScreenOnReceiver(context);
            if (screenOffReceiver == null) registerScreenOffReceiver(context);
        } else {
            Log.e("", "BATTERY DESTROY - " + String.valueOf(this.widgetId));
            // Both receivers were registered on the application context, so they are removed from
            // that same context.
            if (screenOffReceiver != null) {
                context.getApplicationContext().unregisterReceiver(screenOffReceiver);
            }
            if (screenOnReceiver != null) {
                context.getApplicationContext().unregisterReceiver(screenOnReceiver);
            }
            screenOffReceiver = null;
            screenOnReceiver = null;
        }
    }

    /**
     * Recomputes batteryFraction and redraws only when level or status actually changed, so
     * repeated broadcasts with equal values cost nothing. Missing extras fall back to level -1,
     * scale 100 and status 1.
     */
    private void onBatteryChanged(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", 100);
            int status = intent.getIntExtra("status", 1);
            if (this.batteryLevel != level || this.batteryStatus != status) {
                this.batteryLevel = level;
                this.batteryFraction = ((float) level) / ((float) scale);
                this.batteryStatus = status;
                this.backgroundDirty = true;
                // false keeps the cached dial; only the battery image is marked stale, and the
                // interrupt wakes the tick thread early.
                requestRedraw(false);
            }
            Log.e("", "BATTERY_LEVEL: " + this.batteryFraction);
        }
    }

    /**
     * Draws the 12 hour marks at 30-degree steps and, when drawGraduationAdd is on, four minute
     * marks at 6-degree steps between each pair, in one of three styles chosen by graduationType.
     * Values other than 1 to 5 draw nothing.
     */
    private void drawGraduations(Canvas canvas) {
        this.facePaint.setColor(this.graduationColor);
        RectF erect = new RectF();
        float radiusOut;

        if (this.graduationType == 3) {
            // Dots sit on a circle of 0.41 x size; for size 400 the radius is 164 and each hour
            // dot is 2.6 px, halved to 1.3 for minute dots.
            radiusOut = this.size * 0.82f / 2;
            float dotSize = 0.0065f * this.size;

            for (int i = 0; i < 12; i++) {
                // Subtracting 90 degrees puts i = 0 at the top, because screen y grows downward;
                // the degree value is scaled to radians for Math.cos/sin.
                float angle = i * 30 - 90;
                canvas.drawCircle((float) (Math.cos(angle * 0.0174532925f) * radiusOut) + this.center,
                        (float) (Math.sin(angle * 0.0174532925f) * radiusOut) + this.center, dotSize, this.facePaint);
            }
            if (this.drawGraduationAdd) {
                dotSize *= 0.5f;
                this.facePaint.setColor(this.graduationAddColor);
                for (int i = 0; i < 12; i++) {
                    for (int j = 0; j < 4; j++) {
                        // For i = 0 and j = 0 the angle is -84, one minute past 12; j runs to 24
                        // degrees past each hour mark, so the next hour mark is never drawn twice.
                        float angle = i * 30 + 6 + j * 6 - 90;
                        canvas.drawCircle((float) (Math.cos(angle * 0.0174532925f) * radiusOut) + this.center,
                                (float) (Math.sin(angle * 0.0174532925f) * radiusOut) + this.center, dotSize,
                                this.facePaint);
                    }
                }
            }

        } else if (this.graduationType == 1 || this.graduationType == 2) {
            radiusOut = this.size * 0.84f / 2;

            // len is half the bar width and w the bar length (8 x len); for size 400, len = 1.4
            // and w = 11.2.
            float len = this.size * 0.007f * 0.5f;
            float w = 4 * len * 2;
            RectF ertop = new RectF();
            RectF erbottom = new RectF();
            for (int i = 0; i < 12; i++) {
                float angle = i * 30 - 90;
                float x = (float) (Math.cos(angle * 0.0174532925f) * radiusOut) + this.center;
                float y = (float) (Math.sin(angle * 0.0174532925f) * radiusOut) + this.center;
                erect.left = x - len;
                erect.right = x + len;
                // Style 1 is a plain bar from y to y + w; style 2 trims len off each end and caps
                // both ends with semicircles of radius len, so the total length stays w.
                if (this.graduationType == 1) {
                    erect.top = y;
                    erect.bottom = y + w;
                } else {
                    erect.top = y + len;
                    erect.bottom = y + w - len;
                }
                canvas.save();
                // Rotating by angle + 90 turns the bar, drawn downward from (x, y), to point at
                // the center: at 12 o'clock the rotation is 0, and at 3 o'clock a 90-degree
                // clockwise turn makes it point left.
                canvas.rotate(angle + 90, x, y);
                canvas.drawRect(erect, this.facePaint);
                if (this.graduationType == 2) {
                    ertop.left = x - len;
                    ertop.top = y;
                    ertop.right = x + len;
                    ertop.bottom = y + len * 2;
                    canvas.drawArc(ertop, 180, 180, false, this.facePaint);
                    erbottom.left = x - len;
                    erbottom.top = y + w - 2 * len;
                    erbottom.right = x + len;
                    erbottom.bottom = y + w;
                    canvas.drawArc(erbottom, 0, 180, false, this.facePaint);
                }
                canvas.restore();
            }
            if (this.drawGraduationAdd) {
                // Minor bars are half as wide and 0.6 as long as the hour bars.
                len *= 0.5f;
                w *= 0.6f;
                this.facePaint.setColor(this.graduationAddColor);
                for (int i = 0; i < 12; i++) {
                    for (int j = 0; j < 4; j++) {
                        float angle = i * 30 + 6 + j * 6 - 90;
                        float x = (float) (Math.cos(angle * 0.0174532925f) * radiusOut) + this.center;
                        float y = (float) (Math.sin(angle * 0.0174532925f) * radiusOut) + this.center;
                        erect.left = x - len;
                        erect.right = x + len;
                        if (this.graduationType == 1) {
                            erect.top = y;
                            erect.bottom = y + w;
                        } else {
                            erect.top = y + len;
                            erect.bottom = y + w - len;
                        }
                        canvas.save();
                        canvas.rotate(angle + 90, x, y);
                        canvas.drawRect(erect, this.facePaint);
                        if (this.graduationType == 2) {
                            ertop.left = x - len;
                            ertop.top = y;
                            ertop.right = x + len;
                            ertop.bottom = y + len * 2;
                            canvas.drawArc(ertop, 180, 180, false, this.facePaint);
                            erbottom.left = x - len;
                            erbottom.top = y + w - 2 * len;
                            erbottom.right = x + len;
                            erbottom.bottom = y + w;
                            canvas.drawArc(erbottom, 0, 180, false, this.facePaint);
                        }
                        canvas.restore();
                    }
                }
            }

        } else if (this.graduationType == 4 || this.graduationType == 5) {
            radiusOut = this.size * 0.84f / 2;

            float len = this.size * 0.007f * 0.5f;
            // The strip is w = 6 x len deep, the same depth as the bars drawn across it.
            float w = len * 2 * 3;

            Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(this.size * 0.0015f);
            ringPaint.setColor(graduationColor);

            // Two hairline rings bound the strip band between radiusOut and radiusOut - w.
            canvas.drawCircle(this.center, this.center, radiusOut, ringPaint);
            canvas.drawCircle(this.center, this.center, radiusOut - w, ringPaint);

            if (this.graduationType == 5) {
                float innerRadiusOut;
                // The inner ring pair sits further out (0.555 vs 0.52 of size) for roman numerals
                // or no numerals, leaving room inside for arabic ones.
                if (getNumbersDisplayType() == 1 || this.numbersType == 4) {
                    innerRadiusOut = this.size * 0.555f / 2;
                } else {
                    innerRadiusOut = this.size * 0.52f / 2;
                }

                canvas.drawCircle(this.center, this.center, innerRadiusOut, ringPaint);
                canvas.drawCircle(this.center, this.center, innerRadiusOut - w, ringPaint);
            }

            for (int i = 0; i < 12; i++) {
                float angle = i * 30 - 90;
                float x = (float) (Math.cos(angle * 0.0174532925f) * radiusOut) + this.center;
                float y = (float) (Math.sin(angle * 0.0174532925f) * radiusOut) + this.center;
                erect.top = y;
                erect.left = x - len;
                erect.right = x + len;
                erect.bottom = y + w;
                canvas.save();
                canvas.rotate(angle + 90, x, y);
                canvas.drawRect(erect, this.facePaint);
                canvas.restore();
            }
            // Minor strip bars are narrowed but keep the full depth w, so they span the band like
            // the hour bars.
            if (this.drawGraduationAdd) {
                len *= 0.5f;

                this.facePaint.setColor(this.graduationAddColor);
                for (int i = 0; i < 12; i++) {
                    for (int j = 0; j < 4; j++) {
                        float angle = i * 30 + 6 + j * 6 - 90;
                        float x = (float) (Math.cos(angle * 0.0174532925f) * radiusOut) + this.center;
                        float y = (float) (Math.sin(angle * 0.0174532925f) * radiusOut) + this.center;
                        erect.top = y;
                        erect.left = x - len;
                        erect.right = x + len;
                        erect.bottom = y + w;
                        canvas.save();
                        canvas.rotate(angle + 90, x, y);
                        canvas.drawRect(erect, this.facePaint);
                        canvas.restore();
                    }
                }
            }
        }
    }

    /**
     * Sets faceHasImg in the widget's prefs so the next loadPrefs() schedules loading
     * "<widgetId>.png".
     */
    public static void setFaceHasImg(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs.id_"
                + String.valueOf(appWidgetId), Context.MODE_PRIVATE).edit();

        prefs.putBoolean("faceHasImg", true);
        prefs.commit();
    }

    /**
     * A receiver is created only when none exists. For the sticky ACTION_BATTERY_CHANGED
     * broadcast, registerReceiver returns the last battery intent, which is handled at once so the
     * level is known before the next broadcast.
     */
    private void setBatteryReceiver(Context context, boolean enable) {
        if (enable) {
            if (this.batteryReceiver == null) {
                this.batteryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onBatteryChanged(intent);
                    }
                };
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = context.getApplicationContext().registerReceiver(this.batteryReceiver, filter);
                onBatteryChanged(batteryStatus);
            }
        } else {
            if (batteryReceiver != null) {
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
            }
            batteryReceiver = null;
        }
    }

    /**
     * Draws the numerals on a circle of 0.335 x size in facePaint, with the font, size and
     * orientation chosen by getNumbersDisplayType().
     */
    private void drawNumbers(Canvas canvas) {
        int displayType = getNumbersDisplayType();

        if (this.numberShadows) {
            // The shadow layer is cleared again at the end so later face drawing with facePaint is
            // not shadowed.
            this.facePaint.setShadowLayer(this.size * 0.005f, 0, 0, Color.BLACK);
        }
        this.facePaint.setColor(this.textColor);
        float fontSize;
        float radiusOut = this.size * 0.67f / 2;
        if (displayType == 0) {
            // Arabic numerals sit slightly inward (0.98) on the circle; the typeface is built from
            // assets on every call.
            this.facePaint.setTypeface(Typeface.createFromAsset(ClockAssets.assets, ClockAssets.fonts[this.arabicFontNr].label + ".ttf"));
            // Font size scales with the dial and the font's width factor: for size 400 and a
            // factor of 1, arabic text is 32 px and roman 27.2 px.
            fontSize = this.size / 12.5f * ClockAssets.fontWidths[0][this.arabicFontNr];
            radiusOut *= 0.98f;
        } else {
            this.facePaint.setTypeface(Typeface.createFromAsset(ClockAssets.assets, ClockAssets.fonts[this.romanFontNr].label + ".ttf"));
            fontSize = this.size / 12.5f * ClockAssets.fontWidths[1][this.romanFontNr] * 0.85f;
        }
        this.facePaint.setTextAlign(Paint.Align.LEFT);
        this.facePaint.setTextSize(fontSize);

        Rect pathRect = new Rect();

        // The "main" types 2 and 3 step by 3, so only 12, 3, 6 and 9 are drawn.
        int increment = 1;
        if (this.numbersType != 0 && this.numbersType != 1) {
            increment = 3;
        }
        for (int i = 0; i < 12; i += increment) {
            float angle = i * 30 - 90;
            float x = (float) (Math.cos(angle * 0.0174532925f) * radiusOut) + this.center;
            float y = (float) (Math.sin(angle * 0.0174532925f) * radiusOut) + this.center;

            String number = numerals[displayType][i];
            this.facePaint.getTextBounds(number, 0, number.length(), pathRect);
            float textWidth = this.facePaint.measureText(number, 0, number.length());

            // Text is centered on the point horizontally; the baseline goes half the glyph-bounds
            // height below y, so it is centered vertically too.
            float textX = x - textWidth / 2;

            if (displayType == 0) {
                canvas.drawText(number, textX, (int) (y + (pathRect.height() / 2.0f)), this.facePaint);
            } else if (displayType == 1) {
                canvas.save();
                canvas.rotate(angle + 90, x, y);
                canvas.drawText(number, textX, (int) (y + (pathRect.height() / 2.0f)), this.facePaint);
                canvas.restore();
            }
        }
        this.facePaint.clearShadowLayer();
    }

    /**
     * The interrupt cuts the tick thread's sleep short, so the change is drawn right away instead
     * of at the next second or minute; forceUpdate says whether the dial background must be
     * repainted.
     */
    private void requestRedraw(boolean forceUpdate) {
        this.redrawFace = forceUpdate;
        if (this.engine != null) {
            this.engine.interrupt();
        }
    }

    public static void loadMaxSize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs_global", Context.MODE_PRIVATE);
        maxWidgetSize = prefs.getInt("maxWidgetSizeNr", 4);
    }

    /**
     * Removes this id from the shared registry written by registerWidget() and clears every
     * per-widget setting.
     */
    public static void deletePrefs(Context context, int appWidgetId) {
        Log.e("", "deletePrefs: " + String.valueOf(appWidgetId));
        SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs", Context.MODE_PRIVATE);
        prefs.edit().remove(String.valueOf(appWidgetId)).commit();
        prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs.id_" + String.valueOf(appWidgetId), Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    public static void saveMaxSize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs_global", Context.MODE_PRIVATE);
        prefs.edit().putInt("maxWidgetSizeNr", maxWidgetSize).commit();
    }

    /**
     * Composites one frame into faceBitmap in back-to-front order: cached dial, battery, each
     * visible hand with its shadow, then the hub. Hands with zero alpha are skipped.
     */
    private void drawFrame() {
        this.faceBitmap.eraseColor(Color.TRANSPARENT);
        if (this.redrawFace) {
            this.redrawFace = false;
            drawFace();
        }
        this.canvas.drawBitmap(this.backgroundBitmap, 0, 0, ClockAssets.bitmapPaint);
        if (this.drawBattery) {
            if (this.backgroundDirty) {
                this.backgroundDirty = false;
                ClockRenderer.drawBattery(this);
            }
            this.canvas.drawBitmap(this.batteryImage, null, this.batteryRect, ClockAssets.bitmapPaint);
        }
        for (int i = 0; i < this.handsNr; i++) {
            if (Color.alpha(this.handColors[i]) > 0) {
                // Order matters: scale the source bitmap to widget size, move its pivot onto the
                // center, then rotate about the center, so each hand turns around the dial center
                // and not its own corner.
                this.drawMatrix.setScale(this.scale, this.scale);
                this.drawMatrix.postTranslate(this.handTranslateX[i], this.handTranslateY[i]);
                this.drawMatrix.postRotate(this.handAngles[i], this.center, this.center);

                if (this.drawShadows) {
                    ClockAssets.darkPaint.setAlpha(this.handAlphas[i]);
                    // The shadow is the same bitmap drawn through darkPaint at the hand's shadow
                    // alpha and shifted; the shift is undone before the hand itself is drawn on
                    // top.
                    this.drawMatrix.postTranslate(this.shadowOffsetX[i], this.shadowOffsetY[i]);
                    this.canvas.drawBitmap(ClockAssets.bitmapCache[sizeIndex][handImageIds[i]], this.drawMatrix, ClockAssets.darkPaint);
                    this.drawMatrix.postTranslate(-this.shadowOffsetX[i], -this.shadowOffsetY[i]);
                }
                this.canvas.drawBitmap(ClockAssets.bitmapCache[sizeIndex][handImageIds[i]], this.drawMatrix, this.handPaints[i]);
            }
        }
        // The hub uses bitmap 5 with three hands and bitmap 6 with two; zero alpha in buttonColor
        // hides it.
        if (Color.alpha(this.buttonColor) > 0) {
            this.drawMatrix.setScale(this.scale, this.scale);
            if (this.handsNr == 3) {
                this.drawMatrix.postTranslate(this.hubPosThree, this.hubPosThree);
                this.canvas.drawBitmap(ClockAssets.bitmapCache[sizeIndex][5], this.drawMatrix, this.buttonPaint);
            } else {
                this.drawMatrix.postTranslate(this.hubPosTwo, this.hubPosTwo);
                this.canvas.drawBitmap(ClockAssets.bitmapCache[sizeIndex][6], this.drawMatrix, this.buttonPaint);
            }
        }

    }

    /**
     * Reads "<widgetId>.png" from the app's private files, or takes the settings screen's bitmap
     * when faceInMemory is set. Without a preview bitmap it clears faceHasImg so drawFace() skips
     * the image; on IOException faceImage keeps its previous value.
     */
    private void loadFaceImage(Context context) {
        try {
            if (!faceInMemory) {
                try (InputStream in = context.openFileInput(String.valueOf(widgetId) + ".png")) {
                    faceImage = BitmapFactory.decodeStream(in);
                }
            } else {
                if (MainActivity.previewBitmap != null) {
                    faceImage = MainActivity.previewBitmap;
                } else {
                    faceHasImg = false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turning the screen off only drops the battery receiver; the screen receivers stay registered
     * until setActive(false).
     */
    private void registerScreenOffReceiver(final Context globalContext) {
        this.screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setBatteryReceiver(globalContext, false);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        globalContext.getApplicationContext().registerReceiver(this.screenOffReceiver, filter);
    }

    /**
     * Screen-on brings the battery receiver back, and that registration immediately reads the
     * current level.
     */
    private void registerScreenOnReceiver(final Context globalContext) {
        this.screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setBatteryReceiver(globalContext, true);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        globalContext.getApplicationContext().registerReceiver(this.screenOnReceiver, filter);
    }

    /**
     * Previews and the wallpaper instance are exempt; for a widget with maxWidgetSize 4, a
     * sizeIndex of 6 becomes 4 and size is capped at ClockAssets.sizes[4].
     */
    public void clampSize() {
        if (!this.preview && this.widgetId != -1915) {
            if (this.sizeIndex > maxWidgetSize) {
                this.sizeIndex = maxWidgetSize;
            }
            if (this.size > ClockAssets.sizes[maxWidgetSize]) {
                this.size = ClockAssets.sizes[maxWidgetSize];
            }
        }
    }

    /**
     * A MULTIPLY filter tints the hub bitmap with the chosen color.
     */
    public void setButtonColor(int color) {
        this.buttonColor = color;
        this.buttonPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    public void setHandColor(int index, int color) {
        this.handColors[index] = color;
        this.handPaints[index].setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        // Shadow alpha is derived from the hand color's alpha: 255 gives 100 and 128 gives 50.
        this.handAlphas[index] = (int) (Color.alpha(color) * 0.39215687f);
    }

    /**
     * Row 0 holds arabic and row 1 roman numerals; entry 0 is 12 because position 0 is the top.
     */
    private static final String[][] numerals = { { "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" },
            { "XII", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI" }, };

    /**
     * Builds the click PendingIntent from the stored intentType (default 1) and pushes a layout
     * carrying only that intent; the clock bitmap itself comes from the tick thread. The wallpaper
     * id keeps whatever clickIntent already holds.
     */
    public void updateWidget(Context context) {
        if (this.widgetId != -1915) {
            SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs.id_"
                    + String.valueOf(this.widgetId), Context.MODE_PRIVATE);

            int intentType = prefs.getInt("intentType", 1);

            if (intentType == 1) {
                Intent launchIntent = new Intent(context, MainActivity.class);
                launchIntent.putExtra("widgetId", this.widgetId);
                this.clickIntent = PendingIntent.getActivity(context, this.widgetId, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

            } else if (intentType == 2) {
                String intentPackage = prefs.getString("intentPackage", "");
                // An empty package leaves clickIntent unchanged.
                if (!intentPackage.equals("")) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(intentPackage);
                    if (launchIntent != null) {
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.clickIntent = PendingIntent.getActivity(context, this.widgetId, launchIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        saveIntent(context, this.widgetId, 1, null);
                        launchIntent = new Intent(context, MainActivity.class);
                        launchIntent.putExtra("widgetId", this.widgetId);
                        this.clickIntent = PendingIntent.getActivity(context, this.widgetId, launchIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                }
            } else if (intentType == 0) {
                this.clickIntent = null;
            }
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
        views.setOnClickPendingIntent(R.id.widget_imageview, this.clickIntent);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(this.widgetId, views);
    }

    /**
     * resume starts a TickThread if none runs; pause stops the thread and drops it, so a later
     * resume starts a fresh one. Battery receivers follow only when drawBattery is on, and bitmaps
     * for sizeIndex are unloaded only when pausing with unloadResources.
     */
    public void updateRunState(Context context, boolean resume, boolean unloadResources) {
        if (resume) {
            if (this.engine == null) {
                this.engine = new TickThread();
                this.engine.context = context;
                this.engine.running = true;
                this.engine.start();
                Log.e("", "new engine START: " + String.valueOf(this.widgetId));
            }
        } else {
            if (this.engine != null) {
                this.engine.running = false;
                this.engine.interrupt();
                this.engine = null;
                Log.e("", "Engine STOP: " + String.valueOf(this.widgetId) + ", unload: "
                        + String.valueOf(unloadResources));
            }
        }
        if (this.drawBattery) {
            setActive(context, resume);
        }
        if (!resume && unloadResources) {
            ClockAssets.unloadSize(sizeIndex);
        }
    }

    public void setTimeZone(String timeZoneId) {
        this.timeZoneId = timeZoneId;
        this.timeZone = TimeZone.getTimeZone(timeZoneId);
    }

    /**
     * Hand values are refreshed every tick, while the dial is forced to redraw only when the day
     * or month changes, so the date text shown by drawFace() stays current.
     */
    void updateTime(Calendar calendar) {
        this.hours = calendar.get(Calendar.HOUR);
        this.minutes = calendar.get(Calendar.MINUTE);
        this.seconds = calendar.get(Calendar.SECOND);

        if (calendar.get(Calendar.MONTH) != this.month) {
            this.month = calendar.get(Calendar.MONTH);
            this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            this.dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            requestRedraw(true);
        } else if (calendar.get(Calendar.DAY_OF_MONTH) != this.dayOfMonth) {
            this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            this.dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            requestRedraw(true);
        }
    }

    /**
     * Two hands also makes the tick thread sleep until the next minute.
     */
    public void setHandsNr(boolean hasThreeHands) {
        this.handsNr = hasThreeHands ? 3 : 2;
        requestRedraw(false);
    }

    /**
     * Rebuilds all size-dependent geometry and both bitmaps only when no bitmap exists yet or its
     * width differs from size; it must run after the bucket's bitmaps are loaded, because it reads
     * their dimensions.
     */
    public void updateLayout() {
        if (this.faceBitmap == null || this.size != this.faceBitmap.getWidth()) {
            this.shadowOffsetX = new float[3];
            this.shadowOffsetY = new float[3];
            // For size 400 the offsets are (0.8, 1.6), (1.616, 1.616) and (1.632, 1.632); each
            // hand's shadow falls slightly further than the one before.
            this.shadowOffsetX[0] = this.size * 0.002f;
            this.shadowOffsetY[0] = this.size * 0.004f;
            this.shadowOffsetX[1] = this.shadowOffsetY[0] * 1.01f;
            this.shadowOffsetY[1] = this.shadowOffsetY[0] * 1.01f;
            this.shadowOffsetX[2] = this.shadowOffsetY[1] * 1.01f;
            this.shadowOffsetY[2] = this.shadowOffsetY[1] * 1.01f;

            // If size is 300 and the bucket's source size is 512, scale is about 0.586.
            this.scale = this.size / (float) ClockAssets.sizes[sizeIndex];
            this.center = size / 2.0f;

            Log.e("", "UPDATE_SIZE SIZENR: " + String.valueOf(this.sizeIndex));

            for (int i = 0; i < 3; i++) {
                this.handTranslateX[i] = this.center - (ClockAssets.bitmapCache[sizeIndex][handImageIds[i]].getWidth() * this.scale * 0.5f);

                float offsetY = ClockAssets.bitmapCache[sizeIndex][handImageIds[i]].getHeight();
                // offsetY cancels out, leaving center - scale x height + scale x 160 x sourceSize
                // / 2048: the bitmap's bottom edge falls below the center, so the pivot sits
                // 160/2048 of the source size above the hand's tail end.
                this.handTranslateY[i] = (this.center - this.scale * offsetY) + this.scale * offsetY * (160 * (ClockAssets.sizes[sizeIndex] / 2048f) / offsetY);
            }
            this.hubPosThree = this.center - (ClockAssets.bitmapCache[sizeIndex][5].getWidth() * this.scale * 0.5f);
            this.hubPosTwo = this.center - (ClockAssets.bitmapCache[sizeIndex][6].getWidth() * this.scale * 0.5f);

            // Fresh bitmaps replace the old ones and the shared canvas is retargeted to the new
            // faceBitmap.
            this.backgroundBitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
            this.faceBitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
            this.canvas.setBitmap(this.faceBitmap);

            // For size 400 the battery is 68 x 31 px (68 x 0.47 = 31.96, truncated).
            this.batteryWidth = (int) (this.size * 0.17f);
            this.batteryHeight = (int) (this.batteryWidth * 0.47f);

            updateBatteryPosition();

            // New bitmaps are blank, so the dial and battery must both be redrawn.
            this.redrawFace = true;
            this.backgroundDirty = true;
            this.sizeUpdated = true;
        }
    }

    /**
     * Picks the first bucket whose size is strictly larger than size, or the last bucket when none
     * is; a size equal to a bucket's size goes to the next one up. The lock keeps update() from
     * drawing halfway through the switch.
     */
    public void applySize(int size) {
        synchronized (this) {
            this.size = size;
            Log.e("", "SET_SIZE: " + String.valueOf(this.size));

            this.sizeIndex = ClockAssets.sizes.length - 1;
            for (int i = 0; i < ClockAssets.sizes.length - 1; i++) {
                if (size < ClockAssets.sizes[i]) {
                    this.sizeIndex = i;
                    break;
                }
            }
            clampSize();
            Log.e("", "SIZE_NR: " + String.valueOf(this.sizeIndex));
            // previousSizeIndex is the size this renderer took last, -1 before its first switch.
            ClockAssets.switchSize(this.previousSizeIndex, this.sizeIndex);
            this.previousSizeIndex = this.sizeIndex;
            // sizeChanged makes the next update() load bitmaps and rebuild the layout; the forced
            // redraw wakes the thread for that.
            this.sizeChanged = true;
            requestRedraw(true);
        }
    }

    /**
     * Centers a battery rect on (x, y); integer halving makes odd dimensions lose a pixel.
     */
    public void setBatteryPosition(int x, int y) {
        this.batteryRect = new Rect(x - this.batteryWidth / 2, y - this.batteryHeight / 2,
                x + this.batteryWidth / 2, y + this.batteryHeight / 2);
    }

    /**
     * Copies every stored setting into fields, with defaults for missing keys. The size is read
     * only for real widgets, and graduationAddColor falls back to the graduationColor just loaded,
     * so that order matters. Colors go only into fields; reloadPrefs() pushes them into the
     * paints.
     */
    public void loadPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs.id_"
                + String.valueOf(this.widgetId), Context.MODE_PRIVATE);

        if (!this.preview) {
            this.storedSize = prefs.getInt("size", 0);
            this.size = prefs.getInt("size", 0);

            clampSize();
        }
        setHandsNr(prefs.getInt("handsNr", 3) == 3);
        this.drawGraduationAdd = prefs.getBoolean("drawGraduationAdd", true);

        this.graduationType = prefs.getInt("graduationType", 1);
        this.numbersType = prefs.getInt("numbersType", 0);
        this.drawShadows = prefs.getBoolean("drawShadows", true);
        this.drawBezel = prefs.getBoolean("drawBezel", true);
        this.drawFaceImg = prefs.getBoolean("drawFaceImg", false);
        this.faceHasImg = prefs.getBoolean("faceHasImg", false);
        this.faceImagePending = this.faceHasImg;

        this.bezelColor = prefs.getInt("bezelColor", Color.argb(255, 15, 15, 15));

        this.textColor = prefs.getInt("textColor", Color.argb(255, 15, 15, 15));
        this.graduationColor = prefs.getInt("graduationColor", Color.argb(255, 15, 15, 15));
        this.graduationAddColor = prefs.getInt("graduationAddColor", this.graduationColor);
        this.faceColor = prefs.getInt("faceColor", Color.argb(255, 245, 245, 245));
        this.handColors[0] = prefs.getInt("hourHandColor", Color.argb(255, 30, 30, 30));
        this.handColors[1] = prefs.getInt("minuteHandColor", Color.argb(255, 30, 30, 30));
        this.handColors[2] = prefs.getInt("secondHandColor", Color.argb(255, 210, 30, 30));
        this.arabicFontNr = prefs.getInt("fontNrA", 0);
        this.romanFontNr = prefs.getInt("fontNrR", 0);
        Time time = new Time();
        time.setToNow();
        this.timeZoneId = prefs.getString("timeZone", time.timezone);
        this.timeZone = TimeZone.getTimeZone(this.timeZoneId);
        this.numberShadows = prefs.getBoolean("numberShadows", false);

        this.buttonColor = prefs.getInt("buttonColor", Color.argb(255, 30, 30, 30));

        this.drawBattery = prefs.getBoolean("drawBattery", false);
        this.drawMonth = prefs.getBoolean("drawMonth", false);
        this.drawDay = prefs.getBoolean("drawDay", false);
        this.drawDate = prefs.getBoolean("drawDate", false);
    }

    /**
     * Repaints the static dial into backgroundBitmap: face disc, optional face image clipped to
     * the disc, graduations, numerals, date, then the bezel on top. drawFrame() reuses the result
     * until redrawFace is set again.
     */
    public void drawFace() {
        this.backgroundBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(this.backgroundBitmap);

        if (Color.alpha(this.faceColor) > 0) {
            Paint imagePaint = new Paint();
            // SRC_IN keeps image pixels only where the face disc has already been painted, so the
            // image is clipped to the disc.
            imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            float innerRadiusOut;
            // The disc is slightly larger under the bezel; for size 400 the radius is 177.25 with
            // bezel and about 175.1 without.
            if (this.drawBezel) {
                innerRadiusOut = 1815 / 2048f * this.size / 2;
            } else {
                innerRadiusOut = 1793 / 2048f * this.size / 2;
            }

            this.facePaint.setColor(this.faceColor);
            canvas.drawCircle(this.center, this.center, innerRadiusOut, this.facePaint);

            if (this.drawFaceImg && this.faceHasImg) {
                // scale the face image into the dial and center it
                float bgScale = 1793 / 2027.52f * this.size / faceImage.getHeight();

                this.drawMatrix.setScale(bgScale, bgScale);

                // For size 400 and a 1000 px high image, bgScale is about 0.354 and the offset
                // about 23.1, so the image covers about 23 to 377 px, centered on 200.
                float offsetFactor = (2027.52f - 1793) / 2027.52f * this.size / 2;

                this.drawMatrix.postTranslate(offsetFactor, offsetFactor);
                canvas.drawBitmap(this.faceImage, this.drawMatrix, imagePaint);

                Log.e("", "id: " + String.valueOf(widgetId) + ", scale: " + String.valueOf(this.scale));
                Log.e("", "s: " + String.valueOf(this.size) + ", bgs: " + String.valueOf(bgScale));
            }
        }
        // Graduation type 0 or a fully transparent color skips the marks.
        if (this.graduationType != 0 && Color.alpha(this.graduationColor) > 0) {
            drawGraduations(canvas);
        }

        if (this.numbersType != 4 && Color.alpha(this.textColor) > 0) {
            drawNumbers(canvas);
        }

        if (this.drawMonth || this.drawDate || this.drawDay) {
            ClockRenderer.drawDate(this, canvas, this.center);
        }

        // The bezel is two layers: bitmap 0 tinted with bezelColor, then bitmap 1 drawn untinted
        // over it.
        if (this.drawBezel) {
            this.drawMatrix.setScale(this.scale, this.scale);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            p.setColorFilter(new PorterDuffColorFilter(this.bezelColor, PorterDuff.Mode.MULTIPLY));
            canvas.drawBitmap(ClockAssets.bitmapCache[sizeIndex][0], this.drawMatrix, p);
            canvas.drawBitmap(ClockAssets.bitmapCache[sizeIndex][1], this.drawMatrix, ClockAssets.bitmapPaint);
        }
    }

    /**
     * Needs batteryWidth and batteryHeight from updateLayout(). For size 400 (68 x 31) the center
     * lands near x = 201 and at y = 268 with the inner ring (type 5) or 280 otherwise.
     */
    public void updateBatteryPosition() {
        if (this.graduationType == 5) {
            setBatteryPosition((int) (this.center + (this.batteryWidth * 0.085f - (this.batteryHeight * 0.26f * 0.27f)) / 2), (int) (this.size * 0.67f));
        } else {
            setBatteryPosition((int) (this.center + (this.batteryWidth * 0.085f - (this.batteryHeight * 0.26f * 0.27f)) / 2), (int) (this.size * 0.7f));
        }
    }

    /**
     * Maps numbersType to a numerals row: 0 and 1 pass through, 2 gives 0, 3 gives 1, and 4 gives
     * 2, a row drawNumbers() is never called with.
     */
    public int getNumbersDisplayType() {
        int displayType;
        if (this.numbersType == 0 || this.numbersType == 1) {
            displayType = this.numbersType;
        } else {
            displayType = this.numbersType - 2;
        }
        return displayType;
    }

    /**
     * Writes every display setting in one commit; size, faceHasImg and the click intent are stored
     * by their own static helpers.
     */
    public void savePrefs(Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs.id_"
                + String.valueOf(this.widgetId), Context.MODE_PRIVATE).edit();

        prefs.putInt("handsNr", this.handsNr);
        prefs.putBoolean("drawGraduationAdd", this.drawGraduationAdd);

        prefs.putInt("graduationType", this.graduationType);
        prefs.putInt("numbersType", this.numbersType);

        prefs.putBoolean("drawShadows", this.drawShadows);
        prefs.putBoolean("drawBezel", this.drawBezel);
        prefs.putBoolean("drawFaceImg", this.drawFaceImg);

        prefs.putInt("bezelColor", this.bezelColor);

        prefs.putInt("textColor", this.textColor);
        prefs.putInt("graduationColor", this.graduationColor);
        prefs.putInt("graduationAddColor", this.graduationAddColor);
        prefs.putInt("faceColor", this.faceColor);
        prefs.putInt("hourHandColor", this.handColors[0]);
        prefs.putInt("minuteHandColor", this.handColors[1]);
        prefs.putInt("secondHandColor", this.handColors[2]);
        prefs.putInt("fontNrA", this.arabicFontNr);
        prefs.putInt("fontNrR", this.romanFontNr);
        prefs.putString("timeZone", this.timeZoneId);
        prefs.putBoolean("numberShadows", this.numberShadows);

        prefs.putInt("buttonColor", this.buttonColor);

        prefs.putBoolean("drawBattery", this.drawBattery);
        prefs.putBoolean("drawMonth", this.drawMonth);
        prefs.putBoolean("drawDay", this.drawDay);
        prefs.putBoolean("drawDate", this.drawDate);

        prefs.commit();
    }

    /**
     * loadPrefs() sets only fields, so the hand and hub colors are pushed into their paints here,
     * and the dial is flagged for repainting.
     */
    public void reloadPrefs(Context context) {
        loadPrefs(context);
        for (int i = 0; i < 3; i++) {
            setHandColor(i, this.handColors[i]);
        }
        setButtonColor(this.buttonColor);
        this.redrawFace = true;
    }

    /**
     * Runs once per tick on the thread: applies pending prefs, battery and face-image work, then
     * computes the hand angles and draws. At 10:15:30 with three hands, the angles are 180, 93 and
     * 307.75; with two hands they are 90 and 307.5.
     */
    public void update(Context context) {
        if (this.reloadPrefs) {
            this.reloadPrefs = false;
            reloadPrefs(context);
            this.batteryPending = true;
        }
        if (this.batteryPending) {
            this.batteryPending = false;
            setActive(context, this.drawBattery);
            this.backgroundDirty = this.drawBattery;
        }
        if (this.faceImagePending) {
            this.faceImagePending = false;
            loadFaceImage(context);
            this.redrawFace = true;
        }
        if (this.handsNr == 3) {
            this.handAngles[2] = this.seconds * 6;
            // The fraction from seconds or minutes makes minute and hour hands move smoothly
            // between marks.
            this.handAngles[1] = this.minutes * 6 + this.handAngles[2] / 60;
        } else {
            this.handAngles[1] = this.minutes * 6;
        }
        this.handAngles[0] = this.hours * 30 + this.handAngles[1] / 12;

        // Shares the lock with applySize() so sizeIndex, the loaded bitmaps and the layout all
        // belong to the same bucket.
        synchronized (this) {
            if (this.sizeChanged) {
                // Bitmaps are loaded here only when no renderer holds this bucket yet.
                if (ClockAssets.refCounts[sizeIndex] <= 0) {
                    ClockAssets.ensureBuffers();
                    ClockAssets.loadSize(sizeIndex);
                }
                this.sizeChanged = false;
                updateLayout();
            }
            // Nothing is drawn while the bucket holds no references, so the drawing code never
            // reads unloaded bitmaps.
            if (ClockAssets.refCounts[sizeIndex] > 0) {
                drawFrame();
            }
        }
    }

    /**
     * Records the id in the shared registry file, which deletePrefs() later removes.
     */
    public void registerWidget(Context context) {
        Log.e("", "Put In Prefs: " + String.valueOf(this.widgetId));

        SharedPreferences prefs = context.getSharedPreferences("com.belletro.clockwidget.prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt(String.valueOf(this.widgetId), this.widgetId).commit();
    }

    /**
     * Ticks until running is cleared, drawing and sending the widget image each pass;
     * updateRunState() stops it by clearing running and interrupting its sleep.
     */
    class TickThread extends Thread {
        boolean running;
        Context context;
        /**
         * Set from outside for the wallpaper instance; within run() it refers to this field, not
         * the renderer's own engine.
         */
        ClockWallpaperService.WallpaperEngine engine;

        @Override
        public void run() {
            while (running) {
                // A fresh Calendar in the current zone each pass, so zone changes made by
                // loadPrefs() or setTimeZone() apply on the next tick.
                Calendar calendar = Calendar.getInstance(timeZone);
                updateTime(calendar);

                // -1915 marks the live wallpaper instance
                if (widgetId == -1915) {
                    if (this.engine != null) {
                        this.engine.drawFrame();
                    }
                } else {
                    // For a preview the thread only keeps the time fields current.
                    if (!preview) {
                        update(this.context);

                        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.clock_widget);
                        views.setImageViewBitmap(R.id.widget_imageview, faceBitmap);
                        if (clickIntent != null) {
                            views.setOnClickPendingIntent(R.id.widget_imageview, clickIntent);
                        }
                        AppWidgetManager manager = AppWidgetManager.getInstance(this.context);
                        manager.updateAppWidget(widgetId, views);
                    }
                }
                try {
                    int miliseconds;
                    // Sleeps until the next second boundary, or the next minute with two hands: at
                    // 12.340 s it waits 660 ms, or 47,660 ms.
                    if (handsNr == 3) {
                        miliseconds = 1000 - calendar.get(Calendar.MILLISECOND);
                    } else {
                        miliseconds = 60000 - calendar.get(Calendar.MILLISECOND) - calendar.get(Calendar.SECOND) * 1000;
                    }
                    // sleep is skipped at zero so an exact boundary loops at once.
                    if (miliseconds > 0) {
                        sleep(miliseconds);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
