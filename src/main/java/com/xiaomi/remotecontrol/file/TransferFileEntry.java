/*
 * Groups the plain data objects of a file transfer: a batch Request holding Information entries, a
 * Response, per-file Progress, and a Receiver outcome record. Information also converts to and
 * from ContentValues for storage and hashes file contents into an MD5 hex string. Fields marked
 * @Expose are the ones a Gson built with excludeFieldsWithoutExposeAnnotation reads and writes;
 * Progress, Response and Receiver carry no such marks.
 */
package com.xiaomi.remotecontrol.file;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class TransferFileEntry {
    public static class Progress {
        public int progress;// 0-100
        public int index;
        public int total;
        public String reason;
        public Progress(int progress, int index, int total, String reason) {
            this.progress = progress;
            this.index = index;
            this.total = total;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "Progress{" +
                    "progress=" + progress +
                    ", index=" + index +
                    ", total=" + total +
                    ", reason='" + reason + '\'' +
                    '}';
        }
    }

    /**
     * Describes one file: exposed fields (size, index, name, random, file_index, last_seq,
     * file_md5) plus local state for the file handle, the send flag and a running sequence
     * counter.
     */
    public static class Information {
        /**
         * Column keys shared by getContentValues and the ContentValues constructor, so changing
         * one changes both the stored and the restored column.
         */
        public static String FIELD_ID = "id";
        public static String FIELD_FILE_INDEX = "file_index";
        public static String FIELD_FILE_NAME = "file_name";
        public static String FIELD_FILE_SIZE = "file_size";
        public static String FIELD_FILE_PATH = "file_path";
        public static String FIELD_LAST_ACT_SEQ = "file_seq_act";
        public static String FIELD_SEND = "file_send";

        @Expose
        public Long size = 0L;
        @Expose
        public int index;
        @Expose
        public String name = null;
        @Expose
        public int random;
        @Expose
        public long file_index = 0;// 文件序号区分同名文件
        @Expose(deserialize = false, serialize = false)
        public transient File file;// 文件对象 (local only: not on the wire)
        @Expose
        public long last_seq = 0;// 最新的文件分片最新序列号
        /**
         * Kept in memory only: it is not exposed and not written by getContentValues. It starts
         * from last_seq when an entry is restored and moves forward through addDynamicSeq.
         */
        private long dynamic_seq = 0; //最新的文件分片最新序列号
        /**
         * Not exposed; defaults to 1, and only an entry restored with 1 gets its MD5 computed.
         */
        public int is_send = 1;
        @Expose
        public String file_md5 = null;
        public Information() {
        }

        /**
         * Hashes the whole file, so this constructor takes time in proportion to file size;
         * file_md5 is null when the path is not a regular file or reading fails.
         */
        public Information(File file) {
            this.file = file;
            this.size = file.length();
            name = file.getName();
            file_index = 0;
            is_send = 1;
            last_seq = 0;
            dynamic_seq = 0L;
            index = 0;
            file_md5 = getFileMD5(file);
        }

        /**
         * file_index, last_seq and is_send are primitives, so a missing column makes getAsLong or
         * getAsInteger return null and the unboxing throws; a missing path throws in new File.
         * Restoring last_seq 42 sets dynamic_seq to 42, so the next addDynamicSeq returns 43.
         * index is reset to 0, and random is not stored, so it stays 0.
         */
        public Information(ContentValues values) {
            this.size = values.getAsLong(FIELD_FILE_SIZE);
            this.name = values.getAsString(FIELD_FILE_NAME);
            this.file_index = values.getAsLong(FIELD_FILE_INDEX);
            this.last_seq = values.getAsLong(FIELD_LAST_ACT_SEQ);
            this.is_send = values.getAsInteger(FIELD_SEND);
            this.dynamic_seq = this.last_seq;
            String s = values.getAsString(FIELD_FILE_PATH);
            this.file = new File(s);
            if (is_send == 1) {
                this.file_md5 = getFileMD5(file);
            }
            this.index = 0;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setFileIndex(long fileIndex) {
            this.file_index = fileIndex;
        }

        public String getName() {
            return name;
        }

        public void setName(String mName) {
            this.name = mName;
        }

        public void setFileMd5(String md5) {
            this.file_md5 = md5;
        }

        public Long getSize() {
            return size;
        }

        public void setSize(Long mSize) {
            this.size = mSize;
        }

        public long getLastSeq() {
            return last_seq;
        }

        public void setLastSeq(long last_seq) {
            this.last_seq = last_seq;
        }

        public int getIsSend() {
            return is_send;
        }

        public void setIsSend(int is_send) {
            this.is_send = is_send;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public long getDynamicSeq() {
            return dynamic_seq;
        }

        public void setDynamicSeq(long dynamic_seq) {
            this.dynamic_seq = dynamic_seq;
        }

        /**
         * Pre-increment returns the new value: starting from 0, the first call returns 1.
         */
        public long addDynamicSeq() {
            return ++ dynamic_seq;
        }

        /**
         * Only these six columns are stored; index, random, file_md5 and dynamic_seq are left out,
         * and a null file is written as an empty path.
         */
        public ContentValues getContentValues() {
            ContentValues values = new ContentValues();
            values.put(FIELD_FILE_INDEX, file_index);
            values.put(FIELD_FILE_NAME, name);
            values.put(FIELD_FILE_PATH, file == null ? "" : file.getAbsolutePath());
            values.put(FIELD_FILE_SIZE, size);
            values.put(FIELD_LAST_ACT_SEQ, last_seq);
            values.put(FIELD_SEND, is_send);

            return values;
        }

        /**
         * Reads the file in chunks of up to 1024 bytes, so a 2500-byte file is hashed as 1024,
         * 1024 and 452 bytes. Any exception returns null, and the finally block closes the stream
         * on that path too.
         */
        public String getFileMD5(File file) {
            if (!file.isFile()) {
                return null;
            }
            MessageDigest digest;
            FileInputStream in = null;
            byte buffer[] = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return bytesToHexString(digest.digest());
        }

        /**
         * src[i] & 0xFF lifts a signed byte into 0..255 (byte -1 becomes 255, hex ff), and
         * single-digit values get a leading 0 (10 becomes 0a), so a 16-byte MD5 digest gives 32
         * lower-case characters. Null or empty input returns null.
         */
        public String bytesToHexString(byte[] src) {
            StringBuilder stringBuilder = new StringBuilder("");
            if (src == null || src.length <= 0) {
                return null;
            }
            for (int i = 0; i < src.length; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }

        @Override
        public String toString() {
            return "Information{" +
                    "index=" + index +
                    ", name='" + name + '\'' +
                    ", size=" + size +
                    ", random=" + random +
                    ", file_index=" + file_index +
                    ", file=" + file +
                    ", last_seq=" + last_seq +
                    ", dynamic_seq=" + dynamic_seq +
                    ", is_send=" + is_send +
                    ", file_md5='" + file_md5 + '\'' +
                    '}';
        }
    }

    /**
     * list starts as an empty ArrayList, so callers such as requestFileTransfer can add entries
     * without a null check.
     */
    public static class Request {
        @Expose
        public boolean isClipboardRequest = false;
        @Expose
        public boolean isTakePhoto = false;
        @Expose
        public List<Information> list;
        @Expose
        public boolean isDirectConnection = false;
        @Expose
        public String mode;
        @Expose
        public String ip;

        public Request() {
            list = new ArrayList<>();
        }

        @Override
        public String toString() {
            return "Request{" +
                    "isClipboardRequest=" + isClipboardRequest +
                    ", isTakePhoto=" + isTakePhoto +
                    ", list=" + list +
                    ", isDirectConnection=" + isDirectConnection +
                    ", mode='" + mode + '\'' +
                    ", ip='" + ip + '\'' +
                    '}';
        }
    }

    /**
     * The constructor takes resend_req before type, the reverse of the field order, so arguments
     * must follow the parameter list. A type of 0 is what FileTransferManager forwards to the
     * ACCEPT queue.
     */
    public static class Response {
        public boolean accepted;
        public long f_index = 0;
        public long f_last_seq = 0;
        public int type;
        public int resend_req;// 重传请求 0 当前响应，1 重传

        public Response(boolean accepted, long f_index, long f_last_seq, int resend_req, int type) {
            this.accepted = accepted;
            this.f_index = f_index;
            this.f_last_seq = f_last_seq;
            this.type = type;
            this.resend_req = resend_req;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "accepted=" + accepted +
                    ", f_index=" + f_index +
                    ", f_last_seq=" + f_last_seq +
                    ", type=" + type +
                    ", resend_req=" + resend_req +
                    '}';
        }
    }

    /**
     * Records the outcome for one request: resultType takes the FT_REC_TYPE values below, and
     * reason holds accompanying text.
     */
    public static class Receiver {
        public static final int FT_REC_TYPE_DONE = 0x0;
        public static final int FT_REC_TYPE_TIMEOUT = 0x1;
        public static final int FT_REC_TYPE_CANCEL = 0x2;
        public static final int FT_REC_TYPE_MD5_CHECK_FAIL = 0x3;// 文件md5校验失败
        public Request req;
        public int idx;
        public int resultType;
        public String reason;

        public Receiver(Request req, int idx, int resultType, String reason) {
            this.req = req;
            this.idx = idx;
            this.resultType = resultType;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "Receiver{" +
                    "req=" + req +
                    ", idx=" + idx +
                    ", resultType=" + resultType +
                    ", reason='" + reason + '\'' +
                    '}';
        }
    }
}
