/*
 * Shows a list of Music titles in a RecyclerView and tracks which row is playing. Tapping a row
 * hands its Music to OnMusicListener.onPlay and starts that row's Lottie animation, stopping the
 * one before it. As the ItemTouchListener of MusicItemTouchHelperCallback, a swipe first asks for
 * confirmation, then calls onDelete and removes the item. mPosition holds the playing row's
 * adapter position and mLastLottie the animation view last started, and each bind reads mPosition
 * to show or hide the animation on recycled rows.
 */
package cn.allenex.naptime.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.Music;

import com.airbnb.lottie.LottieAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.SongMusicHolder> implements MusicItemTouchHelperCallback.ItemTouchListener {
    private Context mContext;
    private List<? extends Music> mMusics;
    private OnMusicListener mOnMusicListener;

    /**
     * Animation view of the row tapped last, paused and hidden on the next tap before the new row
     * starts.
     */
    private LottieAnimationView mLastLottie;
    /**
     * Adapter position of the playing row, or -1 when no row is playing; shifted in onItemDismiss
     * so it keeps pointing at the same item.
     */
    private int mPosition = -1;

    public SongsAdapter(Context context, List<? extends Music> musics, OnMusicListener l) {
        this.mContext = context;
        this.mMusics = musics;
        this.mOnMusicListener = l;
        // A null list becomes an empty one, so getItemCount returns 0 and get is never reached.
        if (mMusics == null) {
            mMusics = new ArrayList<>();
        }
    }

    @Override
    public SongMusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_downloaded, parent, false);
        return new SongMusicHolder(v);
    }

    @Override
    public void onBindViewHolder(final SongMusicHolder holder, final int position) {
        holder.name.setText(mMusics.get(position).getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mOnMusicListener != null) {
                    // the bound position goes stale once items are removed
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Only one row animates at a time: the previous row's animation is stopped and
                    // hidden before the tapped row takes over.
                    if (mLastLottie != null) {
                        mLastLottie.pauseAnimation();
                        mLastLottie.setVisibility(View.INVISIBLE);
                    }
                    mPosition = current;
                    mLastLottie = holder.lottie;
                    holder.lottie.playAnimation();
                    holder.lottie.setVisibility(View.VISIBLE);
                    mOnMusicListener.onPlay(mMusics.get(current));
                }
            }
        });
        // Holders are reused for other positions, so visibility is set on every bind, not only for
        // the playing row; binding only shows or hides the view and does not start the animation.
        if (position == mPosition) {
            holder.lottie.setVisibility(View.VISIBLE);
        } else {
            holder.lottie.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mMusics.size();
    }

    public interface OnMusicListener {
        void onDelete(Music music);

        void onPlay(Music music);
    }

    @Override
    public void onItemDismiss(final int position) {
        // position is the swiped row, which the swipe has already moved out of place. Each dialog
        // outcome either redraws it with notifyItemChanged or removes it.
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).setMessage(mContext.getString(R.string.delete_confirm)).
                setNegativeButton(mContext.getString(R.string.clock_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // Rebinding the row returns the swiped item to its place in the list.
                        notifyItemChanged(position);
                    }
                }).
                setPositiveButton(mContext.getString(R.string.clock_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        if (mOnMusicListener != null) {
                            // onDelete gets the item before it leaves the list. The removal
                            // changes the list given to the constructor, since the adapter holds
                            // that same reference.
                            mOnMusicListener.onDelete(mMusics.get(position));
                            mMusics.remove(position);
                            // The playing row moves up with the rows below the removed one, and
                            // is gone when it is the removed one.
                            if (position < mPosition) {
                                // For example, with row 3 playing, removing row 1 leaves mPosition
                                // at 2.
                                mPosition--;
                            } else if (position == mPosition) {
                                mPosition = -1;
                            }
                            // Called after the list and mPosition change, so rows bound during the
                            // removal animation see the new state.
                            notifyItemRemoved(position);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Closing the dialog with back or an outside touch also puts the swiped
                        // row back.
                        notifyItemChanged(position);
                    }
                }).create();
        if (!(alertDialog instanceof Dialog)) {
            alertDialog.show();
        } else {
            VdsAgent.showDialog(alertDialog);
        }

    }

    /**
     * Looks up the title and animation views once per inflated row, so binds reuse them.
     */
    public class SongMusicHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private LottieAnimationView lottie;

        public SongMusicHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.downloaded_name);
            lottie = (LottieAnimationView) itemView.findViewById(R.id.downloaded_lottie);
        }
    }
}
