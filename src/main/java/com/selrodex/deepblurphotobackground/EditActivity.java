/*
 * Runs the photo editing screen. It loads the chosen image, scales it to fit the free area, and
 * lays a blurred copy on a DrawingView over it, so the user can paint blur with a chosen stroke
 * width and radius. Effects change the shown photo and rebuild the blurred layer from the result.
 * Stickers, caption images and typed text become StickerView children of rlphoto, and
 * dispatchTouchEvent routes taps to them. kindEdit decides whether the toolbar action and back key
 * save the composite or finish text entry; saving writes rlphoto's drawing cache as a JPEG and
 * then opens SaveActivity, sometimes after an interstitial ad.
 */
package com.selrodex.deepblurphotobackground;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.commit451.nativestackblur.NativeStackBlur;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.selrodex.deepblurphotobackground.adapter.ColorAdapter;
import com.selrodex.deepblurphotobackground.adapter.ColorAdapter2;
import com.selrodex.deepblurphotobackground.adapter.EffectAdapter;
import com.selrodex.deepblurphotobackground.adapter.FontAdapter;
import com.selrodex.deepblurphotobackground.adapter.GalleryAdapter;
import com.selrodex.deepblurphotobackground.bitmap.BitmapLoader;
import com.selrodex.deepblurphotobackground.bitmap.BitmapProcessing;
import com.selrodex.deepblurphotobackground.other.DisplayUtil;
import com.selrodex.deepblurphotobackground.other.DrawingView;
import com.selrodex.deepblurphotobackground.other.StickerView;
import com.selrodex.deepblurphotobackground.other.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class EditActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Decides which menu item onPrepareOptionsMenu shows: true shows the animated loader and false
     * the save or done item. setupAppBar clears it, and saveAndGo sets it before a save and clears
     * it after.
     */
    private boolean mShowLoader = true;
    /**
     * Path of the last saved JPEG, read when the interstitial closes to open SaveActivity; it is
     * the empty string when savePhoto failed.
     */
    private String savePath;
    /**
     * Toolbar background and widget tint, read from intent extras in setupViews; the widget color
     * also tints the menu icons.
     */
    private int mToolbarColor;
    private int mToolbarWidgetColor;
    /**
     * Display width in pixels, used to size the floating controls, fit the photo and scale
     * stickers to half of it.
     */
    private int widthScreen;

    private String mToolbarTitle;
    /**
     * Two icons swapped on menuItemCrop: the done icon while the text panel is open, the save icon
     * otherwise.
     */
    private Drawable menuItemCropIconDone;
    private Drawable menuItemCropIconSave;
    private MenuItem menuItemCrop;
    /**
     * Stroke widths for the painting brush, parsed with Integer.parseInt when the first spinner
     * changes.
     */
    private String[] sizeArray;
    /**
     * Blur radii parsed with Integer.parseInt; position 0 of the spinner is handled as a fixed
     * radius of 15.
     */
    private String[] blurArray;
    /**
     * The two spinners share one listener, onItemSelected, and are told apart by their tags "0"
     * and "1".
     */
    private Spinner spinner;
    private Spinner blurradius;
    /**
     * listItem is reused by the effect, caption and sticker loaders, so it holds only the list
     * loaded last; listfont holds font asset paths.
     */
    private String[] listItem, listfont;
    /**
     * Set during ACTION_DOWN when the touch landed on a sticker or one of its handles; read on
     * ACTION_UP to decide whether to clear sticker selection.
     */
    private boolean checkTouch;

    private TextView toolbarTitle;
    /**
     * The source photo. After the first layout it is replaced by a copy scaled to the photo area,
     * and effects and blur radius changes always start from it, so effects do not stack.
     */
    private Bitmap bmmain;
    /**
     * The current fully blurred image. The drawing layer only gets copies of it, so undo can
     * restore the untouched blur.
     */
    private Bitmap bmtouch;
    private RelativeLayout rlmain, rlphoto, rltext, rlback;
    private RecyclerView rvselect, rvtext;
    private ImageView ivphoto, ivundo, ivalign, ivcircle;
    private ImageView ictouch, iceffect, ictext, icsnap, icabc;
    private DrawingView blurLayer;
    private GalleryAdapter galleryAdapter;
    private EffectAdapter effectAdapter;
    /**
     * Kept so ACTION_UP can test by identity whether the sticker color picker is the adapter now
     * shown in rvselect.
     */
    private ColorAdapter2 colorAdapter2;
    private AutofitTextView afltext;
    private EditText edtext;
    /**
     * Hex color strings passed to Color.parseColor, shared by the text color list and the sticker
     * color picker.
     */
    private String[] listColor = {"#000000", "#515A5A", "#AAB7B8", "#FFFFFF", "#873600", "#DC7633", "#9C640C",
            "#9A7D0A", "#0E6655", "#1D8348", "#52BE80", "#48C9B0", "#1A5276", "#2980B9",
            "#5DADE2", "#5B2C6F", "#A569BD", "#C39BD3", "#7B241C", "#C0392B", "#E74C3C",
            "#FA8072", "#F08080",};

    private InterstitialAd mInterstitialAd;
    /**
     * 0 while editing the photo, 1 while the text panel is open; onOptionsItemSelected and
     * onKeyDown branch on it.
     */
    private int kindEdit = 0;
    /**
     * Style and text of the caption being edited. loadSampleText updates them, and they are copied
     * onto a StickerView when the text is confirmed.
     */
    private String colorsample, fontsample, textsample;
    /**
     * Double tap detection: firstTouch marks a pending first tap on a sticker and timetouch is
     * when it happened.
     */
    private boolean firstTouch = false;
    private long timetouch;
    /**
     * Read when the interstitial closes: true continues to SaveActivity after a save, false
     * finishes the activity after back or home.
     */
    private boolean isNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit);
        Intent intent = getIntent();
        // Must run before the icons are tinted below, since it sets mToolbarWidgetColor from the
        // intent.
        setupViews(intent);
        isNext = false;
        // Needed by the control layout below and by the photo fitting in the layout listener.
        widthScreen = DisplayUtil.getDisplayWidthPixels(this);
        // The image is decoded within 1440x1440. On failure the activity finishes, back to the
        // start screen, and none of the views, listeners or ads below are set up.
        bmmain = BitmapLoader.load(this, new int[]{1440, 1440}, new File(intent.getData().getPath()).getAbsolutePath());
        if (bmmain == null) {
            try {
                Toast.makeText(this, "Couldn't handle this image, It has large size!",
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
            return;
        }

        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same resource.
        menuItemCropIconDone = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_done);
        menuItemCropIconDone.mutate();
        menuItemCropIconDone.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        menuItemCropIconSave = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_save);
        menuItemCropIconSave.mutate();
        menuItemCropIconSave.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        rlmain = (RelativeLayout) findViewById(R.id.rlmain);
        rlback = (RelativeLayout) findViewById(R.id.rlback);
        rlphoto = (RelativeLayout) findViewById(R.id.rlphoto);
        ivphoto = (ImageView) findViewById(R.id.ivphoto);
        // Added after rlphoto's layout children, so it is drawn over them and stickers added later
        // are drawn over it.
        blurLayer = new DrawingView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        blurLayer.setLayoutParams(layoutParams);
        rlphoto.addView(blurLayer);

        // Undo button, a square of one tenth of the screen width centered in the left third. With
        // a width of 1080 it is 108 px, and the left margin (360 - 108) / 2 = 126 puts its center
        // at 180.
        ivundo = new ImageView(this);
        ivundo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icundo));
        layoutParams = new RelativeLayout.LayoutParams(widthScreen / 10, widthScreen / 10);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.llcontrol);
        layoutParams.setMargins((widthScreen / 3 - widthScreen / 10) / 2, 0, 0, 30);
        ivundo.setLayoutParams(layoutParams);
        rlmain.addView(ivundo);
        ivundo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh mutable copy is passed each time, so the layer can draw into it while
                // bmtouch stays as the clean blur.
                blurLayer.onClickUndo(BitmapProcessing.mutableCopy(bmtouch));
            }
        });

        // Brush size spinner, a quarter of the width wide and starting at two thirds of it; at
        // 1080 px it spans 720 to 990.
        spinner = new Spinner(this);
        sizeArray = getResources().getStringArray(R.array.size_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, sizeArray);
        spinner.setAdapter(adapter);
        layoutParams = new RelativeLayout.LayoutParams(widthScreen / 4, widthScreen / 10);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.llcontrol);
        layoutParams.setMargins(widthScreen * 2 / 3, 0, 0, 30);
        spinner.setLayoutParams(layoutParams);
        spinner.setBackgroundColor(ContextCompat.getColor(this, R.color.ucrop_color_widget_background));
        spinner.setSelection(0);
        // Tag "0" sends this spinner's changes to the stroke width branch of onItemSelected.
        spinner.setTag("0");
        spinner.setOnItemSelectedListener(this);
        rlmain.addView(spinner);

        blurradius = new Spinner(this);
        blurArray = getResources().getStringArray(R.array.blur_array);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.spinner_layout, blurArray);
        blurradius.setAdapter(adapter1);
        layoutParams = new RelativeLayout.LayoutParams(widthScreen / 4, widthScreen / 10);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.llcontrol);
        // Centers the radius spinner in the middle third: at 1080 px the margin is 360 + (360 -
        // 270) / 2 = 405, so it spans 405 to 675.
        layoutParams.setMargins(widthScreen / 3 + (widthScreen / 3 - widthScreen / 4) / 2, 0, 0, 30);
        blurradius.setLayoutParams(layoutParams);
        blurradius.setBackgroundColor(ContextCompat.getColor(this, R.color.ucrop_color_widget_background));
        blurradius.setSelection(0);
        // Tag "1" sends this spinner's changes to the blur rebuild branch of onItemSelected.
        blurradius.setTag("1");
        blurradius.setOnItemSelectedListener(this);
        rlmain.addView(blurradius);

        rvselect = (RecyclerView) findViewById(R.id.rvselect);
        // Horizontal strip shared by the effect, caption and sticker lists and by the sticker
        // color picker, each set as its adapter in turn.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvselect.setLayoutManager(layoutManager);

        AdView adView = (AdView) findViewById(R.id.adView);
        // The banner loads only when ads are on; in debug builds the request also lists test
        // devices, including this device's id.
        if (Util.IS_DISPLAY_ADS) {
            if (Util.IS_DEBUG) {
                String deviceId = Util.getDeviceID(this);
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").addTestDevice(deviceId).build();
                adView.loadAd(adRequest);
            } else {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }

        ictouch = (ImageView) findViewById(R.id.ictouch);
        // Touch mode is the only mode that lets blurLayer take painting strokes and shows the undo
        // button and both spinners.
        ictouch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarTitle.setText(getResources().getString(R.string.touch));
                blurLayer.setTouchable(true);
                ivundo.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                blurradius.setVisibility(View.VISIBLE);
                rvselect.setVisibility(View.GONE);
            }
        });

        iceffect = (ImageView) findViewById(R.id.iceffect);
        // Effects, stickers and captions modes all stop painting, hide the painting controls and
        // fill rvselect with their own list.
        iceffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarTitle.setText(getResources().getString(R.string.effects));
                blurLayer.setTouchable(false);
                ivundo.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                blurradius.setVisibility(View.GONE);
                rvselect.setVisibility(View.VISIBLE);
                loadEffect();
            }
        });

        icsnap = (ImageView) findViewById(R.id.icsnap);
        icsnap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarTitle.setText(getResources().getString(R.string.stickers));
                blurLayer.setTouchable(false);
                ivundo.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                blurradius.setVisibility(View.GONE);
                rvselect.setVisibility(View.VISIBLE);
                loadSnap();
            }
        });

        icabc = (ImageView) findViewById(R.id.icabc);
        icabc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarTitle.setText(getResources().getString(R.string.captions));
                blurLayer.setTouchable(false);
                ivundo.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                blurradius.setVisibility(View.GONE);
                rvselect.setVisibility(View.VISIBLE);
                loadABC();
            }
        });

        ictext = (ImageView) findViewById(R.id.ictext);
        ictext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the text panel for a new caption. kindEdit 1 switches the menu and back
                // key to text handling, and the tags are reset to centered with no shadow.
                kindEdit = 1;
                toolbarTitle.setText(getResources().getString(R.string.addtext));
                blurLayer.setTouchable(false);
                ivundo.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                blurradius.setVisibility(View.GONE);
                rvselect.setVisibility(View.VISIBLE);
                rltext.setVisibility(View.VISIBLE);
                rvtext.setVisibility(View.GONE);
                edtext.setVisibility(View.VISIBLE);
                edtext.requestFocus();
                afltext.setText("");
                edtext.setText("");
                ivalign.setTag(1);
                ivalign.setImageResource(R.drawable.iccentertextalignment);
                ivcircle.setTag(0);
                ivcircle.setImageResource(R.drawable.iccircle);
                afltext.setShadowLayer(0, 0, 0, Color.WHITE);
                // Disables the mode buttons until the caption is confirmed or cancelled.
                clickable(false);
                // The empty text argument leaves the text alone, so this only restores white and
                // the main font.
                loadSampleText("#ffffff", Util.FONT_MAIN, "");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
                // menuItemCrop is assigned in onCreateOptionsMenu, so this relies on the menu
                // having been created before the button is clicked.
                menuItemCrop.setIcon(menuItemCropIconDone);
            }
        });

        rltext = (RelativeLayout) findViewById(R.id.rltext);
        rvtext = (RecyclerView) findViewById(R.id.rvtext);
        afltext = (AutofitTextView) findViewById(R.id.afltext);
        edtext = (EditText) findViewById(R.id.edtext);

        ImageView ivchangetext = (ImageView) findViewById(R.id.ivchangetext);
        ivchangetext.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // Switches the panel from the font or color list back to the text field and shows
                // the keyboard.
                rvtext.setVisibility(View.GONE);
                edtext.setVisibility(View.VISIBLE);
                edtext.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        Typeface tfedtext = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        edtext.setTypeface(tfedtext);
        edtext.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors every edit into afltext, the preview that is rasterized when the caption
                // is confirmed.
                afltext.setText(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {


            }
        });

        ImageView ivchangefont = (ImageView) findViewById(R.id.ivchangefont);
        ivchangefont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the font list in place of the text field; a new horizontal layout manager
                // is set each time the panel switches.
                rvtext.setVisibility(View.VISIBLE);
                edtext.setVisibility(View.GONE);
                closeKeyboard();
                LinearLayoutManager layoutManager2 = new LinearLayoutManager(EditActivity.this, LinearLayoutManager.HORIZONTAL, false);
                rvtext.setLayoutManager(layoutManager2);
                loadFont();

            }
        });

        ImageView ivchangecolor = (ImageView) findViewById(R.id.ivchangecolor);
        ivchangecolor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rvtext.setVisibility(View.VISIBLE);
                edtext.setVisibility(View.GONE);
                closeKeyboard();
                LinearLayoutManager layoutManager2 = new LinearLayoutManager(EditActivity.this, LinearLayoutManager.HORIZONTAL, false);
                rvtext.setLayoutManager(layoutManager2);
                ColorAdapter colorAdapter = new ColorAdapter(listColor, EditActivity.this);
                rvtext.setAdapter(colorAdapter);
                colorAdapter.setOnItemClickListener(new ColorAdapter.OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View v, String assetName) {
                        // Empty font and text arguments make this change only the color.
                        loadSampleText(assetName, "", "");
                    }
                });
            }
        });

        // ivalign keeps its state as an Integer tag, 1 centered, 2 left, 3 right, which
        // setAlignText reads and StickerView stores.
        ivalign = (ImageView) findViewById(R.id.ivalign);
        ivalign.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setAlignText();
            }
        });

        // ivcircle's Integer tag is 0 for no shadow and 1 for the white shadow, toggled by
        // setCircleText.
        ivcircle = (ImageView) findViewById(R.id.ivcircle);
        ivcircle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setCircleText();
            }
        });

        // Creates the interstitial and requests its first ad now, so it may already be loaded when
        // the user saves or leaves.
        loadPopup();

        // Runs once after the first layout pass, when rlback has a measured size; it fits the
        // photo into that space and creates the blurred layer. Any exception here is only printed,
        // which leaves ivphoto empty and blurLayer without a canvas.
        rlback.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //Removing layout listener to avoid multiple calls
                try {

                    // The removal method was renamed in API 16; older versions only have the
                    // deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        rlback.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rlback.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // This first value is replaced in both branches below.
                    RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(rlback.getMeasuredWidth(),
                            rlback.getMeasuredHeight());

                    // Both shapes leave room for the bottom banner, and portrait photos also get a
                    // 10 dp top margin. With a measured height of 1500, a banner of 150 and a
                    // margin of 30, a portrait area is 1320 high starting 30 down, a landscape
                    // area 1350.
                    int margin = DisplayUtil.dip2px(EditActivity.this, 10);
                    int heightBanner = AdSize.SMART_BANNER.getHeightInPixels(EditActivity.this);
                    if (bmmain.getHeight() > bmmain.getWidth()) {
                        backParams = new RelativeLayout.LayoutParams(rlback.getMeasuredWidth(),
                                rlback.getMeasuredHeight() - margin - heightBanner);
                        backParams.setMargins(0, margin, 0, 0);
                    } else {
                        backParams = new RelativeLayout.LayoutParams(rlback.getMeasuredWidth(),
                                rlback.getMeasuredHeight() - heightBanner);
                        backParams.setMargins(0, 0, 0, 0);
                    }

                    backParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    backParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
                    rlback.setLayoutParams(backParams);

                    // The banner is pinned to the bottom at the same height that was taken from
                    // the photo area above.
                    RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightBanner);
                    bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    adView.setLayoutParams(bannerParams);

                    RelativeLayout.LayoutParams photoParams;
                    // Wide or square photo: try full screen width first, and fit to the area
                    // height when the scaled height would not fit. A 1440x1080 photo on a 1080
                    // wide screen gives 1080 * 1080 / 1440 = 810, which fits a height of 1350, so
                    // the photo becomes 1080x810.
                    if (bmmain.getWidth() >= bmmain.getHeight()) {
                        if ((widthScreen * bmmain.getHeight() / bmmain.getWidth()) > backParams.height) {

                            photoParams = new RelativeLayout.LayoutParams(
                                    backParams.height * bmmain.getWidth() / bmmain.getHeight(), backParams.height);

                            photoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            rlphoto.setLayoutParams(photoParams);
                            // The target size is computed from the old bmmain before the field is
                            // replaced; integer division truncates each side.
                            bmmain = BitmapProcessing.resizeBitmap(bmmain, backParams.height * bmmain.getWidth()
                                    / bmmain.getHeight(), backParams.height);
                        } else {

                            photoParams = new RelativeLayout.LayoutParams(widthScreen, widthScreen * bmmain.getHeight() / bmmain.getWidth());

                            photoParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            rlphoto.setLayoutParams(photoParams);
                            bmmain = BitmapProcessing.resizeBitmap(bmmain, widthScreen, widthScreen * bmmain.getHeight() / bmmain.getWidth());
                        }
                    } else {

                        // Tall photo: try the full area height first, and fit to screen width when
                        // the scaled width is too large. A 1080x1440 photo in a 1320 high area
                        // gives 1320 * 1080 / 1440 = 990, within 1080, so it becomes 990x1320.
                        if ((backParams.height * bmmain.getWidth() / bmmain.getHeight()) > widthScreen) {
                            photoParams = new RelativeLayout.LayoutParams(widthScreen, widthScreen * bmmain.getHeight() / bmmain.getWidth());

                            photoParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            rlphoto.setLayoutParams(photoParams);
                            bmmain = BitmapProcessing.resizeBitmap(bmmain, widthScreen, widthScreen * bmmain.getHeight() / bmmain.getWidth());
                        } else {
                            photoParams = new RelativeLayout.LayoutParams(backParams.height * bmmain.getWidth() / bmmain.getHeight(), backParams.height);

                            photoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            rlphoto.setLayoutParams(photoParams);
                            bmmain = BitmapProcessing.resizeBitmap(bmmain, backParams.height * bmmain.getWidth() / bmmain.getHeight(), backParams.height);
                        }
                    }

                    // From here on bmmain is the screen sized copy, which effects, blur rebuilds
                    // and undo all work from.
                    ivphoto.setImageBitmap(bmmain);
                    // bmtouch is the photo blurred at radius 15. blurLayer receives a copy, so
                    // drawing on the layer never alters bmtouch, and undo can restore from it.
                    bmtouch = NativeStackBlur.process(bmmain, 15);
                    blurLayer.onCanvasInitialization(BitmapProcessing.mutableCopy(bmtouch));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cycles alignment centered, left, right and back to centered; the tag always names the
     * alignment now applied, and any other tag value is ignored.
     */
    private void setAlignText() {
        if (ivalign.getTag().equals(1)) {
            afltext.setGravity(Gravity.LEFT);
            ivalign.setImageResource(R.drawable.icalignleft);
            ivalign.setTag(2);
        } else if (ivalign.getTag().equals(2)) {
            afltext.setGravity(Gravity.RIGHT);
            ivalign.setImageResource(R.drawable.icalignright);
            ivalign.setTag(3);
        } else if (ivalign.getTag().equals(3)) {
            afltext.setGravity(Gravity.CENTER);
            ivalign.setImageResource(R.drawable.iccentertextalignment);
            ivalign.setTag(1);
        }
    }

    /**
     * Toggles a white shadow of radius 1.6 offset by 4 px on the preview, keeping the tag in step
     * with the icon.
     */
    private void setCircleText() {
        if (ivcircle.getTag().equals(0)) {
            ivcircle.setImageResource(R.drawable.iccirclepressed);
            ivcircle.setTag(1);
            afltext.setShadowLayer(1.6f, 4, 4, Color.WHITE);
        } else if (ivcircle.getTag().equals(1)) {
            ivcircle.setTag(0);
            ivcircle.setImageResource(R.drawable.iccircle);
            afltext.setShadowLayer(0, 0, 0, Color.WHITE);
        }
    }

    private void loadPopup() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitialads));
        // Both places that show the ad depend on this handler. After a save it asks for a new ad
        // and opens SaveActivity with savePath; after back or home it finishes the activity.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (isNext) {
                    requestNewInterstitial();
                    Intent intent = new Intent().setClass(EditActivity.this, SaveActivity.class);
                    intent.setData(Uri.parse(savePath));
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        // Requests nothing when ads are off, so isLoaded stays false and callers take their path
        // without an ad.
        if (Util.IS_DISPLAY_ADS) {
            if (Util.IS_DEBUG) {
                String deviceId = Util.getDeviceID(this);
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                        .addTestDevice(deviceId).build();
                mInterstitialAd.loadAd(adRequest);
            } else {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        }
    }

    private void setClick() {
        // Routes a tapped asset by substring in the order "sticker_", "text_", "snap_", and
        // ignores taps while the text panel is open.
        galleryAdapter.setOnItemClickListener(new GalleryAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View v, String assetName) {
                if (rltext.getVisibility() == View.GONE) {
                    if (assetName.contains("sticker_")) {
                        addStickerItem(assetName);
                    } else if (assetName.contains("text_")) {
                        addABC(assetName);
                    } else if (assetName.contains("snap_")) {
                        addSnap(assetName);
                    }
                }
            }
        });
    }

    private void effectClick() {
        // Only names with "thumb_effect_" are applied, and only while the text panel is closed.
        effectAdapter.setOnItemClickListener(new EffectAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View v, String assetName) {
                if (rltext.getVisibility() == View.GONE) {
                    if (assetName.contains("thumb_effect_")) {
                        addEffect(assetName);
                    }
                }
            }
        });
    }

    private void addEffect(String assetName) {
        Bitmap bmeffect;
        // The "effect_00001" entry shows the unprocessed bmmain.
        if (assetName.contains("effect_00001"))
        {
            bmeffect =bmmain;
            ivphoto.setImageBitmap(bmeffect);
        }
        else {
            // The full lookup asset is named from the thumbnail: "thumb_" is removed and "jpg"
            // becomes "png", so "effects/thumb_effect_00002.jpg" loads "effects/effect_00002.png",
            // decoded within 512x512.
            bmeffect = BitmapProcessing.LookupImage(EditActivity.this, bmmain, BitmapLoader.loadFromAsset(this, new int[]{512, 512}, assetName.replace("thumb_", "").replace("jpg", "png")));
            ivphoto.setImageBitmap(bmeffect);
        }
        // The blur layer is rebuilt from the effect result, so painted blur matches the filtered
        // photo. Position 0 uses radius 15, other positions the parsed blurArray value; for an
        // ArrayAdapter the selected item id is its position.
        if (blurradius.getSelectedItemId() == 0) {
            bmtouch = NativeStackBlur.process(bmeffect, 15);
            blurLayer.addImage(BitmapProcessing.mutableCopy(bmtouch));
        } else {
            bmtouch = NativeStackBlur.process(bmeffect, Integer.parseInt(blurArray[(int) blurradius.getSelectedItemId()]));
            blurLayer.addImage(BitmapProcessing.mutableCopy(bmtouch));
        }
    }

    @SuppressLint("PrivateResource")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tints the loader icon with the widget color and starts its animation; a tint failure is
        // only logged and the icon is still started.
        getMenuInflater().inflate(R.menu.ucrop_menu_activity, menu);
        MenuItem menuItemLoader = menu.findItem(R.id.menu_loader);
        Drawable menuItemLoaderIcon = menuItemLoader.getIcon();
        if (menuItemLoaderIcon != null) {
            try {
                menuItemLoaderIcon.mutate();
                menuItemLoaderIcon.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
                menuItemLoader.setIcon(menuItemLoaderIcon);
            } catch (IllegalStateException e) {
                Log.i("Photos to Collage", e.getMessage());
            }
            ((Animatable) menuItemLoader.getIcon()).start();
        }

        // Kept in a field so the text panel and key handlers can swap its icon between save and
        // done.
        menuItemCrop = menu.findItem(R.id.menu_crop);
        menuItemCrop.setIcon(menuItemCropIconSave);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible, chosen by mShowLoader.
        menu.findItem(R.id.menu_crop).setVisible(!mShowLoader);
        menu.findItem(R.id.menu_loader).setVisible(mShowLoader);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Photo mode: the action item saves and continues to SaveActivity, and home leaves,
        // through the interstitial when one is loaded, since onAdClosed then finishes.
        if (kindEdit == 0) {
            if (item.getItemId() == R.id.menu_crop) {
                isNext = true;
                clickSave();
            } else if (item.getItemId() == android.R.id.home) {
                isNext = false;
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    finish();
                }
            }
        } else if (kindEdit == 1) {
            // Text mode confirm: afltext is drawn through its drawing cache and copied to a bitmap
            // before caching is turned off. Empty text adds nothing, but the panel still closes
            // below.
            if (item.getItemId() == R.id.menu_crop) {
                textsample = afltext.getText().toString();
                if (!textsample.equals("")) {
                    afltext.setDrawingCacheEnabled(true);
                    afltext.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    Bitmap bitmap = Bitmap.createBitmap(afltext.getDrawingCache());
                    afltext.setDrawingCacheEnabled(false);
                    boolean check = false;
                    // A sticker in edit mode was opened from dispatchTouchEvent, so it is updated
                    // in place with the new text, style and image; otherwise a new text sticker is
                    // added.
                    for (int i = 0; i < rlphoto.getChildCount(); i++) {
                        try {
                            if (rlphoto.getChildAt(i) instanceof StickerView) {
                                if (((StickerView) rlphoto.getChildAt(i)).isEdit()) {
                                    check = true;
                                    ((StickerView) rlphoto.getChildAt(i)).setEdit(false);
                                    ((StickerView) rlphoto.getChildAt(i)).setText(textsample);
                                    ((StickerView) rlphoto.getChildAt(i)).setColor(colorsample);
                                    ((StickerView) rlphoto.getChildAt(i)).setFont(fontsample);
                                    ((StickerView) rlphoto.getChildAt(i)).setAlign((Integer) ivalign.getTag());
                                    ((StickerView) rlphoto.getChildAt(i)).setCircle((Integer) ivcircle.getTag());
                                    ((StickerView) rlphoto.getChildAt(i)).setWaterMark(bitmap, false);
                                    check = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Log.i("Photos to Collage", e.getMessage());
                        }

                    }
                    if (check == false) {
                        addText(bitmap);
                    }
                }
            } else if (item.getItemId() == android.R.id.home) {
                // Home in text mode drops the edit: the edit flag is cleared on every sticker and
                // none is changed.
                resetEditSticker();
            }
            // Both text mode outcomes close the panel, go back to photo mode and re-enable the
            // mode buttons.
            rltext.setVisibility(View.GONE);
            kindEdit = 0;
            toolbarTitle.setText(getResources().getString(R.string.editphoto));
            clickable(true);
            closeKeyboard();
        }
        // Runs for every item, so the icon is always back to save when this returns.
        menuItemCrop.setIcon(menuItemCropIconSave);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back works like the toolbar home item. In photo mode it is consumed only when the ad is
        // shown, since onAdClosed then finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (kindEdit == 0) {
                isNext = false;
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    return true;
                }
                finish();
            } else if (kindEdit == 1) {
                // In text mode back cancels the caption like home, and returns false without
                // calling the superclass.
                resetEditSticker();
                kindEdit = 0;
                rltext.setVisibility(View.GONE);
                toolbarTitle.setText(getResources().getString(R.string.editphoto));
                clickable(true);
                menuItemCrop.setIcon(menuItemCropIconSave);
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("PrivateResource")
    private void setupViews(@NonNull Intent intent) {
        // Toolbar colors and title come from intent extras; missing values fall back to resource
        // colors, and an empty title to the touch string.
        mToolbarColor = intent.getIntExtra("com.yalantis.ucrop.ToolbarColor",
                ContextCompat.getColor(this, R.color.ucrop_color_toolbar));
        mToolbarWidgetColor = intent.getIntExtra("com.yalantis.ucrop.UcropToolbarWidgetColor",
                ContextCompat.getColor(this, R.color.ucrop_color_toolbar_widget));
        mToolbarTitle = intent.getStringExtra("com.yalantis.ucrop.UcropToolbarTitleText");
        mToolbarTitle = !TextUtils.isEmpty(mToolbarTitle) ? mToolbarTitle
                : getResources().getString(R.string.touch);
        setupAppBar();
    }

    /**
     * Configures and styles the toolbar.
     */
    private void setupAppBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(mToolbarColor);
        toolbar.setTitleTextColor(mToolbarWidgetColor);
        // The title is shown in a custom TextView with the main font, so the action bar's own
        // title is turned off below.
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTextColor(mToolbarWidgetColor);
        toolbarTitle.setText(mToolbarTitle);
        Typeface type = Typeface.createFromAsset(getAssets(), Util.FONT_MAIN);
        toolbarTitle.setTypeface(type);
        final Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.ucrop_ic_cross).mutate();
        backIcon.setColorFilter(mToolbarWidgetColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backIcon);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Makes the save item visible when the menu is first prepared.
        mShowLoader = false;
    }

    /**
     * All its work is in the callbacks: doInBackground returns an empty string, and savePhoto runs
     * in onPostExecute on the main thread, where rlphoto's drawing cache is read.
     */
    class saveAndGo extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            mShowLoader = true;
        }

        @Override
        protected void onPostExecute(String s) {
            savePath = savePhoto();
            mShowLoader = false;
            // On success the ad is shown if loaded and isNext, set by the caller, makes its close
            // handler open SaveActivity; without an ad a new one is requested and SaveActivity
            // opens now.
            if (!savePath.equals("")) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    requestNewInterstitial();
                    Intent intent = new Intent().setClass(EditActivity.this, SaveActivity.class);
                    intent.setData(Uri.parse(savePath));
                    startActivity(intent);
                }
            } else {
                Toast.makeText(EditActivity.this, "Couldn't save photo, error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return "";
        }
    }

    private void clickSave() {
        // Without write permission it asks through BaseActivity's requestPermission with request
        // code 102, and onRequestPermissionsResult calls clickSave again once that code is
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.permission_write_storage_rationale),
                    102);
        } else {
            new saveAndGo().execute();
        }
    }

    private String savePhoto() {
        String savePath = "";
        // The drawing cache of rlphoto holds the photo, the blur layer and every sticker as shown,
        // which becomes the saved image.
        rlphoto.setDrawingCacheEnabled(true);
        rlphoto.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap b = rlphoto.getDrawingCache();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The name is the yyyyMMdd date followed by the current epoch milliseconds and ".jpg", so
        // two saves in the same millisecond would share a name.
        String fileName = sdf.format(new Date()) + String.valueOf(System.currentTimeMillis()) + ".jpg";
        File myDir = new File(pathtoSave());
        if (!myDir.exists()) {
            myDir.mkdirs();
        }


        try {
            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
            // Encoded to memory at JPEG quality 100 first, then written to the file in one call.
            b.compress(Bitmap.CompressFormat.JPEG, 100, jpegStream);
            File file = new File(myDir.getAbsolutePath() + File.separator + fileName);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(jpegStream.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
            // The path is set only after the file is written and closed, so any exception before
            // this leaves the empty string that tells saveAndGo the save failed.
            savePath = myDir.getAbsolutePath() + File.separator + fileName;
            try {
                // A failure to register with the media store is only logged; the saved path is
                // still returned.
                addImageGallery(savePath);
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }


        } catch (Exception e) {
            Log.i("Photos to Collage", e.getMessage());
        } finally {
            // Runs on success and failure so the cache is not left enabled.
            rlphoto.setDrawingCacheEnabled(false);
        }
        return savePath;
    }

    private void addImageGallery(String sp) {
        // Adds a MediaStore row with the file path and JPEG type so gallery apps can list the new
        // photo.
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATA, sp);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private String pathtoSave() {
        String directoryPath = "";
        boolean ckeckSD = android.os.Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        // With external storage mounted the album goes under Pictures, or straight under the
        // storage root if building that path throws; otherwise it goes under the app's internal
        // files directory.
        if (ckeckSD) {
            try {
                directoryPath = Environment.getExternalStorageDirectory().toString() + File.separator + "Pictures"
                        + File.separator + Util.ALBUM;
            } catch (Exception e) {
                directoryPath = Environment.getExternalStorageDirectory().toString() + File.separator
                        + Util.ALBUM;
            }
        } else {
            directoryPath = getFilesDir() + File.separator + Util.ALBUM;
        }

        return directoryPath;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 102: {
                // Only request code 102 is handled here; a grant retries the save and a denial
                // does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clickSave();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void addStickerItem(String filename) {
        // Each sticker is a full size overlay added on top of rlphoto's children, so it draws
        // above the blur layer and earlier stickers.
        StickerView stickerView = new StickerView(this, false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        rlphoto.addView(stickerView, layoutParams);
        // The full asset name is the thumbnail name without "thumb_", decoded within 512x512.
        Bitmap bitmap = BitmapLoader.loadFromAsset(EditActivity.this, new int[]{512, 512}, filename.replace("thumb_", ""));
        // Scaled so the longer side is half the screen width. At 1080 px a 512x256 image becomes
        // 540x270 and a 256x512 one 270x540.
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            bitmap = BitmapProcessing.resizeBitmap(bitmap, widthScreen / 2, widthScreen / 2 * bitmap.getHeight() / bitmap.getWidth());
        } else {
            bitmap = BitmapProcessing.resizeBitmap(bitmap, widthScreen / 2 * bitmap.getWidth() / bitmap.getHeight(), widthScreen / 2);
        }
        stickerView.setWaterMark(bitmap, true);
        // The asset name is kept as the view's tag.
        stickerView.setTag(filename);
    }

    /**
     * Same as addStickerItem, but the caption asset is decoded within 720x720 and the view is
     * built with the flag set to true.
     */
    private void addABC(String filename) {
        StickerView stickerView = new StickerView(this, true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        rlphoto.addView(stickerView, layoutParams);
        Bitmap bitmap = BitmapLoader.loadFromAsset(EditActivity.this, new int[]{720, 720}, filename.replace("thumb_", ""));
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            bitmap = BitmapProcessing.resizeBitmap(bitmap, widthScreen / 2, widthScreen / 2 * bitmap.getHeight() / bitmap.getWidth());
        } else {
            bitmap = BitmapProcessing.resizeBitmap(bitmap, widthScreen / 2 * bitmap.getWidth() / bitmap.getHeight(), widthScreen / 2);
        }
        stickerView.setWaterMark(bitmap, true);
        stickerView.setTag(filename);
    }

    private void addSnap(String filename) {
        StickerView stickerView = new StickerView(this, false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        rlphoto.addView(stickerView, layoutParams);
        // Unlike the other two loaders, the tapped name is used as is, without removing "thumb_".
        Bitmap bitmap = BitmapLoader.loadFromAsset(EditActivity.this, new int[]{512, 512}, filename);
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            bitmap = BitmapProcessing.resizeBitmap(bitmap, widthScreen / 2, widthScreen / 2 * bitmap.getHeight() / bitmap.getWidth());
        } else {
            bitmap = BitmapProcessing.resizeBitmap(bitmap, widthScreen / 2 * bitmap.getWidth() / bitmap.getHeight(), widthScreen / 2);
        }
        stickerView.setWaterMark(bitmap, true);
        stickerView.setTag(filename);
    }

    /**
     * Adds the rasterized caption at its captured size without scaling, and stores its text and
     * style so a later double tap can reopen it in the text panel.
     */
    private void addText(Bitmap bitmap) {
        StickerView stickerView = new StickerView(this, true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.image);
        rlphoto.addView(stickerView, layoutParams);
        stickerView.setWaterMark(bitmap, true);
        stickerView.setTag("text");
        stickerView.setColor(colorsample);
        stickerView.setFont(fontsample);
        stickerView.setText(textsample);
        stickerView.setAlign((Integer) ivalign.getTag());
        stickerView.setCircle((Integer) ivcircle.getTag());
    }

    /**
     * Focusable is used as the selected flag of a sticker; clearing it on every StickerView
     * deselects all of them.
     */
    private void resetStickersFocus() {
        for (int i = 0; i < rlphoto.getChildCount(); i++) {
            try {
                if (rlphoto.getChildAt(i) instanceof StickerView) {
                    rlphoto.getChildAt(i).setFocusable(false);
                }
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }

        }
    }

    /**
     * Clears the edit flag on every sticker, so no sticker receives the next confirmed text.
     */
    private void resetEditSticker() {
        for (int i = 0; i < rlphoto.getChildCount(); i++) {
            try {
                if (rlphoto.getChildAt(i) instanceof StickerView) {
                    ((StickerView) rlphoto.getChildAt(i)).setEdit(false);
                }
            } catch (Exception e) {
                Log.i("Photos to Collage", e.getMessage());
            }

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Sticker hit testing runs before the views get the event, and only while the text panel
        // is closed.
        if (rltext.getVisibility() == View.GONE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                checkTouch = false;
                // Moves the touch into rlphoto's coordinates using the offsets Util computes,
                // since the stickers test points in that space.
                int x = (int) ev.getX() - Util.getRelativeLeft(rlphoto);
                int y = (int) ev.getY() - Util.getRelativeTop(rlphoto);
                // Walks children from last to first, so the topmost sticker gets the touch; the
                // first hit ends the loop.
                for (int i = rlphoto.getChildCount() - 1; i >= 0; i--) {
                    try {
                        if (rlphoto.getChildAt(i) instanceof StickerView) {
                            StickerView stickerView = ((StickerView) rlphoto.getChildAt(i));

                            // Delete, controller, edit and flip handles count only on the selected
                            // sticker, and are tested before the sticker body.
                            if (stickerView.isInDelete(x, y) && stickerView.isFocusable()) {
                                checkTouch = true;
                                break;
                            }

                            if (stickerView.isInController(x, y) && stickerView.isFocusable()) {
                                checkTouch = true;
                                break;
                            }

                            if (stickerView.isInEdit(x, y) && stickerView.isFocusable()) {
                                checkTouch = true;
                                // A sticker with text opens the text panel loaded with its
                                // alignment, shadow, color, font and text, and is marked as the
                                // one to update.
                                if (!stickerView.getText().equals("")) {
                                    toolbarTitle.setText(getResources().getString(R.string.edittext));
                                    kindEdit = 1;
                                    stickerView.setEdit(true);
                                    menuItemCrop.setIcon(menuItemCropIconDone);
                                    rltext.setVisibility(View.VISIBLE);
                                    rvtext.setVisibility(View.GONE);
                                    edtext.setVisibility(View.VISIBLE);
                                    ivalign.setTag(stickerView.getAlign());
                                    edtext.requestFocus();
                                    if (ivalign.getTag().equals(1)) {
                                        afltext.setGravity(Gravity.CENTER);
                                        ivalign.setImageResource(R.drawable.iccentertextalignment);
                                    } else if (ivalign.getTag().equals(2)) {
                                        afltext.setGravity(Gravity.LEFT);
                                        ivalign.setImageResource(R.drawable.icalignleft);
                                    } else if (ivalign.getTag().equals(3)) {
                                        afltext.setGravity(Gravity.RIGHT);
                                        ivalign.setImageResource(R.drawable.icalignright);
                                    }
                                    ivcircle.setTag(stickerView.getCircle());
                                    if (ivcircle.getTag().equals(0)) {
                                        ivcircle.setImageResource(R.drawable.iccircle);
                                        afltext.setShadowLayer(0, 0, 0, Color.WHITE);
                                    } else if (ivcircle.getTag().equals(1)) {
                                        ivcircle.setImageResource(R.drawable.iccirclepressed);
                                        afltext.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                                    }
                                    loadSampleText(stickerView.getColor(), stickerView.getFont(), stickerView.getText());
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
                                    break;
                                } else {
                                    // A sticker without text shows the color picker in rvselect
                                    // instead of opening the text panel.
                                    colorAdapter2 = new ColorAdapter2(listColor, EditActivity.this, rvselect.getHeight());
                                    rvselect.setAdapter(colorAdapter2);
                                    colorAdapter2.setOnItemClickListener(new ColorAdapter2.OnRecyclerViewItemClickListener() {

                                        @Override
                                        public void onItemClick(View v, String assetName) {
                                            // Recolors the first focusable sticker whose
                                            // isDrawedit is true and ignores any exception.
                                            for (int i = 0; i < rlphoto.getChildCount(); i++) {
                                                try {
                                                    if (rlphoto.getChildAt(i) instanceof StickerView) {
                                                        if (((StickerView) rlphoto.getChildAt(i)).isFocusable()) {
                                                            if (((StickerView) rlphoto.getChildAt(i)).isDrawedit()) {
                                                                ((StickerView) rlphoto.getChildAt(i)).changeColor(Color.parseColor(assetName));
                                                                break;
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    });
                                    break;
                                }
                            }

                            if (stickerView.isInFlip(x, y) && stickerView.isFocusable()) {
                                checkTouch = true;
                                break;
                            }

                            // A tap on the body selects the sticker, deselecting the rest, and
                            // brings it to the front.
                            if (stickerView.getContentRect().contains(x, y)) {
                                checkTouch = true;
                                if (!stickerView.isFocusable()) {
                                    resetStickersFocus();
                                    stickerView.setFocusable(true);
                                    stickerView.bringToFront();
                                }
                                // a second tap within 300 ms opens the text editor
                                if (firstTouch == true && (System.currentTimeMillis() - timetouch) <= 300) {
                                    // A double tap on a text sticker opens it like the edit
                                    // handle; on a sticker without text it only clears the pending
                                    // tap.
                                    firstTouch = false;
                                    if (!stickerView.getText().equals("")) {
                                        toolbarTitle.setText(getResources().getString(R.string.edittext));
                                        kindEdit = 1;
                                        stickerView.setEdit(true);
                                        menuItemCrop.setIcon(menuItemCropIconDone);
                                        rltext.setVisibility(View.VISIBLE);
                                        rvtext.setVisibility(View.GONE);
                                        edtext.setVisibility(View.VISIBLE);
                                        ivalign.setTag(stickerView.getAlign());
                                        edtext.requestFocus();
                                        if (ivalign.getTag().equals(1)) {
                                            afltext.setGravity(Gravity.CENTER);
                                            ivalign.setImageResource(R.drawable.iccentertextalignment);
                                        } else if (ivalign.getTag().equals(2)) {
                                            afltext.setGravity(Gravity.LEFT);
                                            ivalign.setImageResource(R.drawable.icalignleft);
                                        } else if (ivalign.getTag().equals(3)) {
                                            afltext.setGravity(Gravity.RIGHT);
                                            ivalign.setImageResource(R.drawable.icalignright);
                                        }
                                        ivcircle.setTag(stickerView.getCircle());
                                        if (ivcircle.getTag().equals(0)) {
                                            ivcircle.setImageResource(R.drawable.iccircle);
                                            afltext.setShadowLayer(0, 0, 0, Color.WHITE);
                                        } else if (ivcircle.getTag().equals(1)) {
                                            ivcircle.setImageResource(R.drawable.iccirclepressed);
                                            afltext.setShadowLayer(1.6f, 4, 4, Color.WHITE);
                                        }
                                        loadSampleText(stickerView.getColor(), stickerView.getFont(), stickerView.getText());
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(edtext, InputMethodManager.SHOW_IMPLICIT);
                                        break;
                                    }
                                } else {
                                    // The first tap only records its time.
                                    firstTouch = true;
                                    timetouch = System.currentTimeMillis();
                                }
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.i("Photos to Collage", e.getMessage());
                    }

                }
            }
            // A touch that missed every sticker deselects all of them, except while the color
            // picker is shown and the touch ends inside rvselect's row, so picking a color keeps
            // the selection.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                Rect r1 = new Rect(0, rvselect.getTop(), widthScreen, rvselect.getTop() + rvselect.getHeight());
                if (checkTouch == false) {
                    if (rvselect.getAdapter() == colorAdapter2) {
                        if (!r1.contains((int) ev.getX(), (int) ev.getY())) {
                            resetStickersFocus();
                        }
                    } else {
                        resetStickersFocus();
                    }
                }
            }
        }
        // An exception from normal dispatch is swallowed and reported as not handled.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }

    }

    private void loadEffect() {
        AssetManager assetManager = getAssets();
        try {
            // An IOException is only printed, and a null list leaves the effect list unchanged.
            listItem = assetManager.list("effects");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (listItem == null)
            return;

        List<String> temp = new ArrayList<String>();
        // Keeps only thumbnail files and prefixes the folder, giving full asset paths for
        // EffectAdapter and addEffect.
        for (String s : listItem) {
            if (s.contains("thumb_"))
                temp.add("effects/" + s);
        }
        listItem = temp.toArray(new String[temp.size()]);
        // The adapter gets rvselect's current height.
        effectAdapter = new EffectAdapter(listItem, EditActivity.this, rvselect.getHeight());
        rvselect.setAdapter(effectAdapter);
        effectClick();
    }

    private void loadABC() {
        AssetManager assetManager = getAssets();
        try {
            // Same as loadEffect but for caption images, shown with a GalleryAdapter whose taps go
            // through setClick.
            listItem = assetManager.list("texts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (listItem == null)
            return;

        List<String> temp = new ArrayList<String>();
        for (String s : listItem) {
            if (s.contains("thumb_"))
                temp.add("texts/" + s);
        }
        listItem = temp.toArray(new String[temp.size()]);
        galleryAdapter = new GalleryAdapter(listItem, EditActivity.this);
        rvselect.setAdapter(galleryAdapter);
        setClick();
    }

    private void loadSnap() {
        AssetManager assetManager = getAssets();
        try {
            // Same as loadABC for the stickers folder.
            listItem = assetManager.list("stickers");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (listItem == null)
            return;

        List<String> temp = new ArrayList<String>();
        for (String s : listItem) {
            if (s.contains("thumb_"))
                temp.add("stickers/" + s);
        }
        listItem = temp.toArray(new String[temp.size()]);
        galleryAdapter = new GalleryAdapter(listItem, EditActivity.this);
        rvselect.setAdapter(galleryAdapter);
        setClick();
    }

    private void loadFont() {
        AssetManager assetManager = getAssets();
        try {
            // Every file in fonts is listed, without a thumbnail filter, and prefixed to the asset
            // path that Typeface.createFromAsset needs.
            listfont = assetManager.list("fonts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (listfont == null)
            return;

        for (int k = 0; k < listfont.length; k++) {
            listfont[k] = "fonts/" + listfont[k];
        }

        FontAdapter fontAdapter = new FontAdapter(listfont, EditActivity.this);
        rvtext.setAdapter(fontAdapter);
        fontAdapter.setOnItemClickListener(new FontAdapter.OnRecyclerViewItemClickListener() {

            @Override
            public void onItemClick(View v, String assetName) {
                // Empty color and text arguments make this change only the font.
                loadSampleText("", assetName, "");
            }
        });
    }

    private void loadSampleText(String color, String font, String text) {
        // An empty argument means leave that part unchanged, so callers can change one property;
        // for example ("", "fonts/a.ttf", "") changes only the typeface and fontsample.
        if (!text.equals("")) {
            afltext.setText(text);
            // Setting edtext also fires its watcher, which copies the same text into afltext
            // again.
            edtext.setText(text);
            textsample = text;
        }
        if (!color.equals("")) {
            afltext.setTextColor(Color.parseColor(color));
            colorsample = color;
        }
        if (!font.equals("")) {
            afltext.setTypeface(Typeface.createFromAsset(getAssets(), font));
            fontsample = font;
        }
    }

    private void closeKeyboard() {
        // Hides the keyboard only if some view has focus, using that view's window token.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void clickable(boolean what) {
        // Called with false while the text panel is open and true when it closes.
        ictouch.setClickable(what);
        iceffect.setClickable(what);
        icsnap.setClickable(what);
        ictext.setClickable(what);
        icabc.setClickable(what);
        rlphoto.setClickable(what);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The size spinner sets the brush width, and its position 0 uses the entry at index 9 of
        // sizeArray.
        if ("0".equals(adapterView.getTag())) {
            if (i == 0) {
                blurLayer.setStrokeWidth(Integer.parseInt(sizeArray[9]));
            } else {
                blurLayer.setStrokeWidth(Integer.parseInt(sizeArray[i]));
            }
        } else {
            // The radius spinner rebuilds the blurred layer from bmmain, at 15 for position 0 and
            // otherwise the parsed blurArray value, and hands the layer a copy.
            if (i == 0) {
                bmtouch = NativeStackBlur.process(bmmain, 15);
                blurLayer.addImage(BitmapProcessing.mutableCopy(bmtouch));
            } else {
                bmtouch = NativeStackBlur.process(bmmain, Integer.parseInt(blurArray[i]));
                blurLayer.addImage(BitmapProcessing.mutableCopy(bmtouch));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
