/*
 * Wraps HttpURLConnection calls to the backend at Constants.getHost(). The blocking doGet and
 * doPost do the transfers, and doGetAsyn and doPostAsyn run them on a new thread and report
 * through CallBack. authorize obtains a token and keeps it in Constants.USER_TOKEN and SPUtils,
 * and doGet and doPost add it as the sdk-token header whenever it is non-empty, so requests made
 * before a token exists carry no such header. config reads the remote file listing and passes
 * outdated entries to downloadFile, which verifies each file's MD5 and records the accepted hash
 * in SPUtils so the same file is not fetched again. All callbacks run on worker threads, not on
 * the calling thread.
 */
package com.zenlator.cgmlib.utils;

import android.content.Context;
import android.os.Environment;

import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.constants.Constants;
import com.zenlator.cgmlib.inter.Callback;
import com.zenlator.cgmlib.mode.CgmMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class HttpUtils2 {


    /**
     * 超时时间
     */
    private static final int TIMEOUT_IN_MILLIS = 20000;


    /**
     * Result listener for doGetAsyn and doPostAsyn; both of its methods are called on the worker
     * thread that ran the request.
     */
    public interface CallBack {
        /**
         * Receives the body from doGet or doPost; since both catch their own failures, this can be
         * null (doGet) or empty (doPost) after a failed request.
         */
        void onRequestComplete(String result);

        /**
         * Called by doGetAsyn only when an exception escapes its try block, which includes an
         * exception thrown by onRequestComplete itself; doPostAsyn does not call it.
         */
        void onError(String error);
    }


    /**
     * 异步的Get请求
     */
    public static void doGetAsyn(final String urlStr, final CallBack callBack) {
        // Each call starts its own thread; there is no pooling and no limit on concurrent
        // requests.
        new Thread() {
            public void run() {
                try {
                    // doGet returns null rather than throwing on a non-200 status or an I/O error,
                    // so those cases still arrive at onRequestComplete.
                    String result = doGet(urlStr, callBack);
                    if (callBack != null) {
                        callBack.onRequestComplete(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(e.toString());
                    }
                }

            }

        }.start();
    }

    /**
     * 异步的Post请求
     *
     * @throws Exception
     */
    public static void doPostAsyn(final String urlStr, final String params, final CallBack callBack)
            throws Exception {
        new Thread() {
            public void run() {
                try {
                    // doPost returns the joined response lines, or an empty or partial string when
                    // it fails, so onRequestComplete runs even after a failed post.
                    String result = doPost(urlStr, params);
                    if (callBack != null) {
                        callBack.onRequestComplete(result);
                    }
                } catch (Exception e) {
                    // Exceptions from doPost or from the callback are only printed here, and the
                    // caller is not told.
                    e.printStackTrace();
                }

            }

        }.start();
    }

    /**
     * 通过HTTP上传 ota升级信息
     */
    public static void uploadOtaInfo(CgmMode mode, boolean isSucc, boolean isSuccOTa2) {
        // mode.entity must be non-null, and Constants.oldEt, oldVersion and concurrentVersion must
        // already be set by the OTA flow; a JSONException keeps the fields added so far, and the
        // partial object is still sent.
        JSONObject history = new JSONObject();
        try {
            history.put("userId", mode.entity.userId);
            history.put("deviceSn", mode.entity.deviceSn);
            // operationType is fixed at 1 and daySetting is left empty for this record.
            history.put("operationType", 1);
            history.put("oldEt", Constants.oldEt);
            history.put("newEt", mode.entity.expirationTime);
            history.put("oldVersion", Constants.oldVersion);
            history.put("concurrentVersion", Constants.concurrentVersion);
            history.put("updatedTime", DateUtils.getNowTime(DateUtils.DateFormat.ALL_TIME));
            history.put("daySetting", "");
            // The result text combines both stages; for example, isSucc true and isSuccOTa2 false
            // give "OTA1:成功,OTA2:失败".
            StringBuilder result = new StringBuilder();
            if (isSucc) {
                result.append("OTA1:成功,");
            } else {
                result.append("OTA1:失败,");
            }
            if (isSuccOTa2) {
                result.append("OTA2:成功");
            } else {
                result.append("OTA2:失败");
            }
            history.put("result", result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = history.toString();
        LogUtils.otaDebug("升级信息 :" + data);
        try {
            // The upload is not awaited; the callback only logs the server reply, and neither
            // outcome changes any state.
            HttpUtils2.doPostAsyn(Constants.getHost() + "/backend/datacenter/cgm-record/saveOtaUpdateRecord", data, new HttpUtils2.CallBack() {
                public void onRequestComplete(String result) {
                    LogUtils.otaDebug("ota update：" + result);
                }

                @Override
                public void onError(String error) {
                    LogUtils.otaDebug("onError：" + error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过HTTP检验是否授权
     */
    public static void authorizeDevice(final String deviceSn, final Callback callback) {
        // The outcome maps to callback codes: server code 200 gives onSuccess, any other code
        // gives 10003, and an unparseable body or a reported error gives 9.
        String url = Constants.getHost() + "/backend/datacenter/cgm-record/verificationAuthority";
        LogUtils.e("url :" + Constants.getHost());
        // deviceSn is appended to the query string exactly as given.
        HttpUtils2.doGetAsyn(url + "?deviceSn=" + deviceSn, new HttpUtils2.CallBack() {
            public void onRequestComplete(String result) {
                LogUtils.error("result :" + result);
                try {
                    LogUtils.d("设置发射器参数 ：" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt yields 0 when code is missing or not numeric, which falls into the
                    // 10003 branch.
                    if (jsonObject.optInt("code") == 200) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(10003);
                    }
                } catch (JSONException e) {
                    callback.onFailure(9);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                callback.onFailure(9);
            }
        });
    }

    /**
     * 通过HTTP获取最新的系统配置
     */
    public static void config(final Context context) {
        // Fetches the remote listing with GET; it carries sdk-token only when Constants.USER_TOKEN
        // is already set, for example by authorize.
        String url = Constants.getHost() + "/backend/datacenter/cgm-record/getOtaVersion";
        HttpUtils2.doGetAsyn(url, new HttpUtils2.CallBack() {
            public void onRequestComplete(String result) {
                LogUtils.d("config :" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optJSONObject returns null when data is absent or not an object; the worker
                    // then does nothing and does not store a version either.
                    final JSONObject version = jsonObject.optJSONObject("data");
                    // downloadFile blocks, so the downloads run on a further thread and this
                    // callback returns at once; the six entries are then checked and fetched one
                    // after another, in the order shown.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != version) {

                                // Every entry follows one pattern: compare the server md5 with the
                                // hash stored under its SP key and download on a mismatch. For
                                // example, a stored SP_in7 of "" and a server md5 X trigger a
                                // download, and once downloadFile stores X, later calls only log
                                // that the version exists.
                                JSONObject jini7 = version.optJSONObject("ini7");
                                if (null != jini7) {
                                    String local = (String) SPUtils.get(context, "SP_in7", "");
                                    String md5 = jini7.optString("md5");
                                    // optString gives "" for a missing md5, which equals an empty
                                    // stored value, so such an entry is skipped.
                                    if (null != md5 && !md5.equals(local)) {
                                        String url = jini7.optString("url");
                                        // fileType 1 makes downloadFile record the hash under
                                        // SP_in7; the numbers 1 to 6 must stay paired with the SP
                                        // keys read in this method.
                                        downloadFile(context, url, "settings7.json", md5, 1);
                                    } else {
                                        LogUtils.d("存在版本 settings7");
                                    }
                                }

                                JSONObject jini10 = version.optJSONObject("ini10");
                                if (null != jini10) {
                                    String local = (String) SPUtils.get(context, "SP_in10", "");
                                    String md5 = jini10.optString("md5");
                                    if (null != md5 && !md5.equals(local)) {
                                        String url = jini10.optString("url");
                                        downloadFile(context, url, "settings10.json", md5, 2);
                                    } else {
                                        LogUtils.d("存在版本 settings10");
                                    }
                                }

                                JSONObject jini14 = version.optJSONObject("ini14");
                                if (null != jini14) {
                                    String local = (String) SPUtils.get(context, "SP_in14", "");
                                    String md5 = jini14.optString("md5");
                                    if (null != md5 && !md5.equals(local)) {
                                        String url = jini14.optString("url");
                                        downloadFile(context, url, "settings14.json", md5, 3);
                                    } else {
                                        LogUtils.d("存在版本 settings14");
                                    }
                                }

                                // The G7 entries are zip archives but are handled the same way:
                                // saved under the given name and checked by MD5, with no unpacking
                                // here.
                                JSONObject G7_T01 = version.optJSONObject("G7_T01");
                                if (null != G7_T01) {
                                    String local = (String) SPUtils.get(context, "SP_G7_T01", "");
                                    String md5 = G7_T01.optString("md5");
                                    if (null != md5 && !md5.equals(local)) {
                                        String url = G7_T01.optString("url");
                                        downloadFile(context, url, "G7_T01.zip", md5, 4);
                                    } else {
                                        LogUtils.d("存在版本 G7_T01");
                                    }
                                }

                                JSONObject G7_T01A = version.optJSONObject("G7_T01A");
                                if (null != G7_T01A) {
                                    String local = (String) SPUtils.get(context, "SP_G7_T01A", "");
                                    String md5 = G7_T01A.optString("md5");
                                    if (null != md5 && !md5.equals(local)) {
                                        String url = G7_T01A.optString("url");
                                        downloadFile(context, url, "G7_T01A.zip", md5, 5);
                                    } else {
                                        LogUtils.d("存在版本 G7_T01A");
                                    }
                                }

                                JSONObject G7_T01B = version.optJSONObject("G7_T01B");
                                if (null != G7_T01B) {
                                    String local = (String) SPUtils.get(context, "SP_G7_T01B", "");
                                    String md5 = G7_T01B.optString("md5");
                                    if (null != md5 && !md5.equals(local)) {
                                        String url = G7_T01B.optString("url");
                                        downloadFile(context, url, "G7_T01B.zip", md5, 6);
                                    } else {
                                        LogUtils.d("存在版本 G7_T01B");
                                    }
                                }
                                // This is stored after the downloads have run, whatever their
                                // outcome; a missing version stores an empty string.
                                String otaVersion = version.optString("version");
                                SPUtils.put(context, "SP_VERSION_REMOTE", otaVersion);
                                LogUtils.debug("remote ota version :" + otaVersion);
                            }

                        }
                    }).start();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A reported error is ignored, and stored hashes and files stay as they were.
            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * 通过HTTP进行鉴权
     */
    public static void authorize(final Context context, String secret, final Callback callback) {
        // A token is read from storage first so that authorize can decide offline cases without
        // the network.
        final String t = (String) SPUtils.get(context, "SP_TOKEN", "");
        LogUtils.d("t :" + t.isEmpty());
        // Offline with no stored token cannot authorize, so the call fails with 9 at once.
        if (t.isEmpty() && !NetworkUtil.isNetworkAvailable(context)) {
            callback.onFailure(9);
            return;
        }
        // Set before the request so that doGet already sends any stored token as sdk-token on the
        // authorization call.
        Constants.USER_TOKEN = t;
        // Offline with a stored token counts as success, and the server is not contacted.
        if (!t.isEmpty() && !NetworkUtil.isNetworkAvailable(context)) {
            callback.onSuccess();
            return;
        }
        String url = Constants.getHost() + "/backend/datacenter/cgm-record/authorization";
        LogUtils.i("url :" + Constants.getHost());
        HttpUtils2.doGetAsyn(url + "?secret=" + secret, new HttpUtils2.CallBack() {
            public void onRequestComplete(String result) {
                // the response carries the token, so its body is not logged
                LogUtils.i("result :" + (result == null ? "null" : "received"));
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // On code 200 the data field is the new token; it replaces both the in-memory
                    // and the stored copy, so later doGet and doPost calls send it.
                    if (jsonObject.optInt("code") == 200) {
                        String token = jsonObject.optString("data");
                        Constants.USER_TOKEN = token;
                        SPUtils.put(context, "SP_TOKEN", token);
                        callback.onSuccess();
                    } else {
                        // Any other code discards the stored token, so a later offline call fails
                        // with 9 instead of succeeding.
                        SPUtils.remove(context, "SP_TOKEN");
                        callback.onFailure(10002);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON ends here without any callback, so the caller gets
                    // neither onSuccess nor onFailure.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                // Reached when doGetAsyn reports an exception; the result falls back to the token
                // read at the start, giving success if one existed and failure 9 otherwise.
                if (!t.isEmpty()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(9);
                }
            }
        });
    }

    /**
     * Get请求，获得返回数据
     */
    public static String doGet(String urlStr, CallBack callBack) {
        URL url = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // The 20-second TIMEOUT_IN_MILLIS bounds both connecting and each read.
            conn.setReadTimeout(TIMEOUT_IN_MILLIS);
            conn.setConnectTimeout(TIMEOUT_IN_MILLIS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            // Constants.USER_TOKEN must be non-null here because isEmpty is called on it; only
            // whether a token exists is logged.
            LogUtils.d("Token :" + !Constants.USER_TOKEN.isEmpty());
            if (!Constants.USER_TOKEN.isEmpty()) {
                conn.setRequestProperty("sdk-token", Constants.USER_TOKEN);
            }
            conn.setRequestProperty("sdk", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            // getResponseCode sends the request; every status other than 200, including other 2xx
            // codes, becomes an exception that the catch below absorbs, so the method returns
            // null.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                int len = -1;
                // The body is copied in 128-byte chunks, and toString decodes it with the platform
                // default charset.
                byte[] buf = new byte[128];

                while ((len = is.read(buf)) != -1) {
                    baos.write(buf, 0, len);
                }
                baos.flush();
                return baos.toString();
            } else {
                throw new RuntimeException(" responseCode is not 200 ... ");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
            }
            try {
                if (baos != null)
                    baos.close();
            } catch (IOException e) {
            }
            conn.disconnect();
        }
        // Reached only after an exception, so null is the single failure signal to callers.
        return null;

    }

    /**
     * 通过HTTP下载配置文件
     */
    public static void downloadFile(Context context, String path, String flag, String md5, int fileType) {
        // The file goes to the app-specific Downloads folder under the name passed as flag,
        // overwriting any earlier copy with that name.
        String basePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            URL url = new URL(path);
            URLConnection con = url.openConnection();
            bis = new BufferedInputStream(con.getInputStream());
            byte[] byArr = new byte[1024];
            int len;
            File iniFile = new File(basePath + File.separator + flag);
            // The old copy is removed before streaming, so append mode below still starts from an
            // empty file; the old copy is gone even if the new transfer then fails.
            if (iniFile.exists()) {
                iniFile.delete();
            }
            // The hash is updated with the same bytes as they are written, so the download is read
            // only once.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            bos = new BufferedOutputStream(new FileOutputStream(iniFile, true));
            while ((len = bis.read(byArr)) != -1) {
                bos.write(byArr, 0, len);
                digest.update(byArr, 0, len);
            }
            bos.flush();
            String fileMd5 = toHex(digest.digest());
            // The check ignores case and surrounding spaces because toHex yields lowercase; on a
            // mismatch or a null md5 the file is deleted and its SP key is left alone, so the next
            // config call downloads it again.
            if (md5 == null || !md5.trim().equalsIgnoreCase(fileMd5)) {
                bos.close();
                // Set to null so the finally block does not close it a second time.
                bos = null;
                iniFile.delete();
                LogUtils.d("下载文件md5不一致 :" + flag + " , md5:" + fileMd5);
                return;
            }
            LogUtils.d("下载文件成功 :" + flag + " , md5:" + md5);
            // fileType selects the SP key that config compares against; values outside 1 to 6 keep
            // the file but record nothing.
            if (fileType == 1) {
                SPUtils.put(context, "SP_in7", md5);
            } else if (fileType == 2) {
                SPUtils.put(context, "SP_in10", md5);
            } else if (fileType == 3) {
                SPUtils.put(context, "SP_in14", md5);
            } else if (fileType == 4) {
                SPUtils.put(context, "SP_G7_T01", md5);
            } else if (fileType == 5) {
                SPUtils.put(context, "SP_G7_T01A", md5);
            } else if (fileType == 6) {
                SPUtils.put(context, "SP_G7_T01B", md5);
            }
        } catch (MalformedURLException e) {
            // A failure is only logged and no SP key is written, so the file is fetched again on
            // the next config run.
            LogUtils.d("下载文件异常：" + e.getMessage().toString());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            LogUtils.d("下载文件异常：" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.d("下载文件异常：" + e.getMessage().toString());
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Each byte becomes two lowercase hex digits, and masking with 0xFF keeps negative bytes from
     * sign-extending; for example, (byte) -1 gives "ff", and a 16-byte MD5 gives 32 characters.
     */
    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }


    /**
     * 向指定 URL 发送POST方法的请求
     *
     * @param url   发送请求的 URL
     * @param param 请求参数，JSON 字符串
     * @return 所代表远程资源的响应结果
     */
    public static String doPost(String url, String param) {
        PrintWriter out = null;
        BufferedReader in = null;
        // Returned as it stands when a step fails, so callers see "" if nothing was read.
        String result = "";
        try {
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestMethod("POST");
            if (!Constants.USER_TOKEN.isEmpty()) {
                conn.setRequestProperty("sdk-token", Constants.USER_TOKEN);
            }
            // The body is sent as UTF-8 JSON bytes, with the charset header alongside
            // Content-Type.
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");

            conn.setUseCaches(false);
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setReadTimeout(TIMEOUT_IN_MILLIS);
            conn.setConnectTimeout(TIMEOUT_IN_MILLIS);
            // The body has to be written before getResponseCode, which sends the request and reads
            // the status.
            conn.getOutputStream().write(param.getBytes("utf-8"));
            // 定义BufferedReader输入流来读取URL的响应
            LogUtils.e("respo:" + conn.getResponseCode());
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            // Lines are joined without separators, so line breaks in the response are lost; for a
            // status of 400 or above, getInputStream throws and the result stays as read so far.
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //使用finally块来关闭输出流、输入流
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
