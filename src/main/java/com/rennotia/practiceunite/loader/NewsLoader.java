/*
 * Loads news items whose article date is not later than the current time, newest article first
 * and, for equal dates, newest created first.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;

import com.rennotia.practiceunite.loader2.ResultLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.NewsItem;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class NewsLoader extends ResultLoader<List<NewsItem>>{
	
	public NewsLoader(Context context) { super(context); }
	
	@Override
    public List<NewsItem> loadInBackground() {
        try {
            Dao<NewsItem, Integer> dao = App.getDatabaseHelper().getNewsItemDao();
            QueryBuilder<NewsItem, Integer> queryBuilder = dao.queryBuilder();
            Where<NewsItem, Integer> where = queryBuilder.where();
            where.le("article_date", new Date());
            queryBuilder.orderByRaw("article_date DESC, created_at DESC");
            result = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
