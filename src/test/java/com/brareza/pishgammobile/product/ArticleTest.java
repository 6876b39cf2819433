/*
 * Checks the article list and a single article against the article data held by the test shop
 * server. The list shows a first page of ten rows and grows to the full count after one scroll. An
 * article shows its body, the titles of entries 1 to 3 as related articles and a link to its
 * comments. Tapping a related title opens that article.
 */
package com.brareza.pishgammobile.product;

import com.brareza.pishgammobile.Article;
import com.brareza.pishgammobile.Articles;
import com.brareza.pishgammobile.Comment;
import com.brareza.pishgammobile.R;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ArticleTest extends ShopperTest {

    @Test
    public void articlesLoadPageByPageAndAnArticleShowsRelatedOnesAndItsComments() throws Exception {
        JSONArray articles = server.data().getJSONArray("articles");
        startApp();
        open(Articles.class, "title", "آخرین مقالات");
        assertEquals("آخرین مقالات", text("title"));
        assertEquals(10, rows("article_rv"));
        host.scroll("article_rv");
        assertEquals(articles.length(), rows("article_rv"));
        // A second scroll is needed because shown reads a bound view holder, and the last row has
        // one only once it is on screen.
        host.scroll("article_rv");
        assertEquals(articles.getJSONObject(articles.length() - 1).getString("title"), shown("article_rv", articles.length() - 1, R.id.title));

        host.item("article_rv", 0);
        assertScreen(Article.class);
        assertEquals(articles.getJSONObject(0).getString("title"), text("article_title"));
        assertTrue(text("html_text").contains("گوشی‌های میان‌رده را مقایسه می‌کنیم"));
        String screen = host.screen();
        assertTrue(screen, screen.contains(app().getString(R.string.related_articles)));
        for (int i = 1; i <= 3; i++) {
            assertTrue(screen, screen.contains(articles.getJSONObject(i).getString("title")));
        }

        host.click("comment_button");
        assertScreen(Comment.class);
        assertTrue(host.screen().contains("مطلب مفیدی بود."));
        host.back();

        host.click(articles.getJSONObject(2).getString("title"));
        assertScreen(Article.class);
        assertEquals(articles.getJSONObject(2).getString("title"), text("article_title"));
    }
}
