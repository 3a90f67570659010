package ru.zenrenix.taxophone.ui.news

import android.content.Context
import android.content.Intent
import android.os.Bundle
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.MenuActivity

/** The taxi service's news. */
class NewsActivity : MenuActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCurrentScreen(Screen.NEWS_ACTIVITY)
        setContentLayout(R.layout.activity_news)
    }

    companion object {
        /**
         * No manager serves the news yet, so the screen says there are none, and the choice that the
         * arguments make (only the unread ones, one news item and a list position, -1 for none, and
         * whether Back opens the main screen) has nothing to apply to.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun start(context: Context, unreadOnly: Boolean, newsId: Int, position: Int, closeToMain: Boolean) {
            context.startActivity(Intent(context, NewsActivity::class.java))
        }
    }
}
