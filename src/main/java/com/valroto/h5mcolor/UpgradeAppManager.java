/*
 * Checks a list of hosts for a JSON version record and, when its version code is higher than the
 * installed app's, offers to download the new APK to the external storage root and install it. The
 * host list is built once from a string-array resource, and one more host is appended later if a
 * separate remote JSON names one. `checkVersionUpgrade` tries the hosts in order from
 * `upgradeIndex` and moves to the next host on each request error. Download progress and
 * completion go through `handler`: message 1 moves the bar, and message 2 closes the dialog and
 * installs only after the package name and signatures check out. `getInstance` must run first,
 * since it sets the context, builds the list and rewinds the index.
 */
package com.valroto.h5mcolor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

public class UpgradeAppManager {
    private static UpgradeAppManager upgradeAppManager;
    /**
     * Held statically and replaced on every `getInstance` call, so dialogs and package checks use
     * the context passed most recently.
     */
    private static Context mContext;

    /**
     * Read once when the class loads, and it ends with a separator so that `SDCARD + app_name` is
     * a complete file path.
     */
    public static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator ;
    private static String app_name = "douhua.apk";

    private String apkUrl;
    private String  updateDes;
    private ProgressDialog progressDialog;
    private int currentProgress;

    /**
     * Position in `upgradeUrlArray` of the host being tried; `getInstance` resets it to 0.
     */
    private static int upgradeIndex;
    private static List<String> upgradeUrlArray;

    /**
     * The instance and host list are created only on the first call; later calls just swap the
     * context and rewind the index, so each new check starts from the first host.
     */
    public static UpgradeAppManager getInstance(Context context) {
        mContext = context;
        if (upgradeAppManager == null){
            upgradeAppManager = new UpgradeAppManager();
            setUpgradeUrls(context.getResources());
        }
        upgradeIndex = 0;
        return upgradeAppManager;
    }

    private static void setUpgradeUrls(Resources resource) {
        //本地资源地址
        String[] strings = resource.getStringArray(R.array.upgradehost);
        // Copied into an `ArrayList` because the remote callback appends to it, and a list from
        // `Arrays.asList` is fixed-size, so `add` would throw.
        upgradeUrlArray = new ArrayList<>(Arrays.asList(strings));

        //增加oss路径
        checkVersionFromOSS();
    }


    public void checkVersionUpgrade() {
        checkVersionUpgrade(false);
    }

    /**
     * `isManual` decides whether the user gets toasts for "every host failed" and "already
     * latest"; automatic checks stay silent in both cases.
     */
    public void checkVersionUpgrade(final boolean isManual) {

        OkHttpUtils.get().url(upgradeUrlArray.get(upgradeIndex) + "/updatedhapp.json").build().
                                              execute(new StringCallback() {
                                                  @Override
                                                  public void onError(Call call, Exception e, int id) {
                                                      // With three hosts, errors at index 0 and 1 recurse
                                                      // to hosts 1 and 2; an error at 2 makes the index 3,
                                                      // which equals the size, so the retries stop.
                                                      upgradeIndex += 1;
                                                      if (upgradeIndex < upgradeUrlArray.size()) {
                                                          checkVersionUpgrade(isManual);
                                                      }else if (isManual) {
                                                          ToastUtils.showShort("升级地址都无法访问！");
                                                      }
                                                  }

                                                  @Override
                                                  public void onResponse(String response, int id) {
                                                      Gson gson = new Gson();
                                                      VersionBean versionData = gson.fromJson(response,VersionBean.class);
                                                      int currentVersion = AppUtils.getAppVersionCode();

                                                      // Only a strictly greater code counts as an update;
                                                      // an equal code is treated as up to date.
                                                      if (versionData.getVersion_code() > currentVersion) {
                                                          updateDes = versionData.getVersion_desc();
                                                          apkUrl    = versionData.getApk_downurl();
                                                          // A newer version with an empty download URL shows
                                                          // neither the dialog nor a toast.
                                                          if (!TextUtils.isEmpty(apkUrl)) {
                                                              showNoticeDialog();
                                                          }
                                                      } else if (isManual){
                                                          ToastUtils.showShort("当前已是最新版本！");
                                                      }
                                                  }
                                              });
    }

