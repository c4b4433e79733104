/*
 * Binds a list of items to a RecyclerView in which every row uses the same layout.
 * onCreateViewHolder inflates that layout, and onBindViewHolder hands the row's item to the
 * subclass's convert and wires the row's click. getItemCount reports the list's size.
 */
package com.garmeren.android.baseadapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Recycler adapter over one row layout: subclasses fill each row in convert; a tap on a row goes
 * to the OnItemClickListener with its position.
 */
public abstract class BaseRcvAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    protected Context mContext;
    private int mLayoutId;
    /**
     * Kept by reference, so changes to the caller's list appear only once the adapter is notified
     * of them.
     */
    private List<T> mDatas;
    private OnItemClickListener mOnItemClickListener;

    public BaseRcvAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        mDatas = datas;
    }

    public abstract void convert(BaseViewHolder holder, int position, T t);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, so RecyclerView adds the row itself while the parent's
        // layout params still apply.
        return new BaseViewHolder(LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        convert(holder, position, mDatas.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // Position and listener are both read at click time, so a row gets its current
                    // place after moves and a listener set after binding still fires.
                    mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
