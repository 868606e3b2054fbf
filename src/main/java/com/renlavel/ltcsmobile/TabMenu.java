/*
 * Builds a row of tab buttons from item maps and reports taps to a listener. addItem or addItemMap
 * stores HashMaps with the keys name, img, url, bcnt and disable. rebuildTabs then inflates one
 * view per item into tabContainer and keeps a parallel itemViews list with the same indexes. Each
 * icon is one of three things: a bundled drawable chosen by tab style, name and background
 * darkness; a remote PNG loaded with Glide; or a copy of that PNG cached in the files directory by
 * loadTabIcon. Badge counts come from "badge_<name>" preferences. The prev and next tabs are
 * enabled from the web view's history in MainActivity.
 */
package com.renlavel.ltcsmobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import app.landing.AppUtil;
import app.landing.LayoutIds;
import app.landing.PrefUtils;
import app.landing.ViewIds;

public class TabMenu extends RelativeLayout {

    private String logTag = "*>TabMenu";
    private String tabStyle = "default_1";
    public ArrayList items = new ArrayList();
    public ArrayList itemViews = new ArrayList();
    private OnItemClickListener itemClickListener;
    public Context context;
    private View rootView;
    private LinearLayout tabContainer;
    private boolean isDarkBg;
    private String bgColor = "#ffffff";
    /**
     * Names that have bundled drawables. Index 14 must stay "settings", because updateBadges
     * refers to it by position.
     */
    private String [] tabNames = {"naverlive", "prev", "next", "home", "reload", "close", "cart", "viewed", "news","push","coupon","my","delivery","category","settings", "share", "instagram", "more"};

    public interface OnItemClickListener
    {
        /**
         * position is the item's index. tag is its name and urlpath is its event code.
         */
        void onItemClick (View view, int position, String tag, String urlpath);
    }

    public TabMenu (Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        initView(ctx);
    }

    private void initView (Context ctx)
    {
        Log.d(logTag, "init");
        context = ctx;

        rootView = inflate(context, LayoutIds.tabMenu, this);
        tabContainer = rootView.findViewById(ViewIds.tabContainer);
    }

    /**
     * Empty or "default" becomes "white". The color also sets isDarkBg, which picks the "_w" icon
     * variants the next time tabs are built.
     */
    public void setBgColor(String colorStr){
        Log.d(logTag, "setBgColor:" + colorStr);
        if(colorStr.equals("")){
            colorStr = "white";
        }
        if(colorStr.equals("default")){
            colorStr = "white";
        }
        bgColor = colorStr;
        isDarkBg = AppUtil.isDarkColor(colorStr);
        tabContainer.setBackgroundColor(Color.parseColor(colorStr));
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        Log.d(logTag, "setOnItemClickListener");
        this.itemClickListener = listener;
    }

    /**
     * Expects "color|style", for example "#000000|default_1". Without a "|", params[1] throws. The
     * tabs are rebuilt so the new colors and icons apply.
     */
    public void setStyle(String styledetail){
        String[] params = styledetail.split(Pattern.quote("|"));
        setBgColor(params[0]);
        setTabStyle(params[1]);
        rebuildTabs();
    }
    public void setTabStyle(String styleName){
        tabStyle = styleName;
    }

    /**
     * A button named "none" is skipped, which leaves that slot out of the bar.
     */
    public void addItem(String btnName, String iconName, String evtCode, int badgeCnt){
        if(btnName.equals("none")) return;
        HashMap args = new HashMap();
        args.put("url", evtCode);
        args.put("img", iconName);
        args.put("bcnt", badgeCnt);
        args.put("name", btnName);
        addItemMap(args);
    }

    public void addItemMap(HashMap args){
        if(args.get("name").equals("none")) return;
        // Items start enabled ("N"). The touch handler only blocks items marked "Y".
        if (!args.containsKey("disable")){
            args.put("disable", "N");
        }
        items.add(args);
    }

    public void updateBadges() {
        if (tabNames.length > 0) {
            int i;
            boolean hasFeedBadge = false;
            for (i = 0; i < tabNames.length; i++) {
                // Any count above 0 shows an "N" badge. Zero or less hides the badge.
                int badgeCnt = PrefUtils.getIntPreference(context, "badge_"+tabNames[i], 0);
                setBadge(tabNames[i], badgeCnt);
                if(badgeCnt>0 && ("news".equals(tabNames[i])||"push".equals(tabNames[i])||"coupon".equals(tabNames[i]))){
                    hasFeedBadge = true;
                }
            }
            if(hasFeedBadge == true){
                // If news, push or coupon has a badge, settings also gets one.
                if(tabNames!=null && tabNames.length>15 && tabNames[14].equals("settings")) {
                    setBadge(tabNames[14], 1);
                }
            }
        }
    }

    /**
     * Only the data is reset. The views stay until the next rebuildTabs.
     */
    public void clearItems(){
        items = new ArrayList();
    }
    public void rebuildTabs(){
        // Views and itemViews are rebuilt together, so itemViews index i always matches items
        // index i after this.
        tabContainer.removeAllViews();

        itemViews = new ArrayList();
        if (items.size() > 0) {
            int i = 0;
            for (i = 0; i < items.size(); i++) {
                addTabView(i, (HashMap) items.get(i)); //tab 뷰 생성 추가
            }
        }
        updateBadges();
    }

