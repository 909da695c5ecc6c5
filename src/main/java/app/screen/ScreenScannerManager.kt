/*
 * Runs a repeating screen scan of the activity shown under the voice-chat overlay and passes each
 * result to callbacks. startAutoScan checks and stores a config, then launches one loop that scans
 * and waits the configured interval. scanOnce keeps the previous state so that a change can be
 * reported. Callbacks are read on every scan, so one set later takes effect on the next cycle.
 * cleanup stops the loop and cancels the scope.
 */
package app.screen

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import ai.telvarel.mobile.VoiceChatManager
import app.rtc.LoggerFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 화면 스캔 관리자
 * 주기적인 화면 스캔을 담당합니다.
 */
class ScreenScannerManager(
    private val context: Context,
    private val voiceChatManager: VoiceChatManager?
) {
    
    companion object {
        private val LOG = LoggerFactory.create("ScreenScannerManager")
    }
    
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and Dispatchers.Main runs the
     * loop, scans and callbacks on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val screenScanner = ScreenScanner()
    
    private val isScanning = AtomicBoolean(false)
    private val isAutoScanEnabled = AtomicBoolean(false)
    
    private var scanJob: Job? = null
    private var config = ScreenScanConfig()
    private var lastState: ScreenState? = null
    private var scannedCallback: ((ScreenState) -> Unit)? = null
    private var changedCallback: ((ScreenState, ScreenState) -> Unit)? = null

    fun onScreenScanned(callback: (ScreenState) -> Unit) {
        scannedCallback = callback
    }

    fun onScreenChanged(callback: (newState: ScreenState, oldState: ScreenState) -> Unit) {
        changedCallback = callback
    }
    
    /**
     * 자동 스캔 시작
     * @param config 스캔 설정
     */
    fun startAutoScan(
        config: ScreenScanConfig = ScreenScanConfig(),
    ) {
        LOG.info("Starting auto scanning for activity: isAutoScanEnabled ${isAutoScanEnabled.get()}")
        
        // 설정 검증
        if (config.scanIntervalMs < 500L || config.scanIntervalMs > 10000L) {
            LOG.error("Invalid scan config provided")
            return
        }
        if (config.maxElementsPerScan <= 0 || config.minElementSize < 0) {
            LOG.error("Invalid scan config provided")
            return
        }
        
        // The config is replaced even when scanning is already on, and the running loop uses the
        // new values on its next cycle because it reads the field each time.
        this.config = config
        
        // Only the caller that flips the flag launches a loop, so at most one loop runs while the
        // flag stays set.
        if (!isAutoScanEnabled.compareAndSet(false, true)) {
            LOG.warn("Auto scanning is already enabled")
            return
        }
        
        scanJob = scope.launch {
            LOG.info("Starting periodic scanning with interval: ${this@ScreenScannerManager.config.scanIntervalMs}ms")
            
            // The loop ends when the job is cancelled or the flag is cleared; a cleared flag is
            // seen only after the current delay.
            while (isActive && isAutoScanEnabled.get()) {
                // The activity in front is the one the voice-chat overlay is on.
                val activity = voiceChatManager?.controller?.overlayActivityRef?.get()
                // With no activity the cycle is skipped but still waits the interval, so polling
                // goes on until one appears.
                if (activity == null) {
                    LOG.warn("Activity is null during periodic scanning. Last tracked activity: None. Waiting for next scan cycle...")
                } else {
                    scanOnce(activity)
                }
                delay(this@ScreenScannerManager.config.scanIntervalMs)
            }
            LOG.info("Periodic scanning stopped")
        }
    }
    
    private fun scanOnce(activity: android.app.Activity) {
        val state = screenScanner.scan(activity, config)
        if (config.enableDetailedLogging) LOG.debug("Scanned ${state.describe()}")
        scannedCallback?.invoke(state)
        val previous = lastState
        // lastState is updated even when change detection is off, so enabling it later compares
        // against the latest scan.
        lastState = state
        // The first scan has nothing to compare with; later ones report a change when they differ.
        if (config.detectScreenChanges && config.sendToAIAgent && previous != null && previous != state) {
            changedCallback?.invoke(state, previous)
        }
    }

    /**
     * 자동 스캔 중지
     */
    private fun stopAutoScan() {
        LOG.info("Stopping auto scanning")
        
        // Only the call that clears the flag cancels the job, so repeated stops do nothing.
        if (isAutoScanEnabled.compareAndSet(true, false)) {
            scanJob?.cancel()
            scanJob = null
            isScanning.set(false)
        }
    }
    
    /**
     * 리소스 정리
     */
    fun cleanup() {
        LOG.info("Cleaning up ScreenScannerManager")
        
        stopAutoScan()
        
        scope.cancel()
    }
    
}
