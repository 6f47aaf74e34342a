/*
 * Supplies MusicChannel rows to an AdapterView, each with the channel name, an image that Picasso
 * loads from its URL, and a Lottie animation shown only on the selected channel. Rows are inflated
 * once and reused, with their child views cached in a MusicHolder kept as the view's tag. The
 * public animState flag decides whether the selected channel's animation runs or stays paused. Its
 * starting value comes from the play mode in SettingManager, and any change to it shows up only
 * when getView runs again.
 */
package cn.allenex.naptime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.MusicChannel;
import cn.allenex.naptime.model.PlayMode;
import cn.allenex.naptime.setting.SettingManager;

import com.airbnb.lottie.LottieAnimationView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class V3MusicAdapter extends BaseAdapter {
    private Context mContext;
    private List<MusicChannel> mChannels;
    public boolean animState = false;
    public V3MusicAdapter(Context context,List<MusicChannel> channels){
        this.mChannels = channels;
        this.mContext = context;
        // Animation is on unless the saved play mode equals PlayMode.ONLY_BACK.
        animState = SettingManager.getInstance().getPlayMode()!= PlayMode.ONLY_BACK.getValue();
    }
    @Override
    public int getCount() {
        return mChannels.size();
    }

    @Override
    public Object getItem(int position) {
        return mChannels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not follow a channel when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View tempView, ViewGroup parent) {
        MusicHolder mHolder = null;
        // A null convertView means a new row, inflated and given a holder; otherwise the holder
        // stored in the tag is reused.
        if (tempView == null) {
            tempView = LayoutInflater.from(mContext).inflate(R.layout.item_musicchannel_v3, parent, false);
            mHolder = new MusicHolder();
            mHolder.mImageView = (ImageView) tempView.findViewById(R.id.channel_image);
            mHolder.mTextView = (TextView) tempView.findViewById(R.id.channel_name);
            mHolder.mLottieAnimationView = (LottieAnimationView) tempView.findViewById(R.id.channel_lottie);
            tempView.setTag(mHolder);
        } else {
            mHolder = (MusicHolder) tempView.getTag();
        }
        if(mChannels.get(position).isSelected()){
            mHolder.mLottieAnimationView.setVisibility(View.VISIBLE);
            if(animState) {
                mHolder.mLottieAnimationView.playAnimation();
            }else{
                mHolder.mLottieAnimationView.pauseAnimation();
            }
        }else{
            // Hidden rows are also paused, so a reused view that once showed the selected channel
            // stops animating.
            mHolder.mLottieAnimationView.setVisibility(View.GONE);
            mHolder.mLottieAnimationView.pauseAnimation();
        }

        mHolder.mTextView.setText(mChannels.get(position).getName());
        // Picasso loads the image asynchronously into the reused ImageView.
        Picasso.with(mContext).load(mChannels.get(position).getImageUrl()).into(mHolder.mImageView);
        return tempView;
    }

    private class MusicHolder {
        private ImageView mImageView;
        private TextView mTextView;
        private LottieAnimationView mLottieAnimationView;
    }
}
