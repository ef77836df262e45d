/*
 * Launches an installed game inside SDL's activity. onCreate checks the install manifest, applies
 * orientation and overlays a return button. SDL then loads the runtime libraries and the game's
 * native library, passing the assets directory as the argument. The game reports its layout
 * through onGameLayout, which posts it to the UI thread. There positionReturnButton maps the
 * layout to screen pixels and keeps the button clear of system insets and occupied areas. Leaving
 * the game ends in finish(), which also kills the process shortly afterwards.
 */
package pt.rgo.lcomng;

import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

public final class GameActivity extends SDLActivity {
    private File nativeLibrary,assets; private String game,library; private int[] gameLayout; private Button returnButton; private final AtomicBoolean stopping=new AtomicBoolean();
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Validation runs before super.onCreate, so a missing or incomplete install never reaches
        // SDL. On any failure the process is killed instead.
        try{
            game=getIntent().getStringExtra("game");
            JSONObject m=GameInstaller.installedManifest(this,game);if(m==null)throw new IOException("Game is not installed");
            library=m.getString("library");nativeLibrary=GameInstaller.libraryFile(this,game);assets=GameInstaller.assetsDir(this,game);
            if(nativeLibrary==null||!nativeLibrary.isFile()||assets==null)throw new IOException("Game files are incomplete");
            // The library file is made readable and executable for all users before SDL loads it
            // through getMainSharedObject.
            nativeLibrary.setReadable(true,false);nativeLibrary.setExecutable(true,false);
            String orientation=m.optString("orientation","auto");
            if(orientation.equals("landscape"))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else if(orientation.equals("portrait"))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }catch(Exception e){Log.e("lcom-ng","Cannot launch game",e);Process.killProcess(Process.myPid());return;}
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::finish);
        returnButton=new Button(this);returnButton.setText("");returnButton.setTextColor(0xFFFFFFFF);returnButton.setAllCaps(false);
        returnButton.setMinWidth(0);returnButton.setMinHeight(0);returnButton.setPadding(0,0,0,0);
        returnButton.setContentDescription("Return to game library");
        returnButton.setBackground(new HomeDrawable(0xD2222222,0xFFEEEEEE));
        returnButton.setOnClickListener(v->finish());returnButton.setVisibility(View.INVISIBLE);
        ((ViewGroup)getWindow().getDecorView()).addView(returnButton,new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.TOP|Gravity.LEFT));
        returnButton.setOnApplyWindowInsetsListener((v,insets)->{positionReturnButton();return insets;});
        getWindow().getDecorView().addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->positionReturnButton());
        returnButton.requestApplyInsets();
    }
    // Layout: game width, height, button size, frame rect, occupied rects (4 ints each), fill colour, ink colour.
    public void onGameLayout(int[] geometry){
        // Only arrays of 9 + 4n ints are accepted, where n is the number of occupied rects. The
        // array is cloned before posting, so the caller may reuse it.
        if(geometry.length>=9&&(geometry.length-9)%4==0){int[] copy=geometry.clone();runOnUiThread(()->{gameLayout=copy;positionReturnButton();});}
    }
    private void positionReturnButton(){
        if(returnButton==null||gameLayout==null||mSurface==null)return;
        View decor=getWindow().getDecorView();if(decor.getWidth()==0||decor.getHeight()==0)return;
        if(gameLayout[0]<=0||gameLayout[1]<=0)return;
        int safeLeft=0,safeTop=0,safeRight=0,safeBottom=0;WindowInsets insets=decor.getRootWindowInsets();
        // On API 30+ the safe area excludes system bars, gesture zones, tappable elements and the
        // cutout together. On API 28–29 only the cutout counts; on older versions no inset is
        // applied.
        if(insets!=null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets safe=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.systemGestures()|WindowInsets.Type.mandatorySystemGestures()|WindowInsets.Type.tappableElement()|WindowInsets.Type.displayCutout());
            safeLeft=safe.left;safeTop=safe.top;safeRight=safe.right;safeBottom=safe.bottom;}
        else if(insets!=null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&insets.getDisplayCutout()!=null){DisplayCutout cutout=insets.getDisplayCutout();
            safeLeft=cutout.getSafeInsetLeft();safeTop=cutout.getSafeInsetTop();safeRight=cutout.getSafeInsetRight();safeBottom=cutout.getSafeInsetBottom();}
        int[] surfaceOrigin=new int[2],decorOrigin=new int[2];mSurface.getLocationInWindow(surfaceOrigin);decor.getLocationInWindow(decorOrigin);
        // Scale factors map game units to surface pixels; for example, a 640x360 game on a
        // 1920x1080 surface gives sx = sy = 3.
        float sx=(float)mSurface.getWidth()/gameLayout[0],sy=(float)mSurface.getHeight()/gameLayout[1];
        // Occupied rects start at index 7, four ints apart. A length of 17 gives count 2, with
        // rects at indices 7 and 11, fill at 15 and ink at 16.
        int count=(gameLayout.length-9)/4;int[][] occupied=new int[count][];int[] frame=mapRect(3,sx,sy,surfaceOrigin,decorOrigin);
        for(int i=0;i<count;i++)occupied[i]=mapRect(i*4+7,sx,sy,surfaceOrigin,decorOrigin);
        // The game's button size is scaled by the smaller axis and never falls below 44dp. For
        // example, size 16 at scale 3 gives 48px, which is raised to 88px at density 2.
        int size=Math.max(dp(44),Math.round(gameLayout[2]*Math.min(sx,sy)));
        int[] position=ReturnButtonLayout.place(new int[]{safeLeft,safeTop,decor.getWidth()-safeRight,decor.getHeight()-safeBottom},size,dp(4),frame,occupied);
        if(position==null){returnButton.setVisibility(View.INVISIBLE);return;}
        int fill=gameLayout[gameLayout.length-2],ink=gameLayout[gameLayout.length-1]&0xffffff|0xff000000;
        ((HomeDrawable)returnButton.getBackground()).colors(fill,ink);
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)returnButton.getLayoutParams();
        // Layout params are reset only when they change, so the relayout this triggers does not
        // keep re-entering placement through the decor layout listener.
        if(params.leftMargin!=position[0]||params.topMargin!=position[1]||params.width!=size||params.height!=size){
            params.leftMargin=position[0];params.topMargin=position[1];params.width=size;params.height=size;returnButton.setLayoutParams(params);}
        returnButton.setVisibility(View.VISIBLE);
    }
    // Maps a game-space rect to decor-view coordinates.
    private int[] mapRect(int index,float sx,float sy,int[] surfaceOrigin,int[] decorOrigin){
        // Each corner is scaled, then shifted by the surface's offset from the decor view in
        // window coordinates. For example, x 10 at sx 3, with the surface 100px right of the
        // decor, becomes 130.
        return new int[]{Math.round(gameLayout[index]*sx)+surfaceOrigin[0]-decorOrigin[0],Math.round(gameLayout[index+1]*sy)+surfaceOrigin[1]-decorOrigin[1],
            Math.round(gameLayout[index+2]*sx)+surfaceOrigin[0]-decorOrigin[0],Math.round(gameLayout[index+3]*sy)+surfaceOrigin[1]-decorOrigin[1]};
    }
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    @Override protected String[] getLibraries(){return new String[]{"c++_shared","SDL3","lcom_runtime"};}
    @Override protected String getMainSharedObject(){return nativeLibrary.getAbsolutePath();}
    @Override protected String[] getArguments(){return new String[]{assets.getAbsolutePath()};}
    @Override protected void main(){NativeGameThread.run(()->super.main());}
    /**
     * Both press and release of Back are consumed, and finish() runs only on release, so one press
     * finishes once.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){if(event.getAction()==KeyEvent.ACTION_UP)finish();return true;}return super.dispatchKeyEvent(event);}
    @Override public void onBackPressed(){finish();}
    /**
     * The compare-and-set lets only the first call start the exit thread, which kills the whole
     * process 300 ms after the activity finishes.
     */
    @Override public void finish(){super.finish();if(stopping.compareAndSet(false,true))new Thread(()->{try{Thread.sleep(300);}catch(InterruptedException ignored){}Process.killProcess(Process.myPid());},"collection-game-exit").start();}
}
