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
        // With no news served the screen shows none, so the arguments (the unread ones only, a news item and
        // its list position, -1 for none, Back to the main screen) have nothing to pick from
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun start(context: Context, unreadOnly: Boolean, newsId: Int, position: Int, closeToMain: Boolean) {
            context.startActivity(Intent(context, NewsActivity::class.java))
        }
    }
}
