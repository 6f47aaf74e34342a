package cn.allenex.naptime.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.allenex.naptime.R;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Common handling: a failed request or an error status is logged and, unless showTip is false,
 * told to the user on the UI thread. Subclasses read the body before calling super.onResponse,
 * which closes the response.
 */
public class BaseCallback implements Callback {
    private final Context mContext;
    private final boolean mShowTip;

    public BaseCallback(Context context) {
        this(context, true);
    }

    public BaseCallback(Context context, boolean showTip) {
        this.mContext = context;
        this.mShowTip = showTip;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e(e, "request failed: " + call.request().url());
        tip(R.string.http_failure);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            Logger.e("request " + call.request().url() + " answered " + response.code());
            tip(response.code() == 401 ? R.string.http_unauthorized : R.string.http_error);
        }
        response.close();
    }

    private void tip(final int stringId) {
        if (mShowTip && mContext != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, stringId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
