// Stand-in for androidx.biometric, which only Google's repository serves. The prompt opens no
// dialog and answers as personApproves says: true approves, false cancels, null never answers.
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

class BiometricManager {
    object Authenticators {
        const val BIOMETRIC_STRONG = 15
        const val DEVICE_CREDENTIAL = 32768
    }
}

class BiometricPrompt(
    activity: FragmentActivity,
    private val executor: Executor,
    private val callback: AuthenticationCallback
) {
    fun authenticate(info: PromptInfo) = personApproves?.let { approves ->
        executor.execute {
            if (approves) callback.onAuthenticationSucceeded(AuthenticationResult())
            else callback.onAuthenticationError(ERROR_USER_CANCELED, "Authentication was cancelled.")
        }
    }

    abstract class AuthenticationCallback {
        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
    }

    class AuthenticationResult

    class PromptInfo {
        class Builder {
            fun setTitle(title: CharSequence) = this
            fun setAllowedAuthenticators(authenticators: Int) = this
            /**
             * Checks nothing here; the library's build() throws IllegalArgumentException when no
             * title was set.
             */
            fun build() = PromptInfo()
        }
    }

    companion object {
        const val ERROR_USER_CANCELED = 10
        var personApproves: Boolean? = null
    }
}
