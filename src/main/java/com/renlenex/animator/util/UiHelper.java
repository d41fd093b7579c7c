/*
 * Static UI and file helpers: a null-or-empty string check, a dp-to-pixel conversion, recursive
 * file deletion and short toast messages. Both message methods pass through showOnUiThread, which
 * drops the message when the activity is null or finishing, and otherwise shows it at once or
 * posts it to the main thread. The static block fills a Properties table mapping digit keys to
 * store names once, when the class loads.
 */
package com.renlenex.animator.util;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;


import java.io.File;
import java.util.HashMap;
import java.util.Properties;

public class UiHelper
{
    private static Properties storeNames;
    static
    {
        UiHelper.class.getSimpleName();
        storeNames = new Properties();
        storeNames.put("2","google");
        storeNames.put("3","getjar");
        storeNames.put("5","amazon");
        storeNames.put("6","vodafone");
        storeNames.put("7","ndoo");
        storeNames.put("8","samsung");
        new HashMap<Integer, String>();
    }
    
    public static boolean isNullOrEmpty(String text)
    {
        if(text==null || text.isEmpty())
        {
            return true;
        }
        return false;
    }
    
    public static float dpToPx(float dp, Context context)
    {
        if(context == null)
        {
            return -1;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales from the 160 dpi baseline, so 10 dp at 320 dpi gives 10 * 2 = 20 px; a null
        // context returns -1 instead of a size.
        return dp * (metrics.densityDpi / 160f);
    }
    
 public static void showMessage(Activity activity,String message)
 {
     showOnUiThread(activity, message);
 }
    
    public static boolean deleteRecursive(File fileOrDirectory) {

        // Children go first, depth first, so a directory is empty before its own delete; the first
        // failed child stops the walk and returns false.
        if (fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list())
            {
                boolean result = deleteRecursive(new File(fileOrDirectory, child));
                if(!result)
                {
                    return false;
                }
            }
        return fileOrDirectory.delete();
    }
    
    public static void showMessageFromResource(Activity activity,int resourceId)
    {
        if(activity!=null)
        {
            String warning = activity.getResources().getString(resourceId);
            // An empty resource string shows no toast.
            if(!warning.isEmpty())
            {
                showOnUiThread(activity, warning);
            }
        }
    }
  

    private static void showOnUiThread(final Activity activity,final String message)
    {
        if(activity == null || activity.isFinishing())
        {
            return;
        }
        
        // Toasts are made on the main thread, so calls from other threads are posted through
        // runOnUiThread.
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            AppUtils.makeToast(message, activity, Toast.LENGTH_SHORT).show();
        }
        else
        {
            activity.runOnUiThread(new Runnable() {
                private int delay = Toast.LENGTH_SHORT;
                public void run()
                {
                    AppUtils.makeToast(message, activity, delay).show();
                }
            });
            
        }
    }
}
