/*
 * Describes one file or directory, either local or remote, and moves it between Android processes
 * through a Parcel. Local entries are built from a File, a path or the path in a Cursor row.
 * Remote entries are parsed from a JSON object under a base directory. The parcel reader and
 * writeToParcel must handle the fields in the same order.
 */
package com.xiaomi.smarthome.library.file;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo
  implements Parcelable
{
  /**
   * Reads the fields in the exact order writeToParcel writes them; changing one order without the
   * other misaligns every later field.
   */
  public static final Parcelable.Creator<FileInfo>  CREATOR = new Parcelable.Creator<FileInfo>() {
      @Override
      public FileInfo createFromParcel(Parcel source) {
        FileInfo fileInfo = new FileInfo();
        // Booleans travel as single bytes, and any nonzero byte reads back as true.
        fileInfo.mIsLocal = (source.readByte() != 0);
        fileInfo.mIsDirectory = (source.readByte() != 0);
        fileInfo.mCount = source.readInt();
        fileInfo.mPath = source.readString();
        fileInfo.mName = source.readString();
        fileInfo.mSize = source.readLong();
        fileInfo.mModifiedDate = source.readLong();
        fileInfo.mIsHidden = (source.readByte() != 0);
        fileInfo.mHasThumb = (source.readByte() != 0);
        fileInfo.mSyncStatus = source.readString();
        fileInfo.mIsShared = (source.readByte() != 0);
        return fileInfo;
      }

      @Override
      public FileInfo[] newArray(int size) {
        return new FileInfo[size];
      }
    };
  private int mCount;
  private boolean mHasThumb;
  private boolean mIsDirectory;
  private boolean mIsHidden;
  private boolean mIsLocal;
  private boolean mIsShared;
  private long mModifiedDate;
  private String mName;
  private String mPath;
  private long mSize;
  private String mSyncStatus;

  public boolean isLocal()
  {
    return this.mIsLocal;
  }

  public void setIsLocal(boolean isLocal) {
    this.mIsLocal = isLocal;
  }

  public boolean isDirectory() {
    return this.mIsDirectory;
  }

  public void setIsDirectory(boolean isDirectory) {
    this.mIsDirectory = isDirectory;
  }

  public int count() {
    return this.mCount;
  }

  public void setCount(int count) {
    this.mCount = count;
  }

  public String path() {
    return this.mPath;
  }

  public void setPath(String path) {
    this.mPath = path;
  }

  public String name() {
    return this.mName;
  }

  public void setName(String name) {
    this.mName = name;
  }

  public long size() {
    return this.mSize;
  }

  public void setSize(long size) {
    this.mSize = size;
  }

  public long modifiedDate() {
    return this.mModifiedDate;
  }

  public void setModifiedDate(long modifiedDate) {
    this.mModifiedDate = modifiedDate;
  }

  public boolean isHidden() {
    return this.mIsHidden;
  }

  public void setIsHidden(boolean isHidden) {
    this.mIsHidden = isHidden;
  }

  public boolean hasThumb() {
    return this.mHasThumb;
  }

  public void setHasThumb(boolean hasThumb) {
    this.mHasThumb = hasThumb;
  }

  public boolean isShared()
  {
    return this.mIsShared;
  }

  public void setIsShared(boolean isShared) {
    this.mIsShared = isShared;
  }

  public String syncStatus() {
    return this.mSyncStatus; }

  public void setSyncStatus(String syncStatus) {
    this.mSyncStatus = syncStatus;
  }

  /**
   * Returns null for a null or empty cursor; otherwise it treats column 1 of the current row as a
   * file path, so the cursor must already be moved onto a row.
   */
  public static FileInfo getFileInfo(Cursor cursor) {
    if ((cursor == null) || (cursor.getCount() == 0)) {
      return null;
    }
    int column = 1;

    return getFileInfo(cursor.getString(column));
  }

  /**
   * A path that does not exist yields null rather than an entry.
   */
  public static FileInfo getFileInfo(String path) {
    File file = new File(path);
    if (!file.exists()) {
      return null;
    }

    return getFileInfo(file);
  }

  /**
   * Builds a local entry from the file system, with shared set to false and the sync status left
   * null.
   */
  public static FileInfo getFileInfo(File file) {
    if ((file == null) || (!file.exists())) {
      return null;
    }
    FileInfo fileInfo = new FileInfo();
    fileInfo.setIsLocal(true);
    fileInfo.setIsDirectory(file.isDirectory());
    fileInfo.setCount(FileUtil.getFileCount(file));
    fileInfo.setPath(file.getAbsolutePath());
    fileInfo.setName(FileUtil.getNameFromFilePath(file.getAbsolutePath()));
    fileInfo.setSize(file.length());
    fileInfo.setModifiedDate(file.lastModified());
    fileInfo.setIsHidden(file.isHidden());
    fileInfo.setIsShared(false);
    // The extension check ignores case, so "photo.JPG" gets a thumbnail flag while "notes.txt"
    // does not.
    String extension = FileUtil.getExtensionFromFileName(fileInfo.name());
    if ((extension.equalsIgnoreCase("jpg")) || (extension.equalsIgnoreCase("jpeg")) || (extension.equalsIgnoreCase("gif")) || (extension.equalsIgnoreCase("png")) || (extension.equalsIgnoreCase("bmp")) || (extension.equalsIgnoreCase("wbmp")))
      fileInfo.setHasThumb(true);
    else {
      fileInfo.setHasThumb(false);
    }
    return fileInfo;
  }

  /**
   * Builds a remote entry; missing name, type, modifyTime, itemsCount or size makes the getters
   * throw JSONException, while missing boolean keys default to false.
   */
  public static FileInfo parseFromJson(String baseDir, JSONObject json)
    throws JSONException
  {
    FileInfo fileInfo = new FileInfo();
    fileInfo.mIsLocal = false;
    fileInfo.mName = json.getString("name");
    int type = json.getInt("type");
    // Only type 1 marks a directory; every other value is treated as a file.
    fileInfo.mIsDirectory = (type == 1 ? true : false);
    // modifyTime is scaled by 1000, so 1500000000 becomes 1500000000000, the millisecond unit that
    // File.lastModified also gives.
    fileInfo.mModifiedDate = (json.getLong("modifyTime") * 1000L);
    fileInfo.mCount = json.getInt("itemsCount");
    fileInfo.mSize = json.getLong("size");
    fileInfo.mHasThumb = json.optBoolean("canHasThumb");
    fileInfo.mIsHidden = json.optBoolean("ishidden");
    fileInfo.mIsShared = json.optBoolean("isShared");
    // Adds a separator only when baseDir lacks one, so "/sdcard/" and "/sdcard" with name "a.txt"
    // both give "/sdcard/a.txt".
    if (baseDir.endsWith(File.separator))
      fileInfo.mPath = (baseDir + fileInfo.mName);
    else {
      fileInfo.mPath = (baseDir + File.separator + fileInfo.mName);
    }
    return fileInfo;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match createFromParcel field by field, with booleans as 1 or 0 bytes.
    dest.writeByte((byte)(this.mIsLocal ? 1 : 0));
    dest.writeByte((byte)(this.mIsDirectory ? 1 : 0));
    dest.writeInt(this.mCount);
    dest.writeString(this.mPath);
    dest.writeString(this.mName);
    dest.writeLong(this.mSize);
    dest.writeLong(this.mModifiedDate);
    dest.writeByte((byte)(this.mIsHidden ? 1 : 0));
    dest.writeByte((byte)(this.mHasThumb ? 1 : 0));
    dest.writeString(this.mSyncStatus);
    dest.writeByte((byte)(this.mIsShared ? 1 : 0));
  }
}
