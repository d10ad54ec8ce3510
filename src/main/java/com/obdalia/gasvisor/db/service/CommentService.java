/*
 * Stores the comments of geo objects through CommentDao. addAll replaces what is stored for one
 * geo object with a new list, and getAll reads them back.
 */
package com.obdalia.gasvisor.db.service;

import android.content.Context;

import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.db.dao.CommentDao;
import com.obdalia.gasvisor.model.Comment;

import java.util.ArrayList;
import java.util.List;

public class CommentService extends ServiceOpenDB {

    public CommentService(Context context) {
        super(context);
    }

    /**
     * The DAO is cleared for geoObjectId first, then each comment is inserted in list order. With
     * an empty list, only the clearing happens.
     */
    public void addAll(List<Comment> commentList, String geoObjectId) {
        CommentDao commentDao = new CommentDao(getWritableDatabase());
        commentDao.delete(geoObjectId);
        for (Comment comment : commentList) {
            commentDao.insert(comment);
        }
    }

    public long insert(Comment comment) {
        return new CommentDao(getWritableDatabase()).insert(comment);
    }

    public ArrayList<Comment> getAll(String geoObjectId) {
        // A null id returns a new empty list without touching the database.
        if (geoObjectId != null) {
            return new CommentDao(getReadableDatabase()).getAll(geoObjectId);
        } else {
            return new ArrayList<>();
        }
    }

    public boolean isEmpty() {
        return new CommentDao(getReadableDatabase()).isEmpty();
    }
}
