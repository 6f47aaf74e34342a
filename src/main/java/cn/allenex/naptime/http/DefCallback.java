package cn.allenex.naptime.http;

import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * A callback that only logs failures; subclasses handle the response.
 */
public abstract class DefCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e(e, "request failed: " + call.request().url());
    }
}
