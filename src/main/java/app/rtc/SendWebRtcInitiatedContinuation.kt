// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.rtc

import ai.telvarel.mobile.VoiceChatController

class SendWebRtcInitiatedContinuation(private val manager: VoiceChatController, completion: kotlin.coroutines.Continuation<Any?>?) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var suspendResult: Any? = null; var label: Int = 0
    /**
     * Setting the sign bit of label marks this as a resumption for the suspending function it
     * re-enters.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? { suspendResult = result; label = label or Int.MIN_VALUE
        // Re-enters sendWebRtcInitiated with this continuation as its state holder.
        return manager.sendWebRtcInitiated(null, this)
    }
}
