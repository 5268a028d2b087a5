/*
 * Dialog builder for picking a file whose extension occurs in extFilter, either from local storage
 * or from a USB mass-storage device. A vertical layout holds a source list (one row per detected
 * USB device plus a local-storage row) above a file list. Choosing a source fills the file list
 * with every matching file found recursively, as one flat list sorted by path, and turns the
 * source list into a single ".." row that rebuilds both lists and shows basePath. Tapping a file
 * toggles selectedIndex, which both adapters read to highlight a row. OK passes the selected item,
 * and whether it came from USB, to the listener. show() first fills the list from basePath, the
 * app's internal files directory.
 */
package com.fenvivan.ott_play;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OpenFileDialog extends AlertDialog.Builder {
  private static final String TAG = "OTT-PLAY";
  /**
   * Tested by containment, not equality, against the text after the last dot. With "m3u,m3u8",
   * "list.m3u" matches through "m3u"; a name without a dot tests the whole name.
   */
  private String extFilter;
  private OpenDialogListener listener;
  private ListView listView, lvExtDirs;
  /**
   * Cleared and refilled in place on every refresh, then wrapped in a new adapter.
   */
  private List<File> files = new ArrayList<>();
  private List<UsbFile> usbFiles = new ArrayList<>();

  /**
   * -1 means nothing is selected. It indexes whichever adapter listView currently shows; getFiles
   * resets it and may preselect the entry matching selFilePath, and opening a USB device resets it.
   */
  private int selectedIndex = -1;
  private UsbMassStorageDevice[] devices;

  private LinearLayout linearLayout;
  private TextView title;
  /**
   * Compared case-insensitively with each found file's absolute path to preselect it.
   */
  private String selFilePath;

  public OpenFileDialog(Context context, String extFilter, String select_file_path) {
    super(context);
    this.extFilter = extFilter;
    selFilePath = select_file_path;
    // Assigned before any list is filled, because fillFileLV("") falls back to it.
    basePath = context.getFilesDir().getPath();
    title = createTitle(context);
    linearLayout = createMainLayout(context);
    lvExtDirs = createExtDirsItem(context);
    if(lvExtDirs != null)linearLayout.addView(lvExtDirs);
    listView = createListView(context);
    linearLayout.addView(listView);

    setCustomTitle(title)
            .setView(linearLayout)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
              if (selectedIndex > -1 && listener != null) {
                listener.OnSelectedFile(listView.getItemAtPosition(selectedIndex), !( listView.getItemAtPosition(selectedIndex) instanceof File));
              }
            })
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
              if (listener != null) {
                listener.OnCancelSelected();
              }
            });
  }

  /**
   * Fits the path into 99% of screen width, with getTextWidth's 80px margin counted. It drops
   * leading segments up to the next "/" found from index 2, or 2 characters when there is none.
   * For example, "/storage/emulated/0/tv/a.m3u" becomes "/emulated/0/tv/a.m3u", then
   * "/0/tv/a.m3u", then "/tv/a.m3u", until "..." plus the rest fits.
   */
  private void changeTitle(String s){
    int title_max = (int) (getScreenSize(getContext()).x*0.99);

    if(getTextWidth(s, title.getPaint()) > title_max){
      while (getTextWidth( "..." + s, title.getPaint()) > title_max){
        int i = s.indexOf("/",2);
        if(i > 0) s = s.substring(i);
        else s = s.substring(2);
      }
      this.title.setText("..."+s);
    } else
      this.title.setText(s);
  }

  /**
   * Rows 0 to devices.length-1 are USB devices and the last row, at position devices.length, is
   * local storage. The device array is kept in a field for the click handler.
   */
  private ListView createExtDirsItem(Context context) {

    int i;

    ListView extDirsView = new ListView(context);

    devices = UsbMassStorageDevice.getMassStorageDevices(getContext());
    String[] items = new String[devices.length + 1];

    for (i=0;i<devices.length;i++){
      items[i] = devices[i].getUsbDevice().getDeviceName();
    }

    items[devices.length] = getContext().getString(R.string.fileOnDevice);

    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
            android.R.layout.simple_list_item_1, items);

    extDirsView.setAdapter(adapter);

    extDirsView.setOnItemClickListener((parent, view, position, id) -> {
      boolean file_dir = devices.length == position;
      boolean runInit = false;
      if (file_dir) {
        // Scans the whole external storage root recursively.
        fillFileLV(Environment.getExternalStorageDirectory().getPath());
        runInit = true;
      } else {

        UsbMassStorageDevice device = devices[position];

        UsbManager usbMan = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

        try {
          // Without permission it only requests it, with no result callback, and runInit stays
          // false, so the user must tap the device again after granting.
          if (!usbMan.hasPermission(device.getUsbDevice()))
            usbMan.requestPermission(device.getUsbDevice(), null);
          else {
            // Mounts the device and scans only its first partition, recursively from the root.
            device.init();
            runInit = true;

            Partition partition = device.getPartitions().get(0);

            UsbFile root = partition.getFileSystem().getRootDirectory();
            usbFiles.clear();
            usbFiles.addAll(getUsbFiles(root, null));
            selectedIndex = -1;

            listView.setAdapter(new UsbFileAdapter(getContext(), usbFiles));

            changeTitle(device.getUsbDevice().getDeviceName());
          }
        } catch (Exception e) {
          Log.e(TAG, "createUsbItem : setOnItemClickListener exception.", e);
        }
      }

      // Only after a source opened successfully: the ".." row rebuilds both lists from scratch,
      // which detects devices again, and refills from basePath.
      if(runInit) {
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, new String[]{".."});
        lvExtDirs.setAdapter(adapter1);
        lvExtDirs.setOnItemClickListener((parent1, view1, position1, id1) -> {
          linearLayout.removeAllViews();
          lvExtDirs = createExtDirsItem(context);
          if(lvExtDirs != null)linearLayout.addView(lvExtDirs);
          listView = createListView(context);
          linearLayout.addView(listView);
          fillFileLV("");
        });
      }
    });

    return extDirsView;
  }

  /**
   * Tapping a row selects it and tapping the selected row clears it; notifyDataSetChanged redraws
   * the highlight. The adapter type decides whether the row is a File or a UsbFile.
   */
  private ListView createListView(Context context) {
    ListView listView = new ListView(context);
    listView.setOnItemClickListener((parent, view, position, id) -> {
      if(parent.getAdapter() instanceof FileAdapter) {

        FileAdapter adapter = (FileAdapter)parent.getAdapter();
        if(position != selectedIndex){
          selectedIndex = position;
        } else {
          selectedIndex = -1;
        }
        adapter.notifyDataSetChanged();


      } else if(parent.getAdapter() instanceof UsbFileAdapter) {

        UsbFileAdapter usb_adapter = (UsbFileAdapter)parent.getAdapter();
        if(position != selectedIndex){
          selectedIndex = position;
        } else {
          selectedIndex = -1;
        }
        usb_adapter.notifyDataSetChanged();
      }
    });
    return listView;

  }

  private LinearLayout createMainLayout(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    // The layout is at least as tall as the full screen height.
    layout.setMinimumHeight(getLinearLayoutMinHeight(context));

    return layout;
  }

  private TextView createTextView(Context context, int resourse) {
    TextView textView = new TextView(context);
    textView.setTextAppearance(context, resourse);
    int height = getItemHeight(context);
    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    textView.setMinHeight(height);
    textView.setGravity(Gravity.CENTER_VERTICAL);
    textView.setPadding(15, 0, 0, 0);
    return textView;
  }

  private TextView createTitle(Context context) {
    return createTextView(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
  }

  private final String basePath;

  /**
   * An empty path means basePath; the shared list is refilled and the title shortened to fit.
   */
  private void fillFileLV(String path){
    if(path.isEmpty()) path = basePath;
    files.clear();
    files.addAll( getFiles(path, null) );
    listView.setAdapter(new FileAdapter(getContext(), files));
    changeTitle(path);
  }

  private static Display getDefaultDisplay(Context context) {
    return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  }

  /**
   * Walks the tree recursively into one shared accumulator. An empty extFilter matches nothing,
   * and an unreadable directory (listFiles null) is skipped. Every level sorts by full path
   * string, which groups files by directory. The preselect loop keeps the last case-insensitive
   * match.
   */
  private List<File> getFiles(String path, List<File> files) {
    File f = new File(path);

    if (files == null) files = new ArrayList<>();

    File[] fl = f.listFiles();
    if (fl != null)
      for (File ff : fl) {
        if (ff.isDirectory()) {
          getFiles(ff.getPath(), files);
        } else {
          if (!extFilter.isEmpty() &&
                  extFilter.contains(ff.getName().substring(ff.getName().lastIndexOf(".") + 1))) {
            files.add(ff);
          }
        }
      }
    Collections.sort(files, (lhs, rhs) -> lhs.getPath().compareTo(rhs.getPath()));
    selectedIndex = -1;

    if(!selFilePath.isEmpty()){
      for(File f1 : files){
        if(f1.getAbsolutePath().equalsIgnoreCase(selFilePath)){
          selectedIndex =  files.indexOf(f1);
        }
      }
    }

    return files;
  }

  /**
   * Resolves the theme's small list-item height from a dimension to pixels using the display
   * metrics.
   */
  private int getItemHeight(Context context) {
    TypedValue typedValue = new TypedValue();
    DisplayMetrics metrics = new DisplayMetrics();
    context.getTheme().resolveAttribute(
            android.R.attr.listPreferredItemHeightSmall, typedValue, true);
    getDefaultDisplay(context).getMetrics(metrics);
    return (int) TypedValue.complexToDimension(typedValue.data, metrics);
  }

  private static int getLinearLayoutMinHeight(Context context) {
    return getScreenSize(context).y;
  }

  private static Point getScreenSize(Context context) {
    Point size = new Point();
    getDefaultDisplay(context).getSize(size);
    return size;
  }

  /**
   * USB counterpart of getFiles. A listing IOException leaves that directory contributing nothing;
   * it does not touch selectedIndex.
   */
  private List<UsbFile> getUsbFiles(UsbFile f, List<UsbFile> files) {

    if (files == null) files = new ArrayList<>();

    UsbFile[] fl;
    try {
      fl = f.listFiles();
    } catch (IOException e) {
      fl = null;
      Log.e(TAG,"getUsbFiles exception",e);
    }

    if (fl != null)
      for (UsbFile ff : fl) {
        if (ff.isDirectory()) {
          getUsbFiles(ff, files);
        } else {
          if (extFilter.contains(ff.getName().substring(ff.getName().lastIndexOf(".") + 1))) {
            files.add(ff);
          }
        }
      }
    Collections.sort(files, new Comparator<UsbFile>() {
      @Override
      public int compare(UsbFile lhs, UsbFile rhs) {
        return lhs.getAbsolutePath().compareTo(rhs.getAbsolutePath());
      }
    });
    return files;
  }

  /**
   * Adds the bounds' left offset and an 80px margin to the text width, so changeTitle shortens
   * titles before they touch the edges.
   */
  public int getTextWidth(String string, Paint paint){
    Rect rect = new Rect();
    paint.getTextBounds(string, 0, string.length(), rect);
    return rect.left + rect.width() + 80;
  }

  public OpenFileDialog setOpenDialogListener(OpenDialogListener listener) {
    this.listener = listener;
    return this;
  }

  /**
   * Fills the list before showing, so the dialog opens on the basePath listing.
   */
  @Override
  public AlertDialog show() {
    fillFileLV("");
    return super.show();
  }

  public interface OpenDialogListener {
    /**
     * obj is a File when usb is false and a UsbFile when it is true.
     */
    void OnSelectedFile(Object obj, boolean usb);

    void OnCancelSelected();
  }

  /**
   * Reuses the simple_list_item_1 TextView, showing only the file name (not the path), and fills
   * the row at selectedIndex with holo_blue_dark.
   */
  private class FileAdapter extends ArrayAdapter<File> {

    public FileAdapter(Context context, List<File> objects) {
      super(context, android.R.layout.simple_list_item_1, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView view = (TextView) super.getView(position, convertView, parent);
      File file = getItem(position);
      if (view != null) {
        view.setText(file.getName());
        if (selectedIndex == position) {
          view.setBackgroundColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
        } else {
          view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        }
      }
      return view;
    }
  }

  /**
   * Same rendering as FileAdapter for UsbFile entries, sharing the same selectedIndex.
   */
  private class UsbFileAdapter extends ArrayAdapter<UsbFile> {

    public UsbFileAdapter(Context context, List<UsbFile> objects) {
      super(context, android.R.layout.simple_list_item_1, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView view = (TextView) super.getView(position, convertView, parent);
      UsbFile file = getItem(position);
      if (view != null) {
        view.setText(file.getName());
        if(selectedIndex == position){
          view.setBackgroundColor(getContext().getResources().getColor(android.R.color.holo_blue_dark));
        } else {
          view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        }
      }
      return view;
    }
  }
}
