package cn.allenex.naptime.player;

import java.util.ArrayList;
import java.util.List;

import cn.allenex.naptime.model.Music;

/**
 * The current playlist and its cursor. next() and pre() move the cursor round the list and record
 * each track served in the history kept for the session's Record, which setMusic(null) clears.
 */
public class MusicProvider {
    private static MusicProvider mInstance;
    private List<Music> mMusics = new ArrayList<>();
    private final List<Music> mHistory = new ArrayList<>();
    private int mCursor = -1;

    public static synchronized MusicProvider getInstance() {
        if (mInstance == null) {
            mInstance = new MusicProvider();
        }
        return mInstance;
    }

    public synchronized Music getMusic() {
        return getCurMusic();
    }

    /** A single-track playlist; null clears the playlist and the history. */
    public synchronized void setMusic(Music music) {
        mMusics = new ArrayList<>();
        if (music != null) {
            mMusics.add(music);
        } else {
            mHistory.clear();
        }
        mCursor = -1;
    }

    public synchronized List<Music> getMusics() {
        return mMusics;
    }

    public synchronized void setMusics(List<Music> musics) {
        mMusics = new ArrayList<>(musics);
        mCursor = -1;
    }

    public synchronized Music getCurMusic() {
        return mCursor >= 0 && mCursor < mMusics.size() ? mMusics.get(mCursor) : null;
    }

    public synchronized Music next() {
        return move(1);
    }

    public synchronized Music pre() {
        return move(mCursor < 0 ? 0 : -1);
    }

    private Music move(int step) {
        if (mMusics.isEmpty()) {
            return null;
        }
        mCursor = ((mCursor + step) % mMusics.size() + mMusics.size()) % mMusics.size();
        Music music = mMusics.get(mCursor);
        if (!mHistory.contains(music)) {
            mHistory.add(music);
        }
        return music;
    }

    public synchronized List<Music> getHistoryMusics() {
        return new ArrayList<>(mHistory);
    }
}
