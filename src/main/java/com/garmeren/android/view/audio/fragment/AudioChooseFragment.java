/*
 * Lists local audio files from MediaStore in pages of 20, lets the user preview one through a
 * bound LocalMusicPlayService, and returns the chosen entry to the calling activity. onViewCreated
 * binds the service and starts the first GetAudiosTask. After that, a fling that settles with the
 * last row visible starts the next page, with mLoading blocking overlapping loads and mHasMore
 * stopping paging once a page comes back empty. Each finished task either creates the adapter or
 * appends to its list. A row click stores the entry through CacheUtils, sets RESULT_OK with the
 * entry as the "audio" extra and finishes the activity.
 */
package com.garmeren.android.view.audio.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.service.LocalMusicPlayService;
import com.garmeren.android.view.audio.service.MusicPlayInterface;
import com.garmeren.android.view.audio.util.CacheUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioChooseFragment extends Fragment{

    private static final int PAGE_SIZE = 20;
    /**
     * These MIME types are bound as the query's selection arguments, and their count sets how many
     * placeholders the selection gets.
     */
    private static final String[] SUPPORT_DECODE_AUDIOFORMAT = {"audio/mpeg", "audio/x-ms-wma", "audio/mp4a-latm", "audio/x-wav"};

    private View contentView;
    RecyclerView mRvAudio;

    private String title;
    /**
     * Pages are 1-based; page 1 maps to offset 0 in the query.
     */
    private int mPage = 1;
    private boolean mHasMore = true;
    private boolean mLoading;

    private MusicPlayInterface mMisPlayService;
    /**
     * Binding is asynchronous, so mMisPlayService stays null until onServiceConnected runs and
     * again after a disconnect; onStart and onStop check for that.
     */
    private ServiceConnection mMisSerciveConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mMisPlayService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mMisPlayService = ((LocalMusicPlayService.LocalMusicPlayBinder) iBinder).getService();
        }
    };

    private RecyclerView.OnScrollListener mRvScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // 快速滑动后加载下一页
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // With 20 rows loaded, the last visible position must reach 19 for page 2 to be
                // requested.
                if(mHasMore && !mLoading
                        && lm.findLastVisibleItemPosition() >= lm.getItemCount() - 1){
                    // mLoading is raised before the task starts so a second fling cannot queue the
                    // same page again; onPostExecute lowers it.
                    mLoading = true;
                    mPage++;
                    new GetAudiosTask(getActivity()).execute();
                }
            }
        }
    };
    
    public static AudioChooseFragment newInstance(String title){
    	AudioChooseFragment fragment = new AudioChooseFragment();
    	fragment.title = title;
    	return fragment;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The hosting activity must be a DefaultActivity, or the cast below fails; title is
		// whatever newInstance stored.
		super.onCreate(savedInstanceState);
	    ((DefaultActivity) getActivity()).setActionBarTitle(title);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.activity_list_only, container, false);
	        mRvAudio = (RecyclerView) contentView.findViewById(R.id.list_view);
		return contentView;
	}
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        // The scroll listener casts the layout manager, so it must stay a LinearLayoutManager.
        mRvAudio.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvAudio.addOnScrollListener(mRvScrollListener);
        // The first page is marked as loading so a fling during it does not request page 2 early.
        mLoading = true;
        new GetAudiosTask(getActivity()).execute();
        Intent misIntent = new Intent(getActivity(), LocalMusicPlayService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts until
        // onDestroy unbinds it.
        getActivity().bindService(misIntent, mMisSerciveConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mMisPlayService != null) {
            mMisPlayService.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMisPlayService != null) {
            mMisPlayService.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(mMisSerciveConn);
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }

    /**
     * audioList is the list the first GetAudiosTask returned, and later pages are appended to it.
     * lastPlayingAudio and lastPlayingViewHodler track the one row marked as playing, so starting
     * another row can reset it.
     */
    class AudioInfoAdapter extends RecyclerView.Adapter<AudioInfoAdapter.AudioInfoViewHolder> {
        List<AudioEntry> audioList;
        AudioEntry lastPlayingAudio;
        AudioInfoViewHolder lastPlayingViewHodler;
        LayoutInflater layoutInflater;

        AudioInfoAdapter(Context context, List<AudioEntry> audioList) {
            this.audioList = audioList;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return audioList == null ? 0 : audioList.size();
        }

        @Override
        public void onBindViewHolder(AudioInfoViewHolder viewHolder, int position) {
            AudioEntry audioEntry = audioList.get(position);
            viewHolder.tvArtist.setText(audioEntry.artist);
            viewHolder.tvFileName.setText(audioEntry.fileName);
            // Each holder keeps one pair of listeners, and rebinding points them at the entry now
            // shown, so a click acts on the current row.
            viewHolder.playClickListener.audioEntry = audioEntry;
            viewHolder.playClickListener.viewHoler = viewHolder;
            viewHolder.itemClickListener.audioEntry = audioEntry;
            // The icon is set from the entry's flag on every bind, so recycled holders do not keep
            // a stale icon.
            if (audioEntry.isPlaying) {
                viewHolder.ivPlay.setImageResource(R.mipmap.zorro_pose);
            } else {
                viewHolder.ivPlay.setImageResource(R.mipmap.zorro_play);
            }
        }

        @Override
        public AudioInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AudioInfoViewHolder(layoutInflater.inflate(R.layout.listitem_audio_info, parent, false));
        }

        class AudioInfoViewHolder extends RecyclerView.ViewHolder {
            TextView tvFileName;

            TextView tvArtist;

            ImageView ivPlay;

            OnPlayClickListener playClickListener;
            OnItemClickListener itemClickListener;

            AudioInfoViewHolder(View view) {
                super(view);
                tvFileName = (TextView) view.findViewById(R.id.tv_file_name);
                tvArtist = (TextView) view.findViewById(R.id.tv_artist);
                ivPlay = (ImageView) view.findViewById(R.id.iv_play);
                playClickListener = new OnPlayClickListener();
                ivPlay.setOnClickListener(playClickListener);
                itemClickListener = new OnItemClickListener();
                view.setOnClickListener(itemClickListener);
            }
        }

        class OnPlayClickListener implements View.OnClickListener {
            AudioEntry audioEntry;
            AudioInfoViewHolder viewHoler;

            void setItemHolder(AudioEntry audio, AudioInfoViewHolder viewHolder) {
                audioEntry = audio;
                viewHoler = viewHolder;
            }

            @Override
            public void onClick(View v) {
                // If A is playing and B is tapped, the service plays B, A's flag is cleared and
                // its icon reset, and B becomes the tracked entry.
                if (audioEntry.isPlaying) {
                    mMisPlayService.pause();
                    audioEntry.isPlaying = false;
                    viewHoler.ivPlay.setImageResource(R.mipmap.zorro_play);
                } else {
                    // The content URI is EXTERNAL_CONTENT_URI with the MediaStore id appended, so
                    // id 42 gives that URI followed by /42.
                    Uri audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioEntry.id);
                    mMisPlayService.play(audioUri);
                    audioEntry.isPlaying = true;
                    if (lastPlayingAudio != null && lastPlayingViewHodler != null) {
                        lastPlayingAudio.isPlaying = false;
                        lastPlayingViewHodler.ivPlay.setImageResource(R.mipmap.zorro_play);
                    }
                    lastPlayingAudio = audioEntry;
                    lastPlayingViewHodler = viewHoler;
                    viewHoler.ivPlay.setImageResource(R.mipmap.zorro_pose);
                }
            }
        }

        class OnItemClickListener implements View.OnClickListener {
            AudioEntry audioEntry;
            void setItemHolder(AudioEntry audio) {
                audioEntry = audio;
            }
            @Override
            public void onClick(View v) {
            	// The entry is cached, put into the result intent (it is Serializable), persisted
            	// to a file, and then the activity finishes with RESULT_OK.
            	CacheUtils.setMusicData(audioEntry);
				Activity context = getActivity();
				Intent okData = new Intent();
				okData.putExtra("audio", audioEntry);	
				CacheUtils.setMusicDataToFile(getActivity());
				context.setResult(Activity.RESULT_OK, okData);
	                     context.finish();
            }
        }
    }
    private class GetAudiosTask extends AsyncTask<Void, Void, List<AudioEntry>> {
        Context context;

        GetAudiosTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<AudioEntry> doInBackground(Void... params) {
            // mPage is read when the task runs, after the scroll listener has already incremented
            // it.
            return getLocalAudioes(context, mPage, PAGE_SIZE);
        }

        @Override
        protected void onPostExecute(List<AudioEntry> result) {
            super.onPostExecute(result);
            // Loading is cleared first so a later fling can ask for more. The result only counts
            // entries that passed the size filter, so a page whose rows are all 800000 bytes or
            // smaller also ends paging.
            mLoading = false;
            if (result == null || result.isEmpty()) {
                mHasMore = false;
            } else {
                AudioInfoAdapter adapter = (AudioInfoAdapter) mRvAudio.getAdapter();
                // The first non-empty page becomes the adapter's list. Later pages are appended in
                // place: with 20 rows and 15 new ones, rows 20 to 34 are announced as inserted.
                if (adapter == null) {
                    mRvAudio.setAdapter(new AudioInfoAdapter(context, result));
                } else {
                    int start = adapter.audioList.size();
                    adapter.audioList.addAll(result);
                    adapter.notifyItemRangeInserted(start, result.size());
                }
            }
        }
        private ArrayList<AudioEntry> getLocalAudioes(Context context, int page, int pageSize) {
            StringBuilder selectionBuilder = new StringBuilder();
            int size = SUPPORT_DECODE_AUDIOFORMAT.length;
            // Each pass appends "mime_type=? or ", one placeholder for each supported MIME type.
            for (int i = 0; i != size; i++) {
                selectionBuilder.append("mime_type=? or ");
            }
            int sbLen = selectionBuilder.length();
            // Removing the last three characters drops the trailing "or ", leaving four clauses
            // joined by or and a trailing space.
            selectionBuilder.delete(sbLen - 3, sbLen);
            String selection = selectionBuilder.toString();

            // Appending LIMIT to the sort order pages the query inside the provider's SQL: page 3
            // gives "LIMIT 40 , 20".
            String orderBy = String.format("%s LIMIT %s , %s ",
                    MediaStore.Audio.Media.DEFAULT_SORT_ORDER, (page - 1) * pageSize, pageSize);
            // Columns are read back by index in this order, from 0 for _ID to 9 for DATA.
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.YEAR,
                            MediaStore.Audio.Media.MIME_TYPE,
                            MediaStore.Audio.Media.SIZE,
                            MediaStore.Audio.Media.DATA},
                    selection,
                    SUPPORT_DECODE_AUDIOFORMAT,
                    orderBy);
            ArrayList<AudioEntry> audios = new ArrayList<>();
            // An empty cursor fails moveToFirst and yields an empty list.
            if (cursor.moveToFirst()) {
                do {
                    // Column 8 is SIZE; only files larger than 800000 bytes are listed. A null
                    // size reads as 0.
                    if (cursor.getLong(8) > 800000) {
                        AudioEntry audioEntry = new AudioEntry();
                        audioEntry.id = cursor.getLong(0);
                        audioEntry.fileName = cursor.getString(1);
                        audioEntry.title = cursor.getString(2);
                        audioEntry.duration = cursor.getInt(3);
                        audioEntry.artist = cursor.getString(4);
                        audioEntry.album = cursor.getString(5);
                        audioEntry.year = cursor.getString(6);
                        audioEntry.mime = cursor.getString(7).trim();
                        // Size is read again as a string for the entry, though the filter above
                        // reads it as a long.
                        audioEntry.size = cursor.getString(8);
                        audioEntry.fileUrl = cursor.getString(9);
                        audios.add(audioEntry);
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed only after all rows are copied into entries.
            cursor.close();
            return audios;
        }
    }
}
