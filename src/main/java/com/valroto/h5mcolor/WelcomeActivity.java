/*
 * Shows a splash screen with a three-second countdown, then opens `MainActivity` with the web URL
 * read from a remote JSON in the "ossweburl" extra. The fetch and the countdown run side by side,
 * so if the timer ends or the user taps skip before the reply arrives, the extra is null. It also
 * starts Baidu mobile statistics, setting the authorized state to false first.
 */
package com.valroto.h5mcolor;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.mobstat.StatService;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

public class WelcomeActivity extends AppCompatActivity {

    private TextView tvTime;
    private CountDownTimer countDownTimer;
    private String ossWebUrl;
    private static List<String> interfaceUrlArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        tvTime = (TextView)findViewById(R.id.tv_time);

        //初始化获取oss中的h5Url
        getH5WebUrlFromOSS();

        //百度移动统计
        setBaiduMobStat();

        // Runs 3000 ms with 1000 ms ticks. Integer division turns the remaining milliseconds into
        // whole seconds, so 2500 ms left shows 2.
        countDownTimer = new CountDownTimer(3000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTime.setText("跳过" + millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                toMainActivity();
            }
        };
        countDownTimer.start();

        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first keeps `onFinish` from launching a second `MainActivity`.
                countDownTimer.cancel();
                toMainActivity();
            }
        });
    }

    private void setBaiduMobStat() {
        StatService.setAuthorizedState(this, false);
        StatService.start(this);
    }

    private void toMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("ossweburl", ossWebUrl);
        startActivity(intent);
        // Finishing removes the splash screen, so Back from `MainActivity` doesn't return to it.
        finish();
    }

    public void getH5WebUrlFromOSS() {

        // Without a usable network no request is sent and `ossWebUrl` stays null.
        if (!HttpInterceptor.isNetSystemUsable(this)) {
            ToastUtils.showShort("请检测当前网络是否可用！");
        } else {
            OkHttpUtils.get().url("https://h5config.example/geth5url.json").build().
                               execute(new StringCallback() {
                                        @Override
                                        public void onResponse(String response, int id) {
                                            Gson gson = new Gson();
                                            URLBean urlData = gson.fromJson(response,URLBean.class);
                                            // The result is set asynchronously; if this runs after
                                            // `toMainActivity`, the value is never passed on.
                                            ossWebUrl = urlData.getUrl();
                                        }

                                        @Override
                                        public void onError(Call call, Exception e, int id) {
                                        }
                                  });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so `onFinish` can't start `MainActivity` after this activity is
        // destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