    //네이티브 탭 뷰 생성
    private void addTabView(int idx, HashMap fields) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View tabView = layoutInflater.inflate(LayoutIds.tabItem, tabContainer,  false);
        tabContainer.addView(tabView);

        //뷰 사이즈, 위치 조정
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tabView.getLayoutParams();
        // Integer division gives each tab an equal weight, for example 100/3 = 33, so the tabs
        // share the row evenly.
        lp.weight = 100/items.size();
        tabView.setLayoutParams(lp);

        ImageView button = tabView.findViewById(ViewIds.tabButton);
        TextView badge = tabView.findViewById(ViewIds.tabBadge);

        HashMap views = new HashMap();
        views.put("layout", tabView);
        views.put("btn", button);
        views.put("badge", badge);
        itemViews.add(views);

        final String name = (String)fields.get("name");
        final String iconname = (String)fields.get("img");
        final String url = (String)fields.get("url");
        String prevIcon = PrefUtils.getStringPreference(context,name,"");

        // Uses setTabBackground when there is no remote icon, or when the preference stored under
        // the tab's name matches it. Otherwise the remote icon is shown at once with Glide and
        // cached by loadTabIcon.
        if(iconname.equals("")||prevIcon.equals(iconname)) {
            setTabBackground(button, idx, isDarkBg);
        }else{
            final String iconurl = "https://cdn1.appbuilder.example/tabmenu/client/"+iconname+((isDarkBg==true)?"_w":"")+".png";
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(context.getApplicationContext()).load(iconurl)
                            .override(AppUtil.dpToPx(context, 35), AppUtil.dpToPx(context, 35))
                            .into(button);
                    if(name.equals("prev")||name.equals("next")){
                        button.setAlpha(90);
                    }
                    loadTabIcon(button, idx);
                }
            });
        }

        final int index = idx;
        // The touch listener consumes every event, so tabs react only here. A tap fires on
        // ACTION_UP unless the item is disabled, and setOnItemClickListener must have been called
        // first.
        button.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent evt) {
                switch (evt.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        if(((HashMap)items.get(index)).get("disable").equals("Y")==true) return true;
                        itemClickListener.onItemClick(view, index, name, url);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        setTabBackground(button, index, isDarkBg);
                        break;
                }
                return true;
            }
        });

        // Prev and next start enabled or disabled to match the web view's history as soon as they
        // are built.
        if(isPrevOrNext(name)) {
            updateNavState(name, true);
        }
    }

    private boolean isPrevOrNext(String tagname){
        int i;
        String arr[] = {"prev","next"};
        for(i=0;i<arr.length;i++){
            if(arr[i].equals(tagname)) return true;
        }
        return false;
    }

    private boolean isKnownTab(String tagname){
        int i;
        for(i=0;i<tabNames.length;i++){
            if(tabNames[i].equals(tagname)) return true;
        }
        return false;
    }

    /**
     * A known tab with a remote icon uses the cached PNG as a 35dp background if the file exists.
     * If not, it loads the icon from the CDN with Glide and starts caching it. A known tab without
     * a remote icon uses drawable tab_<style>_<name>, and an unknown tab uses tab_new. Both add
     * "_w" on a dark background.
     */
    private void setTabBackground(final ImageView view, final int idx, boolean isDarkBg){
        String name = (String)((HashMap)items.get(idx)).get("name");
        String iconname = (String)((HashMap)items.get(idx)).get("img");
        String bgName;
        int resid;

        if(isKnownTab(name)==true){
            if(!iconname.equals("")){
                //사용자 탭메뉴 아이콘
                final String path = context.getFilesDir().getAbsolutePath() + "/" + name + "_url" + ((isDarkBg==true)?"_w":"") + ".png";
                File file = new File(path);
                if(file.exists()){
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap, scaledBitmap;
                            try {
                                bitmap = BitmapFactory.decodeFile(path);
                                scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                        AppUtil.dpToPx(getContext(), 35),
                                        AppUtil.dpToPx(getContext(), 35), true);
                                BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledBitmap);
                                view.setBackground(drawable);
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // the remote icon variant follows the current background, not the argument
                                String iconurl = "https://cdn1.appbuilder.example/tabmenu/client/"+iconname+((TabMenu.this.isDarkBg==true)?"_w":"")+".png";
                                Glide.with(context.getApplicationContext()).load(iconurl)
                                        .override(AppUtil.dpToPx(context, 35), AppUtil.dpToPx(context, 35))
                                        .into(view);
                                loadTabIcon(view,idx);
                            }catch(Exception e){
                            }
                        }
                    });
                }
                return;
            }else{
                bgName = "tab_"+tabStyle+"_"+name+((isDarkBg==true)?"_w":"");
            }
            resid = context.getResources().getIdentifier(bgName, "drawable", context.getPackageName());
        }else{
            bgName = "tab_new"+((isDarkBg==true)?"_w":"");
            resid = context.getResources().getIdentifier(bgName, "drawable", context.getPackageName());
        }
        // getIdentifier returns 0 for a missing drawable, and resource 0 clears the background.
        view.setBackgroundResource(resid);
    }

    /**
     * Disabling dims the background to 90 of 255 and sets the item's "disable" flag, which the
     * touch handler checks. It does nothing before any views are built.
     */
    private void setTabDisabled(int idx, boolean disabled){
        if(this.itemViews.size()<=0) return;
        ImageView btn = (ImageView)((HashMap)this.itemViews.get(idx)).get("btn");
        if(disabled==true) {
            Drawable background = btn.getBackground();
            background.setAlpha(90);
            btn.setClickable(false);
            ((HashMap)items.get(idx)).put("disable","Y");
        }else{
            Drawable background = btn.getBackground();
            background.setAlpha(255);
            btn.setClickable(true);
            ((HashMap)items.get(idx)).put("disable","N");
        }
    }

    /**
     * Enables prev or next according to the web view's history. defaultDisabled is used only when
     * the name is neither. Any exception leaves the tab state as it was.
     */
    public void updateNavState(String name, boolean defaultDisabled) {
        try{
            if (this.items.size() > 0) {
                int j;
                for (j = 0; j < items.size(); j++) {
                    HashMap item = (HashMap) this.items.get(j);
                    if (item.get("name").equals(name)) {
                        try{
                            // Next is enabled when the web view can go forward, and prev when it
                            // can go back.
                            if((name.equals("next") && ((MainActivity)MainActivity.appContext).pageFragment.webView.canGoForward())||
                                    (name.equals("prev") && ((MainActivity)MainActivity.appContext).pageFragment.webView.canGoBack())) {
                                setTabDisabled(j, false);
                            }else if((name.equals("next") && (((MainActivity)MainActivity.appContext).pageFragment.webView.canGoForward()==false))||
                                    (name.equals("prev") && (((MainActivity)MainActivity.appContext).pageFragment.webView.canGoBack()==false))){
                                setTabDisabled(j, true);
                            }else{
                                setTabDisabled(j, defaultDisabled);
                            }
                        }catch(Exception e){

                        }
                    }
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Downloads the normal and white variants on two threads and saves them as <name>_url.png and
     * <name>_url_w.png. Only the normal download then refreshes the button through
     * setTabBackground.
     */
    private void loadTabIcon(final ImageView view, final int idx) {
        final String name = (String) ((HashMap) items.get(idx)).get("name");
        final String iconname = (String) ((HashMap) items.get(idx)).get("img");
        final String urldefault = "https://cdn1.appbuilder.example/tabmenu/client/"+iconname+".png";
        final String urlwhite = "https://cdn1.appbuilder.example/tabmenu/client/"+iconname+"_w.png";
        String prevIcon = PrefUtils.getStringPreference(context,name,"");

        if(!prevIcon.equals(iconname)||prevIcon.equals("")) {
            new Thread() {
                public void run() {
                    URL url;
                    try {
                        url = new URL(urldefault);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.connect();

                        InputStream is = conn.getInputStream();
                        // decodeStream returns null for unreadable data: then nothing is saved.
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        is.close();
                        conn.disconnect();
                        if (bm == null) return;

                        saveBitmapToFile(bm, name, "_url");
                        setTabBackground(view, idx, isDarkBg);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            new Thread() {
                public void run() {
                    URL url;
                    try {
                        url = new URL(urlwhite);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.connect();

                        InputStream is = conn.getInputStream();
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        is.close();
                        conn.disconnect();
                        if (bm == null) return;
                        saveBitmapToFile(bm, name, "_url_w");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
       }
    }


    /**
     * Writes the bitmap to <files dir>/<name><extension>.png and records that path under the
     * preference key name+extension, for example "home_url". On an I/O error the preference is not
     * written.
     */
    private void saveBitmapToFile(Bitmap bm, String name, String extension){
        String dirPath = context.getFilesDir().getAbsolutePath();
        File dir = new File(dirPath);
        String fileName = "/"+name+extension+".png";
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(dirPath+fileName);
        try {
            file.createNewFile();
            FileOutputStream fos = null;
            fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100 , fos);
            fos.close();
            PrefUtils.putStringPreference(context,name+extension,dirPath+fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the badge view in itemViews by the item's index, so it relies on rebuildTabs having
     * built the views for the current items. Every item with a matching name is updated.
     */
    private void setBadge(String tagname,int count){
        if (items.size() > 0) {
            int idx;
            for (idx = 0; idx < items.size(); idx++) {
                HashMap item = (HashMap) items.get(idx);
                String name = (String) item.get("name");
                if (name.equals(tagname)) {
                    HashMap views = (HashMap) itemViews.get(idx);
                    TextView badge = (TextView) views.get("badge");

                    if (count > 0) {
                        badge.setText("N");
                        badge.setVisibility(View.VISIBLE);
                    } else {
                        badge.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
