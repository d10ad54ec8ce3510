/*
 * Shows comments in the reverse of the given order in a RecyclerView. The constructor reverses the
 * caller's list in place and keeps it, and addComment puts each new comment at the top. Each row
 * shows the author, the text, a relative posting time, the rating when it is nonzero, and a
 * Facebook colour for comments posted there.
 */
package com.obdalia.gasvisor.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.DateManager;
import com.obdalia.gasvisor.model.Comment;

import java.util.Collections;
import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

	private List<Comment> commentList;
	private LayoutInflater lInflater;

	public class ViewHolder extends RecyclerView.ViewHolder {
		public TextView userName;
		public TextView comment;
		public TextView rating_text;
		public LinearLayout commentLayout;
		public TextView postedDate;

		public ViewHolder(View view) {
			super(view);

			userName = (TextView) view.findViewById(R.id.comments_user_name);
			comment = (TextView) view.findViewById(R.id.comment_text);
			rating_text = (TextView) view.findViewById(R.id.rating_text);
			commentLayout = (LinearLayout) view.findViewById(R.id.comment_layout);
			postedDate = (TextView) view.findViewById(R.id.comment_date);
		}
	}

	public CommentsAdapter(List<Comment> listValues) {
		this.commentList = listValues;
		// The reversal happens in place on the shared list, so the caller also sees it reversed
		// and later additions go into that same list.
		Collections.reverse(listValues);
	}

	@Override
	public CommentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comments_list, null, false);
		ViewHolder viewHolder = new ViewHolder(v);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(CommentsAdapter.ViewHolder holder, int position) {
		Comment comment = commentList.get(position);
		holder.userName.setText(comment.getFullname());
		holder.comment.setText(comment.getContent());
		holder.postedDate.setText(DateManager.getUpdatePeriod(comment.getDate()));
		// A rating of 0 hides the rating view instead of showing "0".
		if (comment.getRating() != 0) {
			holder.rating_text.setVisibility(View.VISIBLE);
			holder.rating_text.setText(String.valueOf(comment.getRating()));
		} else {
			holder.rating_text.setVisibility(View.GONE);
		}
		// A background colour is set only for comments posted on Facebook.
		if(comment.isPostedOnFacebook()) {
			holder.commentLayout.setBackgroundColor(ContextWrapper.getColor(R.color.com_facebook_likeview_text_color));
		}
	}

	@Override
	public long getItemId(int position) {
		// Item ids are positions, so an id changes whenever addComment shifts the rows down.
		return position;
	}

	public void addComment(Comment comment) {
		commentList.add(0, comment);
		notifyItemInserted(0);
	}

	@Override
	public int getItemCount() {
		int size = 0;
		// A null list gives a count of 0 through the caught NullPointerException.
		try {
			size = commentList.size();
		} catch (NullPointerException e) {
		}
		return size;
	}
}