   public static void checkVersionFromOSS() {

        // Failures are ignored, which leaves the list with the resource hosts only.
        OkHttpUtils.get().url("https://updates.example/updateurl.json").build().
                           execute(new StringCallback() {
                               @Override
                               public void onResponse(String response, int id) {
                                   Gson gson = new Gson();
                                   URLBean urlData = gson.fromJson(response,URLBean.class);
                                   String urlString = urlData.getUrl();
                                   if (!TextUtils.isEmpty(urlString)) {
                                       upgradeUrlArray.add(urlString);
                                   }
                               }

                               @Override
                               public void onError(Call call, Exception e, int id) {
                               }
                           });
    }

    private void showNoticeDialog() {
        AlertDialog.Builder builder    = new AlertDialog.Builder(mContext);
        builder.setTitle("检测到新版本，确定下载更新？");
        builder.setMessage(updateDes);
        // Only the buttons close the dialog; the negative button closes it without downloading.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDownloadDialog();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消",null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The no-argument `Handler` binds to the looper of the thread that builds the manager, so the
     * dialog updates posted from the download callbacks run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // `arg1` carries a whole percentage between 1 and 99 from `inProgress`.
                    progressDialog.setProgress(msg.arg1);
                    break;
                case 2:
                    if (progressDialog!=null) {
                        progressDialog.cancel();
                        progressDialog.dismiss();
                    }
                    String apkPath = SDCARD + app_name;
                    // Install only when the file's package name and signatures match the installed
                    // app; otherwise the file is deleted and a toast is shown.
                    if (isApkFromSameSigner(apkPath)) {
                        AppUtils.installApp(apkPath);
                    } else {
                        new File(apkPath).delete();
                        ToastUtils.showShort("安装包校验失败！");
                    }
                    break;
            }

        }
    };

    /**
     * Returns false when the archive can't be parsed, names another package, has no signatures, or
     * the installed package can't be found. `Arrays.equals` compares the two signature arrays
     * element by element, in order.
     */
    private static boolean isApkFromSameSigner(String apkPath) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void  showDownloadDialog(){
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle("正在下载...");
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog can't be dismissed by the user, so it stays until message 2 arrives or the
        // download fails.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        // Resetting this lets the increasing-only filter in `inProgress` start fresh for this
        // download.
        currentProgress = 0;
        progressDialog.setMax(100);
        progressDialog.show();
        downloadApk(apkUrl,SDCARD,app_name);
    }


    private void downloadApk(String url, String path, String name) {
        OkHttpUtils.get().url(url).build().
                    execute(new FileCallBack(path, name) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            progressDialog.dismiss();
                            ToastUtils.showShort("onError:" + e.getMessage());
                        }

                        @Override
                        public void inProgress(float progress, long total, int id) {
                            super.inProgress(progress, total, id);
                            // `progress` is a fraction, so 0.456 becomes 45. Only values that are
                            // strictly rising and below 100 are posted, so each percentage is sent
                            // at most once and completion is left to message 2.
                            int tempProgress = (int)(progress * 100);
                            if (currentProgress < tempProgress && tempProgress < 100) {
                                currentProgress = tempProgress;
                                Message msg = new Message();
                                msg.what = 1;
                                msg.arg1 = currentProgress;
                                handler.sendMessage(msg);
                            }
                        }
                        @Override
                        public void onResponse(File file, int id) {
                            // Completion is routed through the handler rather than handled here,
                            // so the dialog and install steps all happen in `handleMessage`.
                            handler.sendEmptyMessage(2);
                        }
                    });
    }


}
