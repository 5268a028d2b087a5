/*
 * Clears the cache directory on every process start, keeps a static application context, and
 * offers diagnostics helpers. extractLog builds a report from a short device header plus a logcat
 * dump. handleUncaughtException and sendLog pass that report to PostLog, which POSTs it on a
 * background task with a header holding the uppercase hex MD5 of the report's first line, and both
 * wait on get() for the response code. Autostart is driven only by whether a marker file exists:
 * controlAutostart creates or deletes it, and BootUpReceiver starts MainActivity on a broadcast
 * when the file exists, ctx is set and MainActivity reports inactive.
 */
package com.fenvivan.ott_play;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.exoplayer2.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class OTTApplication extends Application {

  public static final String TAG = "OTT-PLAY";
  /**
   * Only the file's presence matters; its content is never written or read.
   */
  public static final String AUTOSTART_FILE = "autostart.flg";

  /**
   * Set in onCreate and static so the nested receiver can build the marker path; while it is null
   * the receiver never launches anything.
   */
  private static Context ctx;

  /**
   * Removes the cache directory itself along with its contents; failures are only logged.
   */
  private void deleteCache(Context context) {
    try {
      File dir = context.getCacheDir();
      if (deleteDir(dir)) Log.i(TAG,"deleteCache - Successful!");
      else Log.w(TAG,"deleteCache - not delete!");
    } catch (Exception e) {
      Log.e(TAG, "deleteCache exception: ", e);
    }
  }

  /**
   * Post-order delete: children go first because File.delete fails on a non-empty directory. The
   * first failing child stops the walk and returns false, leaving later entries in place; a null
   * or nonexistent path also gives false.
   */
  private boolean deleteDir(File dir) {
    if (dir != null && dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteDir(new File(dir, children[i]));
        if (!success) {
          return false;
        }
      }
      return dir.delete();
    } else if(dir!= null && dir.isFile()) {
      return dir.delete();
    } else {
      return false;
    }
  }

  /**
   * Hashes the string's bytes in the platform default charset, giving 32 uppercase hex characters
   * for PostLog's header.
   */
  private static String getSign(String s) {
    MessageDigest m = null;

    try{
      m = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException ex){
      Log.e(TAG,"getSign: ",ex);
    }

    m.update(s.getBytes());
    return bytesToHex(m.digest());
  }

  /**
   * Each byte becomes two hex digits, high nibble first. Masking before the unsigned shift keeps a
   * negative byte from sign-extending, so -1 (0xFF) gives "FF".
   */
  private static String bytesToHex(byte[] b) {
    char[] HEXCHARS = "0123456789ABCDEF".toCharArray();
    char[] chars = new char[2 * b.length];
    for (int i = 0; i < b.length; ++i)
    {
      chars[2 * i] = HEXCHARS[(b[i] & 0xF0) >>> 4];
      chars[2 * i + 1] = HEXCHARS[b[i] & 0x0F];
    }
    return new String(chars);
  }

  /**
   * Replaces any previous ulog.txt in the internal files directory; write errors are swallowed.
   */
  private void saveLogToFile(String log){
    String file_name = getFilesDir()+"/ulog.txt";
    File file = new File(file_name);
    if(file.exists()) file.delete();

    FileWriter fw = null;
    try {
      fw =  new FileWriter(file);
      fw.write(log);
      fw.flush();
      fw.close();
    } catch (IOException ignored) {
      if(fw != null)try {
        fw.close();
      } catch (IOException ignored2) {

      }
    }
  }

  /**
   * true creates an empty marker if absent and false deletes it. The path expression must match
   * the one in BootUpReceiver; java.io.File collapses the doubled separator. Needs ctx, so
   * onCreate must have run.
   */
  public void controlAutostart(boolean flg) {
    File f = new File(ctx.getExternalFilesDir("") + "/" + File.separator + AUTOSTART_FILE);
    if(flg){
      if(!f.exists())
        try {
          f.createNewFile();
        } catch (IOException e) {
          android.util.Log.e(TAG,"setAutostart createNewFile exception",e);
        }
    } else {
      f.delete();
    }
  }

  /**
   * The report is Date, Android version, Device and App version lines followed by every logcat
   * line, or null on IOException. The Date line must stay first because PostLog signs the text
   * before the first newline.
   */
  public String extractLog() {

    PackageManager pm = getPackageManager();

    PackageInfo pInfo = null;
    try {
      pInfo = pm.getPackageInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException ignored) {
    }

    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // Prefixes the manufacturer only when the model string doesn't already start with it, so model
    // "abc 1" from manufacturer "abc" stays as is.
    if (!model.startsWith(manufacturer)) {
      model = manufacturer + " " + model;
    }

    Date today = Calendar.getInstance().getTime();
    DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");


    BufferedReader reader = null;
    try {
      // -d dumps the current buffer and exits, which is what lets the readLine loop reach null; -v
      // time adds timestamps.
      String command = "logcat -d -v time";

      // On old devices restrict the dump to a few tags
      if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
        command += " MyApp:v dalvikvm:v System.err:v *:s";
      Process process = Runtime.getRuntime().exec(command);
      StringBuilder s = new StringBuilder();
      s.append("Date: " + formatter.format(today) + "\n");
      s.append("Android version: " + Build.VERSION.SDK_INT + "\n");
      s.append("Device: " + model + "\n");
      // Writes "(null)" when the package lookup above failed.
      s.append("App version: " + (pInfo == null ? "(null)" : pInfo.versionCode) + "\n");


      reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while( (line = reader.readLine()) != null ) {
        s.append(line + "\n");
      }

      reader.close();
      return s.toString();
    }
    catch( IOException e) {
      return null;
    }
    finally {
      try {
        if( reader != null )
          reader.close();
      }
      catch(IOException e) {
      }
    }
  }

  /**
   * Tries two named interfaces first, then the first interface that is up, not loopback, not
   * virtual and not named with "dummy", and that has a hardware address. Gives "" when none is
   * found.
   */
  public String getMAC(){
    byte[] mac = null;
    try {
      NetworkInterface intf = NetworkInterface.getByName("pinkypieeth0pinkypie");
      if(intf != null) mac = intf.getHardwareAddress();
    } catch (SocketException ex) {
      Log.e(TAG,"getMac exception",ex);
    }

    if(mac == null) {
      try {
        NetworkInterface intf = NetworkInterface.getByName("pinkypiewlan0pinkypie");
        if(intf != null) mac = intf.getHardwareAddress();
      } catch (SocketException ex) {
        Log.e(TAG,"getMac exception",ex);
      }
    }

    if(mac == null){
      try {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

        if(!interfaces.isEmpty()) {
          for (NetworkInterface iface : interfaces) {
            if (iface.getName().toLowerCase().contains("dummy")
                    || iface.isLoopback()
                    || iface.isVirtual()
                    || !iface.isUp())
              continue;
            mac = iface.getHardwareAddress();
            if (mac != null) break;
          }
        }
      } catch (SocketException ex) {
        Log.e(TAG,"getMac exception",ex);
      }
    }


    StringBuilder sb = new StringBuilder();
    if(mac != null) {
      // %02X prints a negative byte as its unsigned value, so bytes 0x0A, 0xFF give "0A:FF:", and
      // the trailing colon is then removed to leave "0A:FF".
      for (byte b : mac)
        sb.append(String.format("%02X:", b));

      if (sb.length() > 0)
        sb.deleteCharAt(sb.length() - 1);

    }
    return sb.toString();
  }

  /**
   * Blocks the calling thread until the upload finishes; res is the HTTP status, or 0 when PostLog
   * caught an exception.
   */
  public void handleUncaughtException(Thread thread, Throwable e) {

    Log.e(TAG, "handleUncaughtException: ",e);
    String log = extractLog();
    PostLog post = new PostLog();
    try {
      int res = post.execute(new String[]{"http://192.168.1.2/__l.php", log}).get();
      Log.d(TAG, "Log send result = " + res);
    } catch (ExecutionException | InterruptedException ex   ) {
      Log.e(TAG, "handleUncaughtException exception: ", ex);
    }

  }

  public boolean isBeta() {
    String packageName = getPackageName();
    // Plain substring test anywhere in the package name.
    return packageName.contains("beta") || packageName.contains("dev");

  }

  @Override
  public void onCreate() {
    Log.d(TAG,"Application on create");
    super.onCreate();
    // Stored before anything else so that controlAutostart and BootUpReceiver can build the marker
    // path.
    ctx = getApplicationContext();
    deleteCache(ctx);
  }

  /**
   * Same flow as handleUncaughtException, but to the caller's URL s and without logging a
   * throwable first.
   */
  public void sendLog(String s){
    String log = extractLog();
    PostLog post = new PostLog();
    try {
      int res = post.execute(new String[]{s, log}).get();
      Log.d(TAG, "Log send result = " + res);
    } catch (ExecutionException | InterruptedException ex   ) {
      Log.e(TAG, "handleUncaughtException exception: ", ex);
    }
  }

  public static class BootUpReceiver extends BroadcastReceiver {

    public BootUpReceiver(){
      Log.d(TAG,"BootUpReceiver create...");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG,"BootUpReceiver onReceive...");
      boolean run = false;
      if(ctx != null) {
        File f = new File(ctx.getExternalFilesDir("") + "/" + File.separator + AUTOSTART_FILE);
        run = f.exists();
      }
      Log.d(TAG,"BootUpReceiver onReceive: ctx = "+ctx+", run = "
              + run + ", MainActivity: "+MainActivity.isActive());
      // With booleans, & evaluates both sides; a launch needs the marker to exist and the activity
      // to be inactive.
      if(run &!MainActivity.isActive()){
        Log.d(TAG,"BootUpReceiver onReceive run app.");

        Intent activityIntent = new Intent(context, MainActivity.class);
        // Required when starting an activity from a non-activity context such as a receiver.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);
      }
    }
  }

  // Posts a log to the given URL, signed with the MD5 of its first line
  public static class PostLog extends AsyncTask<String, Void, Integer>
  {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();

    }

    /**
     * urls[0] is the target and urls[1] the body. Any exception, including a body without "\n"
     * that makes substring throw, prints its message and returns 0.
     */
    @Override
    protected Integer doInBackground(String... urls) {
      int response = 0;
      HttpURLConnection urlConnection = null;
      try {
        URL url = new URL(urls[0]);
        String data = urls[1];
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);

        String firstLine = data.substring(0,data.indexOf("\n"));

        urlConnection.setRequestProperty("Y-FENVIVAN-COM",getSign(firstLine));

        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

        BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(out, "UTF-8"));

        writer.write(data);
        writer.flush();

        writer.close();
        out.close();

        // getOutputStream has already connected, so this call has no effect; getResponseCode
        // completes the request and reads the status.
        urlConnection.connect();

        response = urlConnection.getResponseCode();

      } catch (Exception e) {
        System.out.println(e.getMessage());
      } finally {
        // also closes the socket and its streams when a write failed
        if (urlConnection != null) urlConnection.disconnect();
      }
      return response;
    }
  }
}
