/*
 * Sends each pending offline item through the API in one background run and marks it complete when
 * the call succeeds.
 */
package kz.daltaro.mobile

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val store = OfflineStore(applicationContext); val api = ApiClient(applicationContext); var retry = false
        for (item in store.pending()) try { api.action(item.payload); store.complete(item.id) } catch (exception: ApiException) {
            // A 4xx status other than 408 or 429 marks the item failed; any other status or
            // exception leaves the item neither completed nor failed, and makes the run return
            // retry.
            if (exception.status in 400..499 && exception.status != 429 && exception.status != 408) store.fail(item.id, exception.message) else retry = true
        } catch (_: Exception) { retry = true }
        return if (retry) Result.retry() else Result.success()
    }
}
