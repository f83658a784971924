package com.selnovio.ichat.db;

import com.selnovio.ichat.bean.Article;

import java.util.HashMap;
import java.util.List;

/**
 * Caches the circle's articles, each with its comment list (stored as JSON in its row).
 */
public class ArticleDBManager extends BaseDBManager<Article> {

    private static final int PAGE_SIZE = 10;

    static ArticleDBManager manager;

    private ArticleDBManager() {
        super(Article.class);
    }

    public static ArticleDBManager getManager() {
        if (manager == null) {
            manager = new ArticleDBManager();
        }
        return manager;
    }

    /**
     * The articles of one account, newest first; pages are 1-based.
     */
    public List<Article> queryArticles(String account, int page) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("account", account);
        return mBeanDao.queryList(map, "timestamp desc", limit(page));
    }

    /**
     * All cached articles, newest first; pages are 1-based.
     */
    public List<Article> queryArticle(int page) {
        return mBeanDao.queryList(null, "timestamp desc", limit(page));
    }

    /**
     * An article already stored is replaced by the one given.
     */
    public void save(List<Article> list) {
        for (Article article : list) {
            mBeanDao.insert(article);
        }
    }

    private static String limit(int page) {
        return (page - 1) * PAGE_SIZE + "," + PAGE_SIZE;
    }

    /**
     * Closes the database, so the next getManager opens the file of the account current then.
     */
    public static void destory() {
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }
}
