/*
 * Sign-in subcomponent, obtained from AppComponent, that fills the sign-in presenter's injected
 * fields.
 */
package ru.zenrenix.taxophone.di

import dagger.Subcomponent
import ru.zenrenix.taxophone.ui.auth.AuthPresenter

@Subcomponent
interface AuthComponent {

    fun inject(presenter: AuthPresenter)
}
