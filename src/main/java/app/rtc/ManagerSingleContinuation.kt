// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.rtc

import ai.telvarel.mobile.VoiceChatController

class ManagerSingleContinuation(private val manager: VoiceChatController, completion: kotlin.coroutines.Continuation<Any?>?) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var suspendResult: Any? = null; var label: Int = 0; var savedManager: VoiceChatController? = null
    /**
     * The sign bit set on label marks a resumption, so sendWebRtcTracks continues from its saved
     * step.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? { suspendResult = result; label = label or Int.MIN_VALUE
        return manager.sendWebRtcTracks(this)
    }
}
